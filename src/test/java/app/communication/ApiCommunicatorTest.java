/*
 * Runs ApiCommunicator calls under Robolectric against ParkingApiServer, which records each
 * request as a JSON exchange with its method, url, headers and body. The tests check both what
 * goes out and what comes back to the ResultHandler. Answers keeps each reply or VolleyError under
 * its request id, and await blocks until that id has arrived. A test can therefore fire several
 * requests and read their results in any order. After login, the token and e-mail are stored in
 * the inherited prefs, and later calls send them. The last test starts its own local HttpServer
 * that answers with the status named by the path and an empty body.
 */
package app.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import com.android.volley.*;
import com.sun.net.httpserver.HttpServer;
import com.tortavo.consumer.mpsconsumer.AppTestSupport;
import com.tortavo.consumer.services.ApplicationController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.*;

import app.parking.EndpointUrls;
import app.parking.ParkingDetails;
import stubs.server.ParkingApiServer;

@RunWith(RobolectricTestRunner.class)
public class ApiCommunicatorTest extends AppTestSupport {

    /** The ResultHandler ApiCommunicator answers to; keeps each answer under its request id. */
    static class Answers extends ContextWrapper implements ApiCommunicator.ResultHandler {
        /**
         * Holds a JSONObject on success or a VolleyError on failure, so each caller casts to the
         * type it expects.
         */
        final Map<Integer, Object> byId = new HashMap<>();
        Answers() { super(RuntimeEnvironment.getApplication()); }
        public void handleJson(JSONObject json, int id) { byId.put(id, json); }
        public void handleError(VolleyError error, int id) { byId.put(id, error); }
        /**
         * Returns as soon as the id has any answer; a test that expects JSON gets a
         * ClassCastException if an error arrives instead.
         */
        Object await(int id) {
            waitFor(() -> byId.containsKey(id));
            return byId.get(id);
        }
    }

    /** The last request the stand-in received. */
    private static JSONObject last() {
        // Exchanges are kept in the order they were received, so the last entry belongs to the
        // request just awaited; an empty list makes get throw.
        List<JSONObject> all = ParkingApiServer.exchanges();
        return all.get(all.size() - 1);
    }

    /** Its method (as sent, before any override) and URL. */
    private static String line(JSONObject exchange) throws Exception {
        return exchange.getString("method") + " " + exchange.getString("url");
    }

    @Test
    public void loginPurchaseAndEndSessionGoOutWithTheirMethodUrlHeadersAndBody() throws Exception {
        Answers answers = new Answers();
        // The e-mail is given in mixed case: the body's user e-mail is checked in lower case,
        // while the registration channel keeps the case as given.
        new ApiCommunicator(answers).login("Driver@Example.com", PASSWORD, "2.1", 0, EndpointUrls.getUrl("URL_LOGIN"));
        String token = ((JSONObject) answers.await(0)).getString("token");
        JSONObject sent = last();
        assertEquals("POST portal.parking-us.example/api/v1/tokens.json", line(sent));
        JSONObject body = new JSONObject(sent.getString("body"));
        assertEquals("driver@example.com", body.getJSONObject("user").getString("email"));
        assertEquals(PASSWORD, body.getJSONObject("user").getString("password"));
        JSONObject registration = body.getJSONObject("registration");
        assertEquals("Driver@Example.com CONSUMER Android 2.1", registration.getString("channel") + " "
                + registration.getString("app_name") + " " + registration.getString("device_os") + " " + registration.getString("app_version"));

        // signed in as LoginActivity stores it: the token and e-mail go out as headers
        prefs.edit().putString("AUTH_TOKEN", token).putString("USER_EMAIL_ID", "Driver@Example.com").commit();
        ParkingDetails details = new ParkingDetails();
        details.setDeviceId(11);
        details.setSpotId("1");
        details.setPlateNumber("ABC123");
        details.setParkingDuration(30);
        details.setTotalPayment(50);
        // no_fine_payment is never set and is checked as 0 on the wire, next to normal_payment 50.
        details.setNormalPayment(50); // the fee of a normal parker, as PaymentFragment.extendSession sets it
        // The subdomain "hartford" sends this request to that municipality's host rather than the
        // portal host that login uses.
        new ApiCommunicator(answers).postParkingPurchase(35, "hartford", details, EndpointUrls.getUrl("URL_PURCHASE_PARKING"));
        int purchaseId = ((JSONObject) answers.await(35)).getJSONObject("purchase_parking").getInt("id");
        sent = last();
        assertEquals("POST hartford.parking-us.example/api/v1/purchase_parking.json", line(sent));
        assertEquals(token, sent.getString("token"));
        assertEquals("driver@example.com", sent.getString("email"));
        JSONObject payment = new JSONObject(sent.getString("body")).getJSONObject("payment");
        assertEquals("11 1 ABC123 30 50", payment.getInt("device_id") + " " + payment.getString("spot_id") + " "
                + payment.getString("plate_number") + " " + payment.getInt("parking_duration") + " " + payment.getInt("total_payment"));
        assertEquals("50 0", payment.getInt("normal_payment") + " " + payment.getInt("no_fine_payment"));

        // The purchase id from the previous reply goes into this status URL, and the session id
        // from this reply feeds sendEndSession.
        new ApiCommunicator(answers).getPurchaseParkingStatus(64, "hartford", purchaseId, EndpointUrls.getUrl("URL_GET_PURCHASE_PARKING_STATUS"));
        int sessionId = ((JSONObject) answers.await(64)).getJSONObject("purchase_parking").getInt("parking_session_id");
        assertEquals("GET hartford.parking-us.example/api/v1/purchase_parking/" + purchaseId + ".json", line(last()));

        new ApiCommunicator(answers).sendEndSession(70, "hartford", sessionId, "2030-01-01T00:00:00+00:00", EndpointUrls.getUrl("URL_END_SESSION"));
        assertEquals("success", ((JSONObject) answers.await(70)).getString("result"));
        sent = last();
        assertEquals("POST hartford.parking-us.example/api/v1/parking_sessions/" + sessionId + "/end_session.json", line(sent));
        // The end of the session goes out as a POST, with PATCH carried in the override field.
        assertEquals("PATCH", sent.getString("override"));
        assertEquals(token, sent.getString("token"));
        assertEquals("2030-01-01T00:00:00+00:00", new JSONObject(sent.getString("body")).getString("exit_timestamp"));
    }

