/*
 * Stand-in for the parking app's backend: the PROD_USA hosts of app/parking/EndpointUrls.java
 * (portal.parking-us.example and <subdomain>.parking-us.example). An HttpsServer on 127.0.0.1:443
 * serves every endpoint the app calls, from in-memory state loaded from stubs/server/seed.json, and
 * starts the log collector stand-in (LogCollector). Its certificate and the hosts file naming these
 * hosts come from stubs/server/make-cert.sh (target/stub-certs/, trusted through surefire's argLine).
 * Tests: ParkingApiServer.start() once, reset() between tests, the static accessors to look inside.
 * By hand: java -cp ... -Djdk.net.hosts.file=target/stub-certs/hosts stubs.server.ParkingApiServer
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ParkingApiServer {
    static final String DOMAIN = ".parking-us.example";
    static final String STORE_PASSWORD = "stubpass";
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").withZone(ZoneOffset.UTC);
    private static final String RUNNING_KEY = "stubs.server.ParkingApiServer.stop";
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpsServer server;
    private static ExecutorService executor;
    private static Runnable stopper;

    private static JSONObject seed;
    private static Map<String, JSONObject> accounts, munis;
    private static Map<String, String> tokens, resetTokens;
    private static List<JSONObject> purchases, sessions, permits, checkouts;
    private static List<String> acks, requests;
    private static int nextId, pendingPolls;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in API on https://127.0.0.1:" + port() + ", log collector on port " + seed.getJSONObject("collector").getInt("port"));
        Thread.currentThread().join();
    }

    /** Starts the API server and the log collector; does nothing when this copy already runs. */
    public static void start() throws Exception {
        synchronized (LOCK) {
            if (server != null) return;
            // A copy loaded by another class loader (another Robolectric sandbox) holds the ports.
            Object other = System.getProperties().get(RUNNING_KEY);
            if (other instanceof Runnable) ((Runnable) other).run();
            reset();
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(new File(certDir(), "server.p12"))) {
                keys.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, STORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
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
            LogCollector.start(kmf, seed.getJSONObject("collector").getInt("port"), certDir());
            stopper = ParkingApiServer::stop;
            System.getProperties().put(RUNNING_KEY, stopper);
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
            if (stopper != null && System.getProperties().get(RUNNING_KEY) == stopper) System.getProperties().remove(RUNNING_KEY);
        }
    }

    /** Reloads the seed: accounts, plates and balances as seeded, no tokens, purchases, sessions, permits or acks. */
    public static void reset() throws Exception {
        synchronized (LOCK) {
            File file = new File(System.getProperty("stubs.seed", "stubs/server/seed.json"));
            if (!file.exists()) file = new File(certDir(), "../../stubs/server/seed.json");
            seed = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            accounts = new LinkedHashMap<>();
            for (JSONObject a : list(seed.getJSONArray("accounts"))) accounts.put(a.getString("email").toLowerCase(), a);
            munis = new LinkedHashMap<>();
            for (JSONObject m : list(seed.getJSONArray("municipalities"))) munis.put(m.getString("subdomain"), m);
            tokens = new HashMap<>();
            resetTokens = new HashMap<>();
            purchases = new ArrayList<>();
            sessions = new ArrayList<>();
            permits = new ArrayList<>();
            checkouts = new ArrayList<>();
            acks = new ArrayList<>();
            requests = new ArrayList<>();
            nextId = 1000;
            pendingPolls = 0;
            LogCollector.clear();
        }
    }

    /** How many status polls of a new purchase answer "pending" before it succeeds (0 after reset). */
    public static void setPendingPolls(int polls) { synchronized (LOCK) { pendingPolls = polls; } }
    public static List<JSONObject> purchases() { return copies(purchases); }
    /** Parking sessions as the API renders them (each with "email" of its owner). */
    public static List<JSONObject> sessions() throws Exception {
        synchronized (LOCK) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject s : sessions) out.add(sessionJson(s).put("email", s.getString("email")));
            return out;
        }
    }
    public static List<JSONObject> permits() { return copies(permits); }
    /** Accepted payment-gateway checkouts: {email, nonce, amount}. */
    public static List<JSONObject> checkouts() { return copies(checkouts); }
    /** Push acks received, each "subdomain/mobile_alert_history_id". */
    public static List<String> acks() { synchronized (LOCK) { return new ArrayList<>(acks); } }
    /** Every request received, "METHOD host/path?query". */
    public static List<String> requests() { synchronized (LOCK) { return new ArrayList<>(requests); } }
    /** The reset token "e-mailed" to this address, or null. */
    public static String resetToken(String email) { synchronized (LOCK) { return resetTokens.get(email.toLowerCase()); } }
    /** A copy of the account (password, balance, plates, locked), or null. */
    public static JSONObject account(String email) {
        synchronized (LOCK) {
            JSONObject a = accounts.get(email.toLowerCase());
            return a == null ? null : copy(a);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Request handling

    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    static class Req {
        String method, host, sub, path, token, email;
        Map<String, String> q = new HashMap<>();
        JSONObject body;
        int status = 200;
    }

    static Fail fail(int status, String message) { return new Fail(status, message); }

    static void serve(HttpExchange ex) {
        int status;
        String out;
        try {
            Req r = new Req();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            r.method = (override != null ? override : ex.getRequestMethod()).toUpperCase();
            r.host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
            r.sub = r.host.endsWith(DOMAIN) ? r.host.substring(0, r.host.length() - DOMAIN.length()) : null;
            r.path = ex.getRequestURI().getPath().replaceFirst("^/api/v1/", "");
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) r.q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            r.token = ex.getRequestHeaders().getFirst("X-User-Token");
            r.email = String.valueOf(ex.getRequestHeaders().getFirst("X-User-Email")).trim().toLowerCase();
            synchronized (LOCK) {
                requests.add(r.method + " " + r.host + ex.getRequestURI());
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
        try {
            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        } catch (Exception e) {
            ex.close();
        }
    }

    static Matcher at(Req r, String methods, String pathRegex) {
        if (!r.method.matches(methods)) return null;
        Matcher m = Pattern.compile(pathRegex).matcher(r.path);
        return m.matches() ? m : null;
    }

    static JSONObject route(Req r) throws Exception {
        Matcher m;
        // No sign-in needed
        if (at(r, "POST", "tokens\\.json") != null) return login(r);
        if (at(r, "POST", "registrations\\.json") != null) return register(r);
        if (at(r, "POST", "tokens/request_password_reset_email\\.json") != null) return requestReset(r);
        if (at(r, "POST", "tokens/confirm_password_reset\\.json") != null) return confirmReset(r);
        if (at(r, "GET", "nearby_municipalities/all_municipalities\\.json") != null) return new JSONObject().put("nearby_municipalities", sites());
        if (at(r, "GET", "state_provinces\\.json") != null) return new JSONObject().put("state_provinces", seed.getJSONArray("state_provinces"));
        if (at(r, "GET", "push_notifications/ack") != null) return ack(r);
        if ((m = at(r, "GET|DELETE", "tokens/([^/]+)\\.json")) != null) {
            if (tokens.remove(m.group(1)) == null) throw fail(401, "Invalid token");
            return ok();
        }
        // Signed in
        JSONObject user = auth(r);
        if (at(r, "GET", "logs/logging_keys\\.json") != null) return loggingKeys();
        if (at(r, "GET", "kiosks\\.json") != null) return new JSONObject().put("open_parking_lots", lots(muni(r)));
        if (at(r, "GET", "meter_groups\\.json") != null) return new JSONObject().put("meter_groups", meterGroups(muni(r)));
        if (at(r, "GET", "meters\\.json") != null) return new JSONObject().put("meters", devices(muni(r), "Meter"));
        if (at(r, "GET", "virtual_devices\\.json") != null) return new JSONObject().put("virtual_devices", devices(muni(r), "VirtualMeter"));
        if (at(r, "GET", "nearby_devices\\.json") != null) return nearbyDevices(r);
        if (at(r, "GET", "devices/find\\.json") != null) return findSpots(r);
        if ((m = at(r, "GET", "parking_lots/(\\d+)/devices/(\\d+)/(possible|current)_rates\\.json")) != null) {
            device(muni(r), Integer.parseInt(m.group(2)));
            return new JSONObject().put("rate_blocks", rates(muni(r)));
        }
        if ((m = at(r, "GET", "devices/(\\d+)/parking_sessions\\.json")) != null) return spotSessions(r, user, Integer.parseInt(m.group(1)));
        if (at(r, "POST", "purchase_parking\\.json|validation/space_payment\\.json") != null) return purchase(r, user);
        if ((m = at(r, "GET", "purchase_parking/(\\d+)\\.json")) != null) return purchaseStatus(user, Integer.parseInt(m.group(1)));
        if (at(r, "GET", "parking_sessions\\.json") != null) return activeSessions(user);
        if ((m = at(r, "PATCH|PUT|POST", "parking_sessions/(\\d+)/end_session\\.json")) != null) return endSession(r, user, Integer.parseInt(m.group(1)));
        if (at(r, "GET|POST|DELETE", "license_plates\\.json") != null) return plates(r, user);
        if (at(r, "GET", "payment_gateway/client_token\\.json") != null) return new JSONObject().put("client_token", "stub-client-token-" + randomToken(16));
        if (at(r, "POST", "payment_gateway/checkout\\.json") != null) return checkout(r, user);
        if (at(r, "GET", "permit_rates\\.json") != null) return new JSONObject().put("permit_rates", permitRates(muni(r)));
        if (at(r, "POST", "parking_permits\\.json") != null) return purchasePermit(r, user);
        if (at(r, "GET", "parking_permits/active_for_user\\.json") != null) return activePermits(r, user);
        if ((m = at(r, "GET", "violations/(\\d+)\\.json")) != null) {
            for (JSONObject v : list(muni(r).getJSONArray("violations"))) {
                if (v.getInt("id") == Integer.parseInt(m.group(1))) return copy(v);
            }
            throw fail(404, "Violation not found");
        }
        throw fail(404, "No route for " + r.method + " " + r.path);
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts

    static JSONObject login(Req r) throws Exception {
        JSONObject u = r.body.optJSONObject("user") != null ? r.body.getJSONObject("user") : r.body;
        JSONObject a = accounts.get(u.optString("email").trim().toLowerCase());
        if (a != null && a.optBoolean("locked")) throw fail(401, "Your account has been locked. Reset your password to unlock it.");
        if (a == null || !a.getString("password").equals(u.optString("password"))) throw fail(401, "Invalid email or password.");
        String token = randomToken(20);
        tokens.put(token, a.getString("email").toLowerCase());
        return new JSONObject().put("token", token).put("user", userJson(a)).put("municipalities", sites());
    }

    static JSONObject auth(Req r) {
        String email = r.token == null ? null : tokens.get(r.token);
        if (email == null || (!r.email.isEmpty() && !r.email.equals("null") && !r.email.equals(email))) {
            throw fail(401, "You need to sign in or sign up before continuing.");
        }
        return accounts.get(email);
    }

    static JSONObject register(Req r) throws Exception {
        JSONObject u = r.body.optJSONObject("user") != null ? r.body.getJSONObject("user") : r.body;
        String email = u.optString("email").trim().toLowerCase();
        String password = u.optString("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(422, "Email is invalid");
        if (accounts.containsKey(email)) throw fail(422, "Email has already been taken");
        if (password.isEmpty()) throw fail(422, "Password can't be blank");
        if (u.has("password_confirmation") && !password.equals(u.optString("password_confirmation"))) {
            throw fail(422, "Password confirmation doesn't match Password");
        }
        String home = munis.keySet().iterator().next();
        for (JSONObject m : munis.values()) {
            if (m.getString("subdomain").equals(r.sub) || m.getString("subdomain").equals(u.optString("subdomain"))
                    || m.getInt("id") == u.optInt("municipality_id", -1)) home = m.getString("subdomain");
        }
        int id = 100;
        for (JSONObject a : accounts.values()) id = Math.max(id, a.getInt("id"));
        JSONObject a = new JSONObject().put("id", id + 1).put("email", email).put("password", password)
                .put("first_name", u.optString("first_name")).put("last_name", u.optString("last_name"))
                .put("phone_number", u.optString("phone_number")).put("municipality", home).put("balance", 0)
                .put("parker_type", "Normal").put("plates", new JSONArray());
        accounts.put(email, a);
        r.status = 201;
        return ok().put("user", new JSONObject().put("id", id + 1).put("email", email)
                .put("first_name", a.getString("first_name")).put("last_name", a.getString("last_name")));
    }

    static JSONObject requestReset(Req r) throws Exception {
        JSONObject u = r.body.optJSONObject("user") != null ? r.body.getJSONObject("user") : r.body;
        String email = u.optString("email").trim().toLowerCase();
        if (!accounts.containsKey(email)) throw fail(404, "Email not found");
        resetTokens.put(email, randomToken(6).toUpperCase());
        return new JSONObject().put("message", "Reset password token has been sent to " + email + ".");
    }

    static JSONObject confirmReset(Req r) throws Exception {
        JSONObject u = r.body.optJSONObject("user") != null ? r.body.getJSONObject("user") : r.body;
        String email = u.optString("email").trim().toLowerCase();
        JSONObject a = accounts.get(email);
        if (a == null) throw fail(404, "Email not found");
        String token = resetTokens.get(email);
        if (token == null || !token.equals(u.optString("reset_token").trim())) throw fail(422, "Reset password token is invalid");
        String password = u.optString("password");
        if (password.isEmpty()) throw fail(422, "Password can't be blank");
        if (!password.equals(u.optString("password_confirmation"))) throw fail(422, "Password confirmation doesn't match Password");
        a.put("password", password).put("locked", false);
        resetTokens.remove(email);
        tokens.values().removeIf(email::equals);
        return new JSONObject().put("message", "Your password has been changed successfully.");
    }

    static JSONObject userJson(JSONObject a) throws Exception {
        JSONArray plates = new JSONArray();
        for (JSONObject p : list(a.getJSONArray("plates"))) plates.put(copy(p).put("concierge_state", ""));
        return new JSONObject().put("id", a.getInt("id")).put("email", a.getString("email"))
                .put("first_name", a.getString("first_name")).put("last_name", a.getString("last_name"))
                .put("current_parking_account_balance", a.getInt("balance"))
                .put("parker_type", a.optString("parker_type", "Normal"))
                .put("handicap_permit_id", a.optString("handicap_permit_id", ""))
                .put("concierge_enrolled", false).put("concierge_enrolled_at", JSONObject.NULL)
                .put("concierge_de_enrolled_at", JSONObject.NULL)
                .put("send_sms_as_backup_for_push_notification", false).put("phone_number", a.optString("phone_number"))
                .put("roles", new JSONArray().put(new JSONObject().put("name", a.optString("role", "consumer"))))
                .put("municipality_id", munis.get(a.getString("municipality")).getInt("id"))
                .put("license_plates_registered", plates);
    }

    static JSONObject plates(Req r, JSONObject user) throws Exception {
        JSONArray plates = user.getJSONArray("plates");
        if (r.method.equals("POST")) {
            String plate = r.body.optString("plate_number").trim();
            int territory = r.body.optInt("territory", r.body.optInt("state_prov_id"));
            if (plate.isEmpty()) throw fail(422, "Plate number can't be blank");
            if (!hasId(seed.getJSONArray("state_provinces"), territory)) throw fail(422, "Unknown state or province");
            if (indexOfPlate(plates, plate, territory) >= 0) throw fail(422, "Plate has already been added");
            JSONObject added = new JSONObject().put("plate_number", plate).put("state_prov_id", territory);
            plates.put(added);
            return new JSONObject().put("license_plate", copy(added)).put("license_plates", userJson(user).get("license_plates_registered"));
        }
        if (r.method.equals("DELETE") || r.q.containsKey("plate_number")) {
            int i = indexOfPlate(plates, String.valueOf(r.q.get("plate_number")).trim(),
                    r.q.containsKey("territory") ? Integer.parseInt(r.q.get("territory")) : -1);
            if (i < 0) throw fail(404, "Plate not found");
            plates.remove(i);
        }
        return new JSONObject().put("license_plates", userJson(user).get("license_plates_registered"));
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
            String name = seed.getJSONArray("logging_keys").getString(i);
            File f = new File(certDir(), name);
            String content = f.exists() ? Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())) : "";
            keys.put(new JSONObject().put("filename", name).put("content", content));
        }
        return new JSONObject().put("logging_keys", keys);
    }

    static JSONObject ack(Req r) throws Exception {
        String id = String.valueOf(r.q.get("mobile_alert_history_id"));
        if (!id.matches("\\d+")) throw fail(422, "mobile_alert_history_id is required");
        acks.add(r.sub + "/" + id);
        return ok();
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
            out.put(new JSONObject().put("id", m.getInt("id")).put("name", m.getString("name"))
                    .put("subdomain", m.getString("subdomain"))
                    .put("latitude", m.getDouble("latitude")).put("longitude", m.getDouble("longitude"))
                    .put("meter_count", devices(m, "Meter").length()).put("virtual_meter_count", devices(m, "VirtualMeter").length())
                    .put("lot_count", m.getJSONArray("lots").length()).put("pay_by_plate", false)
                    .put("handicap_warning_text", m.optString("handicap_warning_text"))
                    .put("consumer_concierge_settings", new JSONObject().put("enabled", false).put("concierge_verified", false)
                            .put("beta", false).put("min_amount_before_de_enrolling", 0)));
        }
        return out;
    }

    static JSONObject device(JSONObject muni, int id) throws Exception {
        for (JSONObject d : list(muni.getJSONArray("meters"))) if (d.getInt("id") == id) return d;
        throw fail(404, "Device not found");
    }

    static JSONObject spot(JSONObject device, String ident) throws Exception {
        for (JSONObject s : list(device.getJSONArray("spots"))) {
            if (s.getString("legacy_spot_id").equals(ident) || String.valueOf(s.getInt("id")).equals(ident)) return s;
        }
        for (JSONObject s : list(device.getJSONArray("spots"))) if (s.getString("name").equalsIgnoreCase(ident)) return s;
        throw fail(404, "Spot not found");
    }

    /** Devices of a type ("Meter", "VirtualMeter"; null: both) as ParkingLocation reads them. */
    static JSONArray devices(JSONObject muni, String type) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject d : list(muni.getJSONArray("meters"))) {
            if (type == null || d.getString("type").equals(type)) out.put(deviceJson(muni, d, null));
        }
        return out;
    }

    static JSONObject deviceJson(JSONObject muni, JSONObject d, String spotFilter) throws Exception {
        JSONArray spots = new JSONArray();
        int free = 0;
        for (JSONObject s : list(d.getJSONArray("spots"))) {
            if (spotFilter != null && !s.getString("name").toLowerCase().contains(spotFilter.toLowerCase())) continue;
            boolean maintenance = s.optBoolean("maintenance");
            boolean available = !maintenance && openSession(muni, d.getInt("id"), s) == null;
            if (available) free++;
            spots.put(new JSONObject().put("id", s.getInt("id")).put("seq", spots.length() + 1).put("name", s.getString("name"))
                    .put("legacy_spot_id", s.getString("legacy_spot_id")).put("available", available).put("maintenance_mode", maintenance));
        }
        return place(muni, d.getInt("id"), d.getString("name"), d.getString("type"), d, d.getInt("meter_group_id"), d.getString("meter_group_name"))
                .put("spot_capacity", d.getJSONArray("spots").length()).put("spots", spots).put("spots_available", free);
    }

    static JSONObject place(JSONObject muni, int id, String name, String type, JSONObject at, int groupId, String groupName) throws Exception {
        return new JSONObject().put("id", id).put("friendly_name", name).put("friendly_type", type)
                .put("meter_group_id", groupId).put("meter_group_name", groupName)
                .put("latitude", at.getDouble("latitude")).put("longitude", at.getDouble("longitude"))
                .put("address", at.optString("address")).put("installation_success", true).put("installation_status", "installed")
                .put("municipality_subdomain", muni.getString("subdomain")).put("municipality_name", muni.getString("name"))
                .put("is_considered_healthy", true).put("maintenance_mode", false);
    }

    static JSONArray lots(JSONObject muni) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject l : list(muni.getJSONArray("lots"))) out.put(lotJson(muni, l));
        return out;
    }

    static JSONObject lotJson(JSONObject muni, JSONObject l) throws Exception {
        JSONArray kiosks = new JSONArray();
        for (JSONObject k : list(l.getJSONArray("kiosks"))) {
            kiosks.put(place(muni, k.getInt("id"), k.getString("name"), "Kiosk", l, l.getInt("id"), l.getString("name")).put("spots", new JSONArray()));
        }
        return new JSONObject().put("id", l.getInt("id")).put("name", l.getString("name")).put("send_sms_notifications", false)
                .put("access_point_ip", "").put("violation_tow_grace_period", 0).put("address_street_1", l.optString("address"))
                .put("address_street_2", "").put("city", muni.getString("name")).put("state", "").put("postal_code", "")
                .put("latitude", l.getDouble("latitude")).put("longitude", l.getDouble("longitude")).put("type", "lot")
                .put("spaces", l.getInt("spaces")).put("gated", l.getBoolean("gated")).put("pucked", "false")
                .put("associated_event_interval", 0).put("count_of_kiosks", kiosks.length()).put("kiosks", kiosks);
    }

    static JSONArray meterGroups(JSONObject muni) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject g : list(muni.getJSONArray("meter_groups"))) {
            int count = 0;
            for (JSONObject d : list(muni.getJSONArray("meters"))) if (d.getInt("meter_group_id") == g.getInt("id")) count++;
            out.put(new JSONObject().put("id", g.getInt("id")).put("name", g.getString("name")).put("send_sms_notifications", false)
                    .put("violation_tow_grace_period", 0).put("address_street_1", "").put("address_street_2", "")
                    .put("city", muni.getString("name")).put("state", "").put("postal_code", "").put("count_of_devices", String.valueOf(count))
                    .put("latitude", g.getDouble("latitude")).put("longitude", g.getDouble("longitude")).put("type", "street")
                    .put("PARKING_INIT_GRACE_PERIOD", 5).put("PARKING_VIOLATION_GRACE_PERIOD", 5)
                    .put("PARKING_MAXIMUM_DURATION_MINUTES", maxMinutes(muni)).put("PARKING_NOFINE_COST", 0)
                    .put("PARKING_TICKET_FULL_FINE", 3500).put("PARKING_TICKET_REDUCED_FINE", 2500).put("RATE_TAX_TEXT", ""));
        }
        return out;
    }

    static JSONObject nearbyDevices(Req r) throws Exception {
        final double lat = Double.parseDouble(r.q.getOrDefault("latitude", "0"));
        final double lon = Double.parseDouble(r.q.getOrDefault("longitude", "0"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : munis.values()) {
            if (m != muni(r) && !"true".equals(r.q.get("any_municipality"))) continue;
            found.addAll(list(devices(m, null)));
            for (JSONObject l : list(lots(m))) found.addAll(list(l.getJSONArray("kiosks")));
        }
        found.sort((a, b) -> Double.compare(distance(a, lat, lon), distance(b, lat, lon)));
        int limit = Integer.parseInt(r.q.getOrDefault("device_limit", "100"));
        return new JSONObject().put("devices", new JSONArray(found.subList(0, Math.min(limit, found.size()))));
    }

    static double distance(JSONObject d, double lat, double lon) {
        return Math.hypot(d.optDouble("latitude") - lat, d.optDouble("longitude") - lon);
    }

    static JSONObject findSpots(Req r) throws Exception {
        String name = r.q.getOrDefault("spot_name", "").trim();
        JSONArray out = new JSONArray();
        for (JSONObject m : munis.values()) {
            if (m != muni(r) && !"true".equals(r.q.get("any_municipality"))) continue;
            for (JSONObject d : list(m.getJSONArray("meters"))) {
                JSONObject json = deviceJson(m, d, name);
                if (!name.isEmpty() && json.getJSONArray("spots").length() > 0) out.put(json);
            }
        }
        return new JSONObject().put("devices", out);
    }

    static JSONArray rates(JSONObject muni) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject rate : list(muni.getJSONArray("rates"))) {
            JSONObject json = copy(rate);
            if (!json.has("schedule")) {
                json.put("schedule", new JSONObject().put("start_date", "2020-01-01").put("end_date", "2099-12-31")
                        .put("start_time", "0").put("end_time", "86399").put("no_parking", false)
                        .put("valid_days", new JSONArray(List.of("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"))));
            }
            if (!json.has("rate_formula")) {
                json.put("rate_formula", new JSONObject().put("id", rate.getInt("id")).put("name", rate.optString("friendly_name"))
                        .put("base", 0).put("min", 0).put("max", rate.optInt("maximum_duration_minutes")).put("days", 0));
            }
            out.put(json);
        }
        return out;
    }

    static int maxMinutes(JSONObject muni) throws Exception {
        int max = 0;
        for (JSONObject rate : list(muni.getJSONArray("rates"))) max = Math.max(max, rate.optInt("maximum_duration_minutes"));
        return max;
    }

    static JSONArray permitRates(JSONObject muni) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject rate : list(muni.getJSONArray("permit_rates"))) {
            JSONObject json = copy(rate).put("enabled_from", "2020-01-01").put("enabled_to", "2099-12-31");
            int used = 0;
            for (JSONObject p : permits) if (p.getInt("permit_rate_id") == rate.getInt("id")) used++;
            json.getJSONObject("permit_group").put("daily_pool_limit", 100).put("currently_used", used).put("timezone", "America/Chicago");
            out.put(json);
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Purchases and sessions

    static void charge(JSONObject account, int amount) throws Exception {
        if (amount < 0) throw fail(422, "Amount can't be negative");
        if (account.getInt("balance") < amount) throw fail(422, "Insufficient account balance");
        account.put("balance", account.getInt("balance") - amount);
    }

    static JSONObject purchase(Req r, JSONObject payer) throws Exception {
        JSONObject muni = muni(r);
        JSONObject p = r.body.optJSONObject("payment");
        JSONObject owner = payer, device = null, spot = null;
        int minutes;
        if (p == null && r.body.has("parker_email")) {
            // merchant paying for a parker's spot: amount in cents, minutes from the first fixed rate
            p = r.body;
            owner = accounts.get(p.optString("parker_email").trim().toLowerCase());
            if (owner == null) throw fail(404, "Parker not found");
            for (JSONObject d : list(muni.getJSONArray("meters"))) {
                for (JSONObject s : list(d.getJSONArray("spots"))) {
                    if (s.getInt("id") == p.optInt("spot_id")) { device = d; spot = s; }
                }
            }
            if (spot == null) throw fail(404, "Spot not found");
            JSONObject rate = rates(muni).getJSONObject(0).getJSONObject("rate");
            minutes = p.optInt("amount") * rate.getInt("minutes") / rate.getInt("price");
            p.put("total_payment", p.optInt("amount"));
        } else if (p != null) {
            device = device(muni, p.optInt("device_id"));
            spot = spot(device, p.optString("spot_id"));
            minutes = p.optInt("parking_duration");
        } else {
            throw fail(422, "payment is required");
        }
        if (spot.optBoolean("maintenance")) throw fail(422, "Spot is in maintenance mode");
        if (minutes <= 0) throw fail(422, "Parking duration must be positive");
        JSONObject open = openSession(muni, device.getInt("id"), spot);
        int extend = p.optInt("parking_session_id");
        if (open != null && !open.getString("email").equals(owner.getString("email"))) throw fail(422, "Spot is already in use");
        if (extend != 0 && (open == null || open.getInt("id") != extend)) throw fail(422, "Parking session can't be extended");
        if ((open == null ? 0 : open.getInt("minutes")) + minutes > maxMinutes(muni)) throw fail(422, "Maximum parking time exceeded");
        int amount = (int) Math.round(p.optDouble("total_payment", 0));
        charge(payer, amount);
        JSONObject rec = new JSONObject().put("id", ++nextId).put("result", "pending")
                .put("email", owner.getString("email")).put("payer", payer.getString("email"))
                .put("subdomain", muni.getString("subdomain")).put("device_id", device.getInt("id"))
                .put("spot_id", spot.getString("legacy_spot_id")).put("spot_name", spot.getString("name"))
                .put("plate_number", p.optString("plate_number")).put("state_prov_id", p.optInt("state_prov_id"))
                .put("minutes", minutes).put("free_minutes", p.optInt("free_time_first_payment")).put("amount", amount)
                .put("rate_block_id", p.optInt("rate_block_id")).put("handicap", p.optBoolean("is_handicap_parking"))
                .put("polls_left", pendingPolls);
        purchases.add(rec);
        return new JSONObject().put("purchase_parking", new JSONObject().put("id", rec.getInt("id")).put("result", "pending"));
    }

    static JSONObject purchaseStatus(JSONObject user, int id) throws Exception {
        for (JSONObject rec : purchases) {
            if (rec.getInt("id") != id || !rec.getString("payer").equals(user.getString("email"))) continue;
            if (rec.getString("result").equals("pending")) {
                if (rec.getInt("polls_left") > 0) rec.put("polls_left", rec.getInt("polls_left") - 1);
                else settle(rec);
            }
            JSONObject out = new JSONObject().put("id", id).put("result", rec.getString("result"));
            if (rec.has("parking_session_id")) out.put("parking_session_id", rec.getInt("parking_session_id"));
            return new JSONObject().put("purchase_parking", out.put("spot_id", rec.getString("spot_id"))
                    .put("device_id", rec.getInt("device_id")).put("amount", rec.getInt("amount")).put("minutes", rec.getInt("minutes")));
        }
        throw fail(404, "Purchase not found");
    }

    /** The meter confirmed the purchase: it becomes a session, or extends the open one, with its payment. */
    static void settle(JSONObject rec) throws Exception {
        JSONObject muni = munis.get(rec.getString("subdomain"));
        JSONObject spot = spot(device(muni, rec.getInt("device_id")), rec.getString("spot_id"));
        JSONObject s = openSession(muni, rec.getInt("device_id"), spot);
        Instant now = Instant.now();
        if (s == null) {
            s = new JSONObject().put("id", ++nextId).put("email", rec.getString("email"))
                    .put("user_id", accounts.get(rec.getString("email")).getInt("id"))
                    .put("subdomain", rec.getString("subdomain")).put("device_id", rec.getInt("device_id"))
                    .put("spot_id", rec.getString("spot_id")).put("spot_name", rec.getString("spot_name"))
                    .put("plate_number", rec.getString("plate_number")).put("province_id", rec.getInt("state_prov_id"))
                    .put("park", now.toString()).put("minutes", 0).put("ended", false).put("payments", new JSONArray())
                    .put("rate_block_id", rec.getInt("rate_block_id")).put("handicap", rec.getBoolean("handicap"));
            sessions.add(s);
        }
        s.put("minutes", s.getInt("minutes") + rec.getInt("minutes"));
        s.getJSONArray("payments").put(new JSONObject().put("id", rec.getInt("id")).put("payment_timestamp", ISO.format(now))
                .put("transaction_number", "TXN-" + rec.getInt("id")).put("amount", rec.getInt("amount"))
                .put("no_fine_fee", 0).put("subtotal", rec.getInt("amount")).put("tax", 0).put("source_type", "app")
                .put("method_type", "wallet").put("type", "NormalPayment").put("associated_transaction_fee", 0)
                .put("free_time_purchased", rec.getInt("free_minutes"))
                .put("rate_amount_purchased", rec.getInt("minutes") - rec.getInt("free_minutes")).put("rate_amount_uom", "minutes"));
        rec.put("result", "success").put("parking_session_id", s.getInt("id"));
    }

    static Instant expiry(JSONObject s) throws Exception {
        return Instant.parse(s.getString("park")).plus(s.getInt("minutes"), ChronoUnit.MINUTES);
    }

    static boolean active(JSONObject s) throws Exception {
        return !s.getBoolean("ended") && expiry(s).isAfter(Instant.now());
    }

    static JSONObject openSession(JSONObject muni, int deviceId, JSONObject spot) throws Exception {
        for (JSONObject s : sessions) {
            if (s.getString("subdomain").equals(muni.getString("subdomain")) && s.getInt("device_id") == deviceId
                    && s.getString("spot_id").equals(spot.getString("legacy_spot_id")) && active(s)) return s;
        }
        return null;
    }

    static void settleDue(String email) throws Exception {
        for (JSONObject rec : purchases) {
            if (rec.getString("result").equals("pending") && rec.getInt("polls_left") == 0
                    && (rec.getString("email").equals(email) || rec.getString("payer").equals(email))) settle(rec);
        }
    }

    static JSONObject sessionJson(JSONObject s) {
        try {
            Instant park = Instant.parse(s.getString("park"));
            Instant end = expiry(s);
            long left = active(s) ? Math.max(0, ChronoUnit.MINUTES.between(Instant.now(), end)) : 0;
            return new JSONObject().put("id", s.getInt("id")).put("session_id", "PS-" + s.getInt("id"))
                    .put("park_timestamp", ISO.format(park)).put("expiry_timestamp", ISO.format(end))
                    .put("exit_timestamp", s.has("exit_timestamp") ? s.getString("exit_timestamp") : JSONObject.NULL)
                    .put("device_id", s.getInt("device_id")).put("spot_id", s.getString("spot_id")).put("spot_name", s.getString("spot_name"))
                    .put("plate_number", s.getString("plate_number")).put("province_id", s.getInt("province_id"))
                    .put("result", "success").put("municipality_subdomain", s.getString("subdomain"))
                    .put("estimated_time_remaining", left).put("free_time_remaining", 0)
                    .put("vehicle_tag", new JSONObject().put("user_id", s.getInt("user_id")).put("plate_number", s.getString("plate_number")))
                    .put("app_purchase_attributes", new JSONObject().put("permit_valid_from", ISO.format(park))
                            .put("permit_valid_to", ISO.format(end)).put("rate_block_id", s.getInt("rate_block_id"))
                            .put("shortened", false).put("is_handicap", s.getBoolean("handicap")).put("is_concierge", false))
                    .put("violations", new JSONArray()).put("payments", new JSONArray(s.getJSONArray("payments").toString()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject activeSessions(JSONObject user) throws Exception {
        settleDue(user.getString("email"));
        JSONArray out = new JSONArray();
        for (JSONObject s : sessions) if (s.getString("email").equals(user.getString("email")) && active(s)) out.put(sessionJson(s));
        return new JSONObject().put("parking_sessions", out);
    }

    static JSONObject spotSessions(Req r, JSONObject user, int deviceId) throws Exception {
        settleDue(user.getString("email"));
        JSONObject muni = muni(r);
        JSONObject spot = spot(device(muni, deviceId), String.valueOf(r.q.get("spot_identifier")));
        JSONObject open = openSession(muni, deviceId, spot);
        boolean maintenance = spot.optBoolean("maintenance");
        int used = open == null ? 0 : open.getInt("minutes");
        JSONObject info = new JSONObject()
                .put("parking_spot_state", maintenance ? "PARKING_STATE_MAINTENANCE" : open != null ? "PARKING_STATE_PAID" : "PARKING_STATE_EMPTY")
                .put("vio_grace_time_remaining", 0).put("unlock_count", 0).put("true_up", 0).put("true_up_cost", 0.0)
                .put("has_paid_for_max_time", open != null && used >= maxMinutes(muni)).put("void_timestamp", JSONObject.NULL)
                .put("out_of_service", false).put("in_maintenance", maintenance).put("maintenance_no", maintenance)
                .put("maintenance_free", false).put("maintenance_unenforced", false).put("maintenance", maintenance)
                .put("soft_violation", false).put("pin_code", JSONObject.NULL).put("concierge", false).put("merchant_validated", false)
                .put("locked", false).put("ticket_issued", JSONObject.NULL).put("maxtime_minutes_remaining", maxMinutes(muni) - used)
                .put("session_id", open == null ? "" : "PS-" + open.getInt("id")).put("is_reserved", false).put("plate_reservations", new JSONArray());
        JSONObject payload = new JSONObject().put("session_info", info)
                .put("settings", new JSONObject().put("PARKING_VIOLATION_GRACE_PERIOD", 5).put("PARKING_UNLOCK_MAX", 0)
                        .put("PARKING_TRUEUP_ENABLED", false).put("PARKING_UNLOCK_TIME", 0).put("PARKING_UNLOCK_ENABLED", false))
                .put("rate_info", new JSONObject().put("payment_allowed_now", !maintenance))
                .put("violation_info", new JSONObject().put("violation", JSONObject.NULL).put("violation_reason", ""));
        JSONArray list = new JSONArray();
        if (open != null) list.put(sessionJson(open));
        return new JSONObject().put("parking_sessions", list).put("extended_data", new JSONObject().put("payload", new JSONArray().put(payload)));
    }

    static JSONObject endSession(Req r, JSONObject user, int id) throws Exception {
        for (JSONObject s : sessions) {
            if (s.getInt("id") != id || !s.getString("email").equals(user.getString("email"))) continue;
            if (!active(s)) throw fail(422, "Parking session has already ended");
            String exit = r.body.optString("exit_timestamp").trim();
            s.put("ended", true).put("exit_timestamp", exit.isEmpty() ? ISO.format(Instant.now()) : exit);
            return new JSONObject().put("result", "success").put("parking_session", sessionJson(s));
        }
        throw fail(404, "Parking session not found");
    }

    // ---------------------------------------------------------------------------------------------
    // Payment gateway and permits

    static JSONObject checkout(Req r, JSONObject user) throws Exception {
        String nonce = r.body.optString("payment_method_nonce").trim();
        int amount = (int) Math.round(r.body.optDouble("amount", 0));
        if (nonce.isEmpty()) throw fail(422, "Payment method nonce is required");
        if (amount <= 0) throw fail(422, "Amount must be greater than zero");
        user.put("balance", user.getInt("balance") + amount);
        checkouts.add(new JSONObject().put("email", user.getString("email")).put("nonce", nonce).put("amount", amount));
        return ok().put("transaction_id", "BT-" + (++nextId)).put("balance", user.getInt("balance"));
    }

    static JSONObject purchasePermit(Req r, JSONObject user) throws Exception {
        JSONObject muni = muni(r);
        JSONObject p = r.body.optJSONObject("parking_permit");
        if (p == null) throw fail(422, "parking_permit is required");
        JSONObject rate = null;
        for (JSONObject pr : list(muni.getJSONArray("permit_rates"))) if (pr.getInt("id") == p.optInt("permit_rate_id")) rate = pr;
        if (rate == null) throw fail(404, "Permit rate not found");
        if (p.optInt("permit_group_id") != rate.getJSONObject("permit_group").getInt("id")) throw fail(422, "Permit group doesn't match the rate");
        JSONArray plates = new JSONArray();
        JSONArray sent = p.optJSONArray("permit_plates_attributes");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject plate = sent.getJSONObject(i);
            if (!plate.optString("plate").trim().isEmpty()) plates.put(new JSONObject().put("plate", plate.getString("plate")).put("country_code", plate.optInt("country_code")));
        }
        if (plates.length() == 0) throw fail(422, "A licence plate is required");
        if (p.optString("valid_from").isEmpty() || p.optString("valid_to").isEmpty()) throw fail(422, "Validity dates are required");
        int cost = p.optInt("udf_cost", rate.getInt("base") + rate.getInt("rate"));
        charge(user, cost);
        JSONObject permit = new JSONObject().put("id", ++nextId).put("permit_rate_id", rate.getInt("id"))
                .put("permit_group_id", rate.getJSONObject("permit_group").getInt("id")).put("permit_type", rate.getString("rate_type"))
                .put("valid_from", p.getString("valid_from")).put("valid_to", p.getString("valid_to")).put("permit_plates", plates)
                .put("cost", cost).put("result", "success");
        permits.add(copy(permit).put("email", user.getString("email")).put("subdomain", muni.getString("subdomain")));
        return new JSONObject().put("parking_permit", permit);
    }

    static JSONObject activePermits(Req r, JSONObject user) throws Exception {
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        JSONArray out = new JSONArray();
        for (JSONObject p : permits) {
            String to = p.getString("valid_to");
            if (p.getString("email").equals(user.getString("email")) && p.getString("subdomain").equals(muni(r).getString("subdomain"))
                    && (to.length() < 10 || to.substring(0, 10).compareTo(today) >= 0)) {
                JSONObject json = copy(p);
                json.remove("email");
                json.remove("subdomain");
                out.put(json);
            }
        }
        return new JSONObject().put("parking_permits", out);
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    static int port() { return Integer.getInteger("stubs.server.port", 443); }

    static File certDir() {
        String dir = System.getProperty("stubs.certs");
        if (dir != null) return new File(dir);
        String trust = System.getProperty("javax.net.ssl.trustStore");
        return trust != null ? new File(trust).getAbsoluteFile().getParentFile() : new File("target/stub-certs");
    }

    static JSONObject ok() throws Exception { return new JSONObject().put("result", "success"); }

    static String randomToken(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        return sb.toString();
    }

    static boolean hasId(JSONArray array, int id) throws Exception {
        for (JSONObject o : list(array)) if (o.getInt("id") == id) return true;
        return false;
    }

    static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static List<JSONObject> copies(List<JSONObject> from) {
        synchronized (LOCK) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject o : from) out.add(copy(o));
            return out;
        }
    }
}
