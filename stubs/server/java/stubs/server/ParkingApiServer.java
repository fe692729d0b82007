/*
 * Stand-in for the parking app's backend: the PROD_USA hosts of app/parking/EndpointUrls.java
 * (portal.parking-us.example and <subdomain>.parking-us.example). An HttpsServer on 127.0.0.1:443
 * serves the endpoints the app calls from in-memory state loaded from stubs/server/seed.json (the
 * constant fields of each response shape are in stubs/server/shapes.json), and starts the log
 * collector stand-in (LogCollector). Certificate and hosts file: stubs/server/make-cert.sh.
 * Tests: start() once, reset() between tests, the static accessors to look inside.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ParkingApiServer {
    static final String DOMAIN = ".parking-us.example", PASSWORD = "stubpass", RUNNING = "stubs.server.ParkingApiServer.stop";
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").withZone(ZoneOffset.UTC);
    static final Object LOCK = new Object();
    static final SecureRandom RANDOM = new SecureRandom();
    static HttpsServer server;
    static ExecutorService executor;
    static Runnable stopper;
    static JSONObject seed, shapes;
    static Map<String, JSONObject> accounts, munis;
    static Map<String, String> tokens, resetTokens;
    static List<JSONObject> purchases, sessions, permits, checkouts, exchanges;
    static List<String> acks, requests;
    static int nextId, pendingPolls;

    /** By hand: java -cp ... -Djdk.net.hosts.file=target/stub-certs/hosts stubs.server.ParkingApiServer */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in API on https://127.0.0.1:" + port() + ", log collector on " + seed.getJSONObject("collector"));
        Thread.currentThread().join();
    }

    /** Starts the API server and the log collector; does nothing when this copy already runs. */
    public static void start() throws Exception {
        synchronized (LOCK) {
            if (server != null) return;
            // A copy loaded by another class loader (another Robolectric sandbox) holds the ports.
            Object other = System.getProperties().get(RUNNING);
            if (other instanceof Runnable) ((Runnable) other).run();
            // Started again after stop() (a network outage), it keeps its accounts, tokens and sessions.
            if (accounts == null) reset();
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(new File(certDir(), "server.p12"))) {
                keys.load(in, PASSWORD.toCharArray());
            }
            Provider tls = tlsProvider();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX", tls);
            kmf.init(keys, PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS", tls);
            ctx.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ctx));
            s.createContext("/", ParkingApiServer::serve);
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-api");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(executor);
            s.start();
            server = s;
            LogCollector.start(tls, kmf, seed.getJSONObject("collector").getInt("port"), certDir());
            stopper = ParkingApiServer::stop;
            System.getProperties().put(RUNNING, stopper);
        }
    }

    public static void stop() {
        synchronized (LOCK) {
            if (server != null) {
                server.stop(0);
                executor.shutdownNow();
                server = null;
            }
            LogCollector.stop();
            if (System.getProperties().get(RUNNING) == stopper) System.getProperties().remove(RUNNING);
        }
    }

    /** Back to the seed: seeded accounts, plates and balances; no tokens, purchases, sessions, permits, acks or log lines. */
    public static void reset() throws Exception {
        synchronized (LOCK) {
            seed = readJson("seed.json");
            shapes = readJson("shapes.json");
            accounts = new LinkedHashMap<>();
            for (JSONObject a : list(seed.get("accounts"))) accounts.put(a.getString("email"), a);
            munis = new LinkedHashMap<>();
            for (JSONObject m : list(seed.get("municipalities"))) munis.put(m.getString("subdomain"), m);
            tokens = new HashMap<>();
            resetTokens = new HashMap<>();
            purchases = new ArrayList<>();
            sessions = new ArrayList<>();
            permits = new ArrayList<>();
            checkouts = new ArrayList<>();
            acks = new ArrayList<>();
            requests = new ArrayList<>();
            exchanges = new ArrayList<>();
            nextId = 1000;
            pendingPolls = 0;
            LogCollector.clear();
        }
    }

    /** How many status polls of a new purchase answer "pending" before it succeeds (0 after reset()). */
    public static void setPendingPolls(int polls) { synchronized (LOCK) { pendingPolls = polls; } }
    /** Parking purchases: {id, result, email, subdomain, device_id, spot_id, plate_number, minutes, amount, ...}. */
    public static List<JSONObject> purchases() { return copies(purchases); }
    /** Parking sessions as the API renders them, plus "email" of the parker. */
    public static List<JSONObject> sessions() throws Exception {
        synchronized (LOCK) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject s : sessions) out.add(sessionJson(s).put("email", s.getString("email")));
            return out;
        }
    }
    /** Permits bought: {email, subdomain, permit_rate_id, permit (as the API renders it)}. */
    public static List<JSONObject> permits() { return copies(permits); }
    /** Accepted payment-gateway checkouts: {email, nonce, amount}. */
    public static List<JSONObject> checkouts() { return copies(checkouts); }
    /** Push acks received, each "subdomain/mobile_alert_history_id". */
    public static List<String> acks() { synchronized (LOCK) { return new ArrayList<>(acks); } }
    /** Every request received, "METHOD host/path?query". */
    public static List<String> requests() { synchronized (LOCK) { return new ArrayList<>(requests); } }
    /** Every request with what it sent: {method (before X-HTTP-Method-Override), url (host/path?query), token, email, override, body (text)}. */
    public static List<JSONObject> exchanges() { return copies(exchanges); }
    /** The reset token "e-mailed" to this address, or null. */
    public static String resetToken(String email) { synchronized (LOCK) { return resetTokens.get(email.toLowerCase()); } }
    /** A copy of the account (email, password, balance, plates, locked, municipality), or null. */
    public static JSONObject account(String email) {
        synchronized (LOCK) {
            JSONObject a = accounts.get(email.toLowerCase());
            return a == null ? null : copy(a);
        }
    }
    /** Test setup: the session's time is up and violation violationId of its municipality, approved, was issued for it. */
    public static void issueViolation(int sessionId, int violationId) throws Exception {
        synchronized (LOCK) {
            for (JSONObject s : sessions) {
                if (s.getInt("id") != sessionId) continue;
                s.put("park", Instant.now().minus(s.getInt("minutes") + 1, ChronoUnit.MINUTES).toString()).put("violation_id", violationId);
                violation(s).put("admin_approved", true);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Requests

    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    static class Req {
        String method, sub, path, token, email;
        Map<String, String> q = new HashMap<>();
        JSONObject body;
        int status = 200;
    }

    static Fail fail(int status, String message) { return new Fail(status, message); }

    static void serve(HttpExchange ex) {
        int status = 200;
        String out;
        try {
            Req r = new Req();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            r.method = (override != null ? override : ex.getRequestMethod()).toUpperCase();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
            r.sub = host.endsWith(DOMAIN) ? host.substring(0, host.length() - DOMAIN.length()) : null;
            r.path = ex.getRequestURI().getPath().replaceFirst("^/api/v1/", "");
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) r.q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            r.token = ex.getRequestHeaders().getFirst("X-User-Token");
            r.email = String.valueOf(ex.getRequestHeaders().getFirst("X-User-Email")).trim().toLowerCase();
            synchronized (LOCK) {
                requests.add(r.method + " " + host + ex.getRequestURI());
                exchanges.add(o("method", ex.getRequestMethod(), "url", host + ex.getRequestURI(), "token", r.token,
                        "email", ex.getRequestHeaders().getFirst("X-User-Email"), "override", override, "body", body));
                try {
                    r.body = body.isBlank() ? new JSONObject() : new JSONObject(body);
                } catch (Exception e) {
                    throw fail(400, "Malformed JSON body");
                }
                out = route(r).toString();
                status = r.status;
            }
        } catch (Fail f) {
            status = f.status;
            out = "{\"error\":" + JSONObject.quote(f.getMessage()) + "}";
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        try (OutputStream os = ex.getResponseBody()) {
            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            os.write(bytes);
        } catch (Exception e) {
            ex.close();
        }
    }

    static JSONObject route(Req r) throws Exception {
        String k = r.method + " " + r.path;
        switch (k) {
            case "POST tokens.json": return login(r);
            case "POST registrations.json": return register(r);
            case "POST tokens/request_password_reset_email.json": return requestReset(r);
            case "POST tokens/confirm_password_reset.json": return confirmReset(r);
            case "GET nearby_municipalities/all_municipalities.json": return o("nearby_municipalities", sites());
            case "GET state_provinces.json": return o("state_provinces", seed.get("state_provinces"));
            case "GET push_notifications/ack": return ack(r);
        }
        if (k.matches("(GET|DELETE) tokens/[^/]+\\.json")) {
            if (tokens.remove(r.path.substring(7, r.path.length() - 5)) == null) throw fail(401, "Invalid token");
            return o("result", "success");
        }
        JSONObject user = auth(r);
        switch (k) {
            case "GET logs/logging_keys.json": return loggingKeys();
            case "GET kiosks.json": return o("open_parking_lots", lots(muni(r)));
            case "GET meter_groups.json": return o("meter_groups", meterGroups(muni(r)));
            case "GET meters.json": return o("meters", devices(muni(r), "Meter"));
            case "GET virtual_devices.json": return o("virtual_devices", devices(muni(r), "VirtualMeter"));
            case "GET nearby_devices.json": return nearbyDevices(r);
            case "GET devices/find.json": return findSpots(r);
            case "POST purchase_parking.json": return purchase(r, user);
            case "GET parking_sessions.json": return activeSessions(user);
            case "GET license_plates.json": case "POST license_plates.json": case "DELETE license_plates.json": return plates(r, user);
            case "GET payment_gateway/client_token.json": return o("client_token", "stub-client-token-" + randomHex(16));
            case "POST payment_gateway/checkout.json": return checkout(r, user);
            case "GET permit_rates.json": return o("permit_rates", permitRates(muni(r)));
            case "POST parking_permits.json": return purchasePermit(r, user);
            case "GET parking_permits/active_for_user.json": return activePermits(r, user);
        }
        if (k.matches("GET parking_lots/\\d+/devices/\\d+/(possible|current)_rates\\.json")) {
            device(muni(r), num(r, 1));
            return o("rate_blocks", rates(muni(r)));
        }
        if (k.matches("GET devices/\\d+/parking_sessions\\.json")) return spotSessions(r, user);
        if (k.matches("GET purchase_parking/\\d+\\.json")) return purchaseStatus(user, num(r, 0));
        if (k.matches("(PATCH|PUT|POST) parking_sessions/\\d+/end_session\\.json")) return endSession(r, user);
        if (k.matches("GET violations/\\d+\\.json")) {
            for (JSONObject v : list(muni(r).get("violations"))) if (v.getInt("id") == num(r, 0)) return v;
            throw fail(404, "Violation not found");
        }
        throw fail(404, "No route for " + k);
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts

    static JSONObject login(Req r) throws Exception {
        JSONObject u = userPart(r), a = accounts.get(u.optString("email").trim().toLowerCase());
        if (a != null && a.optBoolean("locked")) throw fail(401, "Your account has been locked. Reset your password to unlock it.");
        if (a == null || !a.getString("password").equals(u.optString("password"))) throw fail(401, "Invalid email or password.");
        String token = randomHex(20);
        tokens.put(token, a.getString("email"));
        return o("token", token, "user", userJson(a), "municipalities", sites());
    }

    static JSONObject auth(Req r) {
        String email = r.token == null ? null : tokens.get(r.token);
        if (email == null || !(r.email.isEmpty() || r.email.equals("null") || r.email.equals(email))) {
            throw fail(401, "You need to sign in or sign up before continuing.");
        }
        return accounts.get(email);
    }

    static JSONObject userPart(Req r) {
        JSONObject u = r.body.optJSONObject("user");
        return u != null ? u : r.body;
    }

    static JSONObject register(Req r) throws Exception {
        JSONObject u = userPart(r);
        String email = u.optString("email").trim().toLowerCase(), password = u.optString("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(422, "Email is invalid");
        if (accounts.containsKey(email)) throw fail(422, "Email has already been taken");
        if (password.isEmpty()) throw fail(422, "Password can't be blank");
        if (u.has("password_confirmation") && !password.equals(u.optString("password_confirmation"))) {
            throw fail(422, "Password confirmation doesn't match Password");
        }
        String home = munis.containsKey(r.sub) ? r.sub : munis.keySet().iterator().next();
        int id = 100;
        for (JSONObject a : accounts.values()) id = Math.max(id, a.getInt("id") + 1);
        JSONObject a = o("id", id, "email", email, "password", password, "first_name", u.optString("first_name"),
                "last_name", u.optString("last_name"), "phone_number", u.optString("phone_number"), "municipality", home,
                "balance", 0, "plates", new JSONArray());
        accounts.put(email, a);
        r.status = 201;
        return o("result", "success", "user", o("id", id, "email", email));
    }

    static JSONObject requestReset(Req r) throws Exception {
        String email = userPart(r).optString("email").trim().toLowerCase();
        if (!accounts.containsKey(email)) throw fail(404, "Email not found");
        // No mail is sent, unlike the message it answers with; the token is only stored so tests
        // can read it through resetToken().
        resetTokens.put(email, randomHex(6).toUpperCase());
        return o("message", "Reset password token has been sent to " + email + ".");
    }

    static JSONObject confirmReset(Req r) throws Exception {
        JSONObject u = userPart(r);
        String email = u.optString("email").trim().toLowerCase(), password = u.optString("password");
        if (!accounts.containsKey(email)) throw fail(404, "Email not found");
        if (!u.optString("reset_token").trim().equals(resetTokens.get(email))) throw fail(422, "Reset password token is invalid");
        if (password.isEmpty()) throw fail(422, "Password can't be blank");
        if (!password.equals(u.optString("password_confirmation"))) throw fail(422, "Password confirmation doesn't match Password");
        accounts.get(email).put("password", password).put("locked", false);
        resetTokens.remove(email);
        tokens.values().removeIf(email::equals);
        return o("message", "Your password has been changed successfully.");
    }

    static JSONObject userJson(JSONObject a) throws Exception {
        return shape("user", "id", a.get("id"), "email", a.get("email"), "first_name", a.get("first_name"),
                "last_name", a.get("last_name"), "current_parking_account_balance", a.get("balance"),
                "phone_number", a.optString("phone_number"), "municipality_id", munis.get(a.getString("municipality")).get("id"),
                "license_plates_registered", plateList(a));
    }

    static JSONArray plateList(JSONObject a) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject p : list(a.get("plates"))) out.put(with(copy(p), "concierge_state", ""));
        return out;
    }

    static JSONObject plates(Req r, JSONObject user) throws Exception {
        JSONArray plates = user.getJSONArray("plates");
        if (r.method.equals("POST")) {
            String plate = r.body.optString("plate_number").trim();
            int territory = r.body.optInt("territory", r.body.optInt("state_prov_id"));
            if (plate.isEmpty()) throw fail(422, "Plate number can't be blank");
            boolean known = false;
            for (JSONObject s : list(seed.get("state_provinces"))) known |= s.getInt("id") == territory;
            if (!known) throw fail(422, "Unknown state or province");
            if (indexOfPlate(plates, plate, territory) >= 0) throw fail(422, "Plate has already been added");
            plates.put(o("plate_number", plate, "state_prov_id", territory));
            return o("license_plate", o("plate_number", plate, "state_prov_id", territory), "license_plates", plateList(user));
        }
        if (r.method.equals("DELETE") || r.q.containsKey("plate_number")) {
            int i = indexOfPlate(plates, r.q.getOrDefault("plate_number", "").trim(), Integer.parseInt(r.q.getOrDefault("territory", "-1")));
            if (i < 0) throw fail(404, "Plate not found");
            plates.remove(i);
        }
        return o("license_plates", plateList(user));
    }

    static int indexOfPlate(JSONArray plates, String plate, int territory) throws Exception {
        for (int i = 0; i < plates.length(); i++) {
            JSONObject p = plates.getJSONObject(i);
            if (p.getString("plate_number").equalsIgnoreCase(plate) && (territory < 0 || p.getInt("state_prov_id") == territory)) return i;
        }
        return -1;
    }

    static JSONObject loggingKeys() throws Exception {
        JSONArray keys = new JSONArray();
        for (int i = 0; i < seed.getJSONArray("logging_keys").length(); i++) {
            File f = new File(certDir(), seed.getJSONArray("logging_keys").getString(i));
            keys.put(o("filename", f.getName(), "content", f.exists() ? Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())) : ""));
        }
        return o("logging_keys", keys);
    }

    static JSONObject ack(Req r) throws Exception {
        String id = r.q.getOrDefault("mobile_alert_history_id", "");
        if (!id.matches("\\d+")) throw fail(422, "mobile_alert_history_id is required");
        acks.add(r.sub + "/" + id);
        return o("result", "success");
    }

    // ---------------------------------------------------------------------------------------------
    // Municipalities, devices, lots, rates

    static JSONObject muni(Req r) {
        JSONObject m = r.sub == null ? null : munis.get(r.sub);
        if (m == null) throw fail(404, "Unknown municipality " + r.sub);
        return m;
    }

    static JSONArray sites() throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject m : munis.values()) {
            out.put(shape("site", "id", m.get("id"), "name", m.get("name"), "subdomain", m.get("subdomain"),
                    "latitude", m.get("latitude"), "longitude", m.get("longitude"), "meter_count", devices(m, "Meter").length(),
                    "virtual_meter_count", devices(m, "VirtualMeter").length(), "lot_count", m.getJSONArray("lots").length(),
                    "handicap_warning_text", m.get("handicap_warning_text")));
        }
        return out;
    }

    static JSONObject device(JSONObject m, int id) throws Exception {
        for (JSONObject d : list(m.get("meters"))) if (d.getInt("id") == id) return d;
        throw fail(404, "Device not found");
    }

    /** A spot of the device by its legacy_spot_id (what the app sends), id or name. */
    static JSONObject spot(JSONObject device, String ident) throws Exception {
        for (JSONObject s : list(device.get("spots"))) {
            if (s.get("legacy_spot_id").equals(ident) || String.valueOf(s.get("id")).equals(ident) || s.getString("name").equalsIgnoreCase(ident)) return s;
        }
        throw fail(404, "Spot not found");
    }

    /** Devices of a type ("Meter", "VirtualMeter"; null: both) as ParkingLocation(JSONObject) reads them. */
    static JSONArray devices(JSONObject m, String type) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject d : list(m.get("meters"))) if (type == null || d.get("type").equals(type)) out.put(deviceJson(m, d, ""));
        return out;
    }

    static JSONObject deviceJson(JSONObject m, JSONObject d, String nameFilter) throws Exception {
        JSONArray spots = new JSONArray();
        int free = 0;
        for (JSONObject s : list(d.get("spots"))) {
            if (!s.getString("name").toLowerCase().contains(nameFilter.toLowerCase())) continue;
            boolean maintenance = s.optBoolean("maintenance"), available = !maintenance && openSession(m, d.getInt("id"), s) == null;
            free += available ? 1 : 0;
            spots.put(o("id", s.get("id"), "seq", spots.length() + 1, "name", s.get("name"), "legacy_spot_id", s.get("legacy_spot_id"),
                    "available", available, "maintenance_mode", maintenance));
        }
        return with(place(m, d, d, d.get("type")), "meter_group_id", d.get("meter_group_id"), "meter_group_name", d.get("meter_group_name"),
                "spot_capacity", d.getJSONArray("spots").length(), "spots", spots, "spots_available", free);
    }

    static JSONObject place(JSONObject m, JSONObject item, JSONObject at, Object type) throws Exception {
        return shape("device", "id", item.get("id"), "friendly_name", item.get("name"), "friendly_type", type,
                "latitude", at.get("latitude"), "longitude", at.get("longitude"), "address", at.optString("address"),
                "municipality_subdomain", m.get("subdomain"), "municipality_name", m.get("name"));
    }

    static JSONArray lots(JSONObject m) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject l : list(m.get("lots"))) {
            JSONArray kiosks = new JSONArray();
            for (JSONObject k : list(l.get("kiosks"))) {
                kiosks.put(with(place(m, k, l, "Kiosk"), "meter_group_id", l.get("id"), "meter_group_name", l.get("name"), "spots", new JSONArray()));
            }
            out.put(shape("lot", "id", l.get("id"), "name", l.get("name"), "address_street_1", l.optString("address"), "city", m.get("name"),
                    "latitude", l.get("latitude"), "longitude", l.get("longitude"), "spaces", l.get("spaces"), "gated", l.get("gated"),
                    "count_of_kiosks", kiosks.length(), "kiosks", kiosks));
        }
        return out;
    }

    static JSONArray meterGroups(JSONObject m) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject g : list(m.get("meter_groups"))) {
            int count = 0;
            for (JSONObject d : list(m.get("meters"))) count += d.getInt("meter_group_id") == g.getInt("id") ? 1 : 0;
            out.put(shape("meter_group", "id", g.get("id"), "name", g.get("name"), "city", m.get("name"), "count_of_devices", "" + count,
                    "latitude", g.get("latitude"), "longitude", g.get("longitude"), "PARKING_MAXIMUM_DURATION_MINUTES", maxMinutes(m)));
        }
        return out;
    }

    static JSONObject nearbyDevices(Req r) throws Exception {
        double lat = Double.parseDouble(r.q.getOrDefault("latitude", "0")), lon = Double.parseDouble(r.q.getOrDefault("longitude", "0"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : munis.values()) {
            if (m != muni(r) && !"true".equals(r.q.get("any_municipality"))) continue;
            found.addAll(list(devices(m, null)));
            for (JSONObject l : list(lots(m))) found.addAll(list(l.get("kiosks")));
        }
        found.sort((a, b) -> Double.compare(Math.hypot(a.optDouble("latitude") - lat, a.optDouble("longitude") - lon),
                Math.hypot(b.optDouble("latitude") - lat, b.optDouble("longitude") - lon)));
        int limit = Math.min(found.size(), Integer.parseInt(r.q.getOrDefault("device_limit", "100")));
        return o("devices", new JSONArray(found.subList(0, limit)));
    }

    /** Devices holding spots whose name contains spot_name, with only those spots. */
    static JSONObject findSpots(Req r) throws Exception {
        String name = r.q.getOrDefault("spot_name", "").trim();
        JSONArray out = new JSONArray();
        for (JSONObject m : munis.values()) {
            if (name.isEmpty() || (m != muni(r) && !"true".equals(r.q.get("any_municipality")))) continue;
            for (JSONObject d : list(m.get("meters"))) {
                JSONObject json = deviceJson(m, d, name);
                if (json.getJSONArray("spots").length() > 0) out.put(json);
            }
        }
        return o("devices", out);
    }

    static JSONArray rates(JSONObject m) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject rate : list(m.get("rates"))) {
            JSONObject json = merge(shape("rate"), rate);
            with(json.getJSONObject("rate_formula"), "id", rate.get("id"), "name", rate.opt("friendly_name"), "max", rate.opt("maximum_duration_minutes"));
            out.put(json);
        }
        return out;
    }

    static int maxMinutes(JSONObject m) throws Exception {
        int max = 0;
        for (JSONObject rate : list(m.get("rates"))) max = Math.max(max, rate.optInt("maximum_duration_minutes"));
        return max;
    }

    static JSONArray permitRates(JSONObject m) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject rate : list(m.get("permit_rates"))) {
            int used = 0;
            for (JSONObject p : permits) used += p.getInt("permit_rate_id") == rate.getInt("id") ? 1 : 0;
            JSONObject group = merge(shape("permit_group", "currently_used", used), rate.getJSONObject("permit_group"));
            out.put(merge(shape("permit_rate"), rate).put("permit_group", group));
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Purchases and sessions (amounts in cents, from and to the account balance)

    static void charge(JSONObject account, int amount) throws Exception {
        if (amount < 0) throw fail(422, "Amount can't be negative");
        if (account.getInt("balance") < amount) throw fail(422, "Insufficient account balance");
        account.put("balance", account.getInt("balance") - amount);
    }

    static JSONObject purchase(Req r, JSONObject user) throws Exception {
        JSONObject m = muni(r), p = r.body.optJSONObject("payment");
        if (p == null) throw fail(422, "payment is required");
        JSONObject device = device(m, p.optInt("device_id")), spot = spot(device, p.optString("spot_id"));
        int minutes = p.optInt("parking_duration"), amount = (int) Math.round(p.optDouble("total_payment", 0));
        JSONObject open = openSession(m, device.getInt("id"), spot);
        if (spot.optBoolean("maintenance")) throw fail(422, "Spot is in maintenance mode");
        if (minutes <= 0) throw fail(422, "Parking duration must be positive");
        if (open != null && !open.get("email").equals(user.get("email"))) throw fail(422, "Spot is already in use");
        if (p.optInt("parking_session_id") != 0 && (open == null || open.getInt("id") != p.optInt("parking_session_id"))) {
            throw fail(422, "Parking session can't be extended");
        }
        if ((open == null ? 0 : open.getInt("minutes")) + minutes > maxMinutes(m)) throw fail(422, "Maximum parking time exceeded");
        charge(user, amount);
        JSONObject rec = o("id", ++nextId, "result", "pending", "email", user.get("email"),
                "subdomain", m.get("subdomain"), "device_id", device.get("id"), "spot_id", spot.get("legacy_spot_id"),
                "spot_name", spot.get("name"), "plate_number", p.optString("plate_number"), "state_prov_id", p.optInt("state_prov_id"),
                "minutes", minutes, "free_minutes", p.optInt("free_time_first_payment"), "amount", amount,
                "rate_block_id", p.optInt("rate_block_id"), "handicap", p.optBoolean("is_handicap_parking"), "polls_left", pendingPolls);
        purchases.add(rec);
        return o("purchase_parking", o("id", rec.get("id"), "result", "pending"));
    }

    static JSONObject purchaseStatus(JSONObject user, int id) throws Exception {
        for (JSONObject rec : purchases) {
            if (rec.getInt("id") != id || !rec.get("email").equals(user.get("email"))) continue;
            if (rec.get("result").equals("pending")) {
                if (rec.getInt("polls_left") > 0) rec.put("polls_left", rec.getInt("polls_left") - 1);
                else settle(rec);
            }
            return o("purchase_parking", o("id", id, "result", rec.get("result"), "parking_session_id", rec.opt("parking_session_id"),
                    "device_id", rec.get("device_id"), "spot_id", rec.get("spot_id"), "amount", rec.get("amount"), "minutes", rec.get("minutes")));
        }
        throw fail(404, "Purchase not found");
    }

    /** The meter confirmed the purchase: it opens a session, or extends the open one, with its payment. */
    static void settle(JSONObject rec) throws Exception {
        JSONObject m = munis.get(rec.getString("subdomain"));
        JSONObject s = openSession(m, rec.getInt("device_id"), spot(device(m, rec.getInt("device_id")), rec.getString("spot_id")));
        Instant now = Instant.now();
        if (s == null) {
            s = o("id", ++nextId, "email", rec.get("email"), "user_id", accounts.get(rec.getString("email")).get("id"),
                    "subdomain", rec.get("subdomain"), "device_id", rec.get("device_id"), "spot_id", rec.get("spot_id"),
                    "spot_name", rec.get("spot_name"), "plate_number", rec.get("plate_number"), "province_id", rec.get("state_prov_id"),
                    "park", now.toString(), "minutes", 0, "ended", false, "payments", new JSONArray(),
                    "rate_block_id", rec.get("rate_block_id"), "handicap", rec.get("handicap"));
            sessions.add(s);
        }
        s.put("minutes", s.getInt("minutes") + rec.getInt("minutes"));
        s.getJSONArray("payments").put(shape("payment", "id", rec.get("id"), "payment_timestamp", ISO.format(now),
                "transaction_number", "TXN-" + rec.get("id"), "amount", rec.get("amount"), "subtotal", rec.get("amount"),
                "free_time_purchased", rec.get("free_minutes"), "rate_amount_purchased", rec.getInt("minutes") - rec.getInt("free_minutes")));
        rec.put("result", "success").put("parking_session_id", s.get("id"));
    }

    static Instant expiry(JSONObject s) throws Exception {
        return Instant.parse(s.getString("park")).plus(s.getInt("minutes"), ChronoUnit.MINUTES);
    }

    static boolean active(JSONObject s) throws Exception {
        return !s.getBoolean("ended") && (expiry(s).isAfter(Instant.now()) || s.has("violation_id"));
    }

    /** The violation issued for the session (a session in violation stays active until it ends), or null. */
    static JSONObject violation(JSONObject s) throws Exception {
        for (JSONObject v : list(munis.get(s.getString("subdomain")).get("violations"))) if (v.getInt("id") == s.optInt("violation_id")) return v;
        return null;
    }

    static JSONObject openSession(JSONObject m, int deviceId, JSONObject spot) throws Exception {
        for (JSONObject s : sessions) {
            if (s.get("subdomain").equals(m.get("subdomain")) && s.getInt("device_id") == deviceId
                    && s.get("spot_id").equals(spot.get("legacy_spot_id")) && active(s)) return s;
        }
        return null;
    }

    /** Purchases with no pending polls left are confirmed by the time sessions are read. */
    static void settleDue(Object email) throws Exception {
        for (JSONObject rec : purchases) {
            if (rec.get("result").equals("pending") && rec.getInt("polls_left") == 0 && rec.get("email").equals(email)) settle(rec);
        }
    }

    static JSONObject sessionJson(JSONObject s) throws Exception {
        Instant park = Instant.parse(s.getString("park")), end = expiry(s);
        String from = ISO.format(park), to = ISO.format(end);
        return shape("session", "id", s.get("id"), "session_id", "PS-" + s.get("id"), "park_timestamp", from, "expiry_timestamp", to,
                "exit_timestamp", s.opt("exit_timestamp"), "device_id", s.get("device_id"), "spot_id", s.get("spot_id"),
                "spot_name", s.get("spot_name"), "plate_number", s.get("plate_number"), "province_id", s.get("province_id"),
                "municipality_subdomain", s.get("subdomain"),
                "estimated_time_remaining", active(s) ? Math.max(0, ChronoUnit.MINUTES.between(Instant.now(), end)) : 0,
                "vehicle_tag", o("user_id", s.get("user_id"), "plate_number", s.get("plate_number")),
                "app_purchase_attributes", o("permit_valid_from", from, "permit_valid_to", to, "rate_block_id", s.get("rate_block_id"),
                        "shortened", false, "is_handicap", s.get("handicap"), "is_concierge", false),
                "payments", new JSONArray(s.getJSONArray("payments").toString()),
                "violations", violation(s) == null ? new JSONArray() : new JSONArray().put(o("id", violation(s).get("id"),
                        "state", violation(s).get("state"), "admin_approved", violation(s).get("admin_approved"))));
    }

    static JSONObject activeSessions(JSONObject user) throws Exception {
        settleDue(user.get("email"));
        JSONArray out = new JSONArray();
        for (JSONObject s : sessions) if (s.get("email").equals(user.get("email")) && active(s)) out.put(sessionJson(s));
        return o("parking_sessions", out);
    }

    /** The spot's open session with the extended data PaymentFragment.handleParkingSessions reads. */
    static JSONObject spotSessions(Req r, JSONObject user) throws Exception {
        settleDue(user.get("email"));
        JSONObject m = muni(r), spot = spot(device(m, num(r, 0)), r.q.getOrDefault("spot_identifier", ""));
        JSONObject open = openSession(m, num(r, 0), spot);
        boolean maintenance = spot.optBoolean("maintenance");
        int used = open == null ? 0 : open.getInt("minutes");
        JSONObject info = shape("session_info", "parking_spot_state", maintenance ? "PARKING_STATE_MAINTENANCE"
                        : open != null ? (violation(open) != null ? "PARKING_STATE_VIOLATION" : "PARKING_STATE_PAID") : "PARKING_STATE_EMPTY",
                "ticket_issued", open == null || violation(open) == null ? null : violation(open).get("issued_timestamp"),
                "has_paid_for_max_time", used >= maxMinutes(m), "in_maintenance", maintenance, "maintenance_no", maintenance,
                "maintenance", maintenance, "maxtime_minutes_remaining", maxMinutes(m) - used,
                "session_id", open == null ? "" : "PS-" + open.get("id"));
        JSONObject payload = shape("payload", "session_info", info, "rate_info", o("payment_allowed_now", !maintenance));
        return o("parking_sessions", open == null ? new JSONArray() : new JSONArray().put(sessionJson(open)),
                "extended_data", o("payload", new JSONArray().put(payload)));
    }

    static JSONObject endSession(Req r, JSONObject user) throws Exception {
        for (JSONObject s : sessions) {
            if (s.getInt("id") != num(r, 0) || !s.get("email").equals(user.get("email"))) continue;
            if (!active(s)) throw fail(422, "Parking session has already ended");
            String exit = r.body.optString("exit_timestamp").trim();
            s.put("ended", true).put("exit_timestamp", exit.isEmpty() ? ISO.format(Instant.now()) : exit);
            return o("result", "success", "parking_session", sessionJson(s));
        }
        throw fail(404, "Parking session not found");
    }

    // ---------------------------------------------------------------------------------------------
    // Payment gateway (a checkout tops up the account balance) and permits

    static JSONObject checkout(Req r, JSONObject user) throws Exception {
        // No gateway is called, so any non-blank nonce is accepted, where a real gateway would
        // reject an unknown one; the amount goes straight onto the balance.
        String nonce = r.body.optString("payment_method_nonce").trim();
        int amount = (int) Math.round(r.body.optDouble("amount", 0));
        if (nonce.isEmpty()) throw fail(422, "Payment method nonce is required");
        if (amount <= 0) throw fail(422, "Amount must be greater than zero");
        user.put("balance", user.getInt("balance") + amount);
        checkouts.add(o("email", user.get("email"), "nonce", nonce, "amount", amount));
        return o("result", "success", "transaction_id", "BT-" + (++nextId), "balance", user.get("balance"));
    }

    static JSONObject purchasePermit(Req r, JSONObject user) throws Exception {
        JSONObject m = muni(r), p = r.body.optJSONObject("parking_permit"), rate = null;
        if (p == null) throw fail(422, "parking_permit is required");
        for (JSONObject pr : list(m.get("permit_rates"))) if (pr.getInt("id") == p.optInt("permit_rate_id")) rate = pr;
        if (rate == null) throw fail(404, "Permit rate not found");
        Object group = rate.getJSONObject("permit_group").get("id");
        if (!String.valueOf(group).equals(String.valueOf(p.opt("permit_group_id")))) throw fail(422, "Permit group doesn't match the rate");
        JSONArray plates = p.optJSONArray("permit_plates_attributes");
        if (plates == null || plates.length() == 0) throw fail(422, "A licence plate is required");
        if (p.optString("valid_from").isEmpty() || p.optString("valid_to").isEmpty()) throw fail(422, "Validity dates are required");
        int cost = p.optInt("udf_cost", rate.getInt("base") + rate.getInt("rate"));
        charge(user, cost);
        JSONObject permit = o("id", ++nextId, "permit_rate_id", rate.get("id"), "permit_group_id", group, "permit_type", rate.get("rate_type"),
                "valid_from", p.get("valid_from"), "valid_to", p.get("valid_to"), "permit_plates", plates, "cost", cost, "result", "success");
        permits.add(o("email", user.get("email"), "subdomain", m.get("subdomain"), "permit_rate_id", rate.get("id"), "permit", permit));
        return o("parking_permit", permit);
    }

    /** The user's permits here that have not ended (include_future: those not begun yet too). */
    static JSONObject activePermits(Req r, JSONObject user) throws Exception {
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        JSONArray out = new JSONArray();
        for (JSONObject p : permits) {
            if (p.get("email").equals(user.get("email")) && p.get("subdomain").equals(muni(r).get("subdomain"))
                    && (p.getJSONObject("permit").getString("valid_to") + "9999-99-99").substring(0, 10).compareTo(today) >= 0) out.put(p.get("permit"));
        }
        return o("parking_permits", out);
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    /**
     * Conscrypt when it is on the classpath: Robolectric puts it first among the JVM's providers,
     * and SunJSSE then fails in its static setup (Conscrypt's EC parameters lack binary curves).
     */
    static Provider tlsProvider() {
        try {
            Class<?> conscrypt = Class.forName("org.conscrypt.Conscrypt");
            if ((Boolean) conscrypt.getMethod("isAvailable").invoke(null)) return (Provider) conscrypt.getMethod("newProvider").invoke(null);
        } catch (Exception | LinkageError e) {
            // plain JDK
        }
        return Security.getProvider("SunJSSE");
    }

    static int port() { return Integer.getInteger("stubs.server.port", 443); }

    /** target/stub-certs, or where -Dstubs.certs or the trust store given to the JVM says. */
    static File certDir() {
        String dir = System.getProperty("stubs.certs"), trust = System.getProperty("javax.net.ssl.trustStore");
        return dir != null ? new File(dir) : trust != null ? new File(trust).getAbsoluteFile().getParentFile() : new File("target/stub-certs");
    }

    static JSONObject readJson(String name) throws Exception {
        File f = new File(System.getProperty("stubs.data", "stubs/server"), name);
        if (!f.exists()) f = new File(certDir(), "../../stubs/server/" + name);
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    static int num(Req r, int index) {
        Matcher m = Pattern.compile("\\d+").matcher(r.path);
        for (int i = 0; i < index; i++) m.find();
        m.find();
        return Integer.parseInt(m.group());
    }

    static String randomHex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        return sb.toString();
    }

    static JSONObject o(Object... keysAndValues) throws Exception {
        return with(new JSONObject(), keysAndValues);
    }

    static JSONObject with(JSONObject json, Object... keysAndValues) throws Exception {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
        }
        return json;
    }

    static JSONObject shape(String name, Object... keysAndValues) throws Exception {
        return with(copy(shapes.getJSONObject(name)), keysAndValues);
    }

    static JSONObject merge(JSONObject into, JSONObject from) throws Exception {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
        return into;
    }

    static List<JSONObject> list(Object array) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < ((JSONArray) array).length(); i++) out.add(((JSONArray) array).getJSONObject(i));
        return out;
    }

    static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static List<JSONObject> copies(List<JSONObject> from) {
        synchronized (LOCK) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject json : from) out.add(copy(json));
            return out;
        }
    }
}