    @Test
    public void aNullUrlIsReplacedByTheLookedUpOne() throws Exception {
        Answers answers = new Answers();
        // With a null url the communicator looks the endpoint up itself; this is checked for
        // login, nearby devices (latitude in the query) and the push acknowledgement.
        new ApiCommunicator(answers).login(EMAIL, PASSWORD, "2.1", 0, null);
        prefs.edit().putString("AUTH_TOKEN", ((JSONObject) answers.await(0)).getString("token")).putString("USER_EMAIL_ID", EMAIL).commit();
        new ApiCommunicator(answers).getNearByDevices(32, "hartford", 41.76, -72.67, null);
        assertTrue(((JSONObject) answers.await(32)).has("devices"));
        assertTrue(line(last()).startsWith("GET hartford.parking-us.example/api/v1/nearby_devices.json?latitude=41.76"));
        new ApiCommunicator(answers).ackPushNotification(94, "hartford", null, 7);
        assertEquals("success", ((JSONObject) answers.await(94)).getString("result"));
        // acks records subdomain/id pairs, here "hartford/7" from the call with id 7.
        assertEquals(Arrays.asList("hartford/7"), ParkingApiServer.acks());
    }

    @Test
    public void errorsReachHandleUserAsTheirVolleyErrorsThroughTheQueueWithoutRetry() throws Exception {
        Answers answers = new Answers();
        List<String> queued = new ArrayList<>();
        // Records the tag and timeout of each queued request, in queue order, for the assertion
        // below.
        ApplicationController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.add(request.getTag() + " " + request.getTimeoutMs());
        });
        new ApiCommunicator(answers).login(EMAIL, "wrong", "2.1", 0, EndpointUrls.getUrl("URL_LOGIN"));
        new ApiCommunicator(answers).postUserEmail(71, "hartford", "nobody@example.com", EndpointUrls.getUrl("URL_REQUEST_RESET_PASSWORD"));
        // The subdomain "nowhere" gives a host that cannot be reached, so the answer is a
        // NoConnectionError.
        new ApiCommunicator(answers).getActiveSessions(61, "nowhere", EndpointUrls.getUrl("URL_ACTIVE_SESSIONS"));
        assertTrue(answers.await(0) instanceof AuthFailureError);
        VolleyError notFound = (VolleyError) answers.await(71);
        assertTrue(notFound instanceof ServerError);
        assertEquals(404, notFound.networkResponse.statusCode);
        assertTrue(new String(notFound.networkResponse.data).contains("Email not found"));
        assertTrue(answers.await(61) instanceof NoConnectionError);
        // tagged requests (sign-in, payments) wait a minute, the others 30 s; none is sent twice
        assertEquals(Arrays.asList("LOGIN 60000", "VolleyPatterns 30000", "VolleyPatterns 30000"), queued);
        // Only one tokens.json request arrived, so the rejected login was not retried.
        assertEquals(1, ParkingApiServer.requests().stream().filter(r -> r.endsWith("tokens.json")).count());
    }

    @Test
    public void emptyRepliesPassOnPostFor200And201AndOnPatchAndPutFor200Only() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back when the URL is built.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // The path without its slash is the reply status, so "/201" answers 201; a length of
            // -1 sends no body.
            exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().substring(1)), -1);
            exchange.close();
        });
        http.start();
        try {
            // Each call passes the status string as its subdomain, which the communicator puts in
            // place of %s; sendEndSession's "?s=%d" takes the session id.
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/%s";
            Answers answers = new Answers();
            int id = 0;
            // Four calls per status give ids 1 to 8, in the order POST, PATCH, PUT, GET for 200
            // and then the same for 201.
            for (String status : new String[] {"200", "201"}) {
                new ApiCommunicator(answers).submitJson(++id, status, new JSONObject(), url); // POST
                new ApiCommunicator(answers).sendEndSession(++id, status, 1, "now", url + "?s=%d"); // PATCH
                new ApiCommunicator(answers).resetLicensePlate(++id, status, new JSONObject(), url); // PUT
                new ApiCommunicator(answers).getLicensePlates(++id, status, url); // GET
            }
            StringBuilder outcomes = new StringBuilder();
            for (int i = 1; i <= id; i++) {
                Object answer = answers.await(i);
                outcomes.append(answer instanceof JSONObject ? answer.toString() : answer.getClass().getSimpleName()).append(' ');
            }
            // Trace: with 200, POST, PATCH and PUT yield {} and GET a ParseError; with 201, only
            // POST yields {} and the other three ParseError.
            assertEquals("{} {} {} ParseError {} ParseError ParseError ParseError ", outcomes.toString());
        } finally {
            // Runs even when an assertion fails, so the port is freed.
            http.stop(0);
        }
    }
}
