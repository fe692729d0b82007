/*
 * Checks how ParkingSession parses server JSON through its three constructors: a single session
 * response, that response plus an extended payload, and an extended payload alone, chosen by
 * passing Boolean.TRUE. The static helpers build fixtures that each test edits before constructing
 * a session. base() gives a session with four payments, one of type FeePayment and one using the
 * "virt" method. extended() wraps session info and settings in a payload array. Parse failures
 * show up through getErrorMessage() rather than as exceptions, so tests assert both the message
 * and how much was read before the failure.
 */
package app.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ParkingSessionTest {

    /**
     * Builds one payment whose type and method_type are the only fields the filtering tests vary;
     * the transaction number comes from the id, so id 3 gives T3.
     */
    private static JSONObject payment(int id, String ts, String type, String method) throws Exception {
        return new JSONObject("{id:" + id + ",payment_timestamp:'" + ts + "',transaction_number:'T" + id
                + "',amount:100,no_fine_fee:0,subtotal:100,tax:0,source_type:'app',method_type:'" + method
                + "',type:'" + type + "',rate_amount_purchased:30}");
    }

    /** A base session with plate, user, purchase attributes, one violation and four payments. */
    private static JSONObject base() throws Exception {
        // estimated_time_remaining is null here, which the first test expects to read as 0, while
        // vehicle_tag.user_id 42 and province_id 7 are read as numbers.
        JSONObject b = new JSONObject("{id:5,park_timestamp:'2020-01-01T10:00:00Z',exit_timestamp:null,"
                + "plate_number:'ABC1',province_id:7,estimated_time_remaining:null,vehicle_tag:{user_id:42},"
                + "app_purchase_attributes:{permit_valid_from:'a',permit_valid_to:'b',shortened:false,is_handicap:true},"
                + "violations:[{id:3,state:'open',admin_approved:false}]}");
        // Timestamps rise with the id, so the expected id lists reflect filtering only; the
        // sorting test reorders payments separately.
        b.put("payments", new JSONArray()
                .put(payment(1, "2020-01-01T10:00:00Z", "NormalPayment", "card"))
                .put(payment(2, "2020-01-01T10:05:00Z", "FeePayment", "card"))
                .put(payment(3, "2020-01-01T10:10:00Z", "NormalPayment", "virt"))
                .put(payment(4, "2020-01-01T10:20:00Z", "NormalPayment", "card")));
        return b;
    }

    /**
     * Session info for a spot in violation: vio_grace_time_remaining 119 is expected to read as a
     * grace time of 1, the pin_code string reads as true, and a null ticket_issued reads as false.
     */
    private static JSONObject sessionInfo() throws Exception {
        return new JSONObject("{parking_spot_state:'PARKING_STATE_VIOLATION',vio_grace_time_remaining:119,"
                + "unlock_count:2,true_up:15,true_up_cost:1.5,has_paid_for_max_time:false,void_timestamp:null,"
                + "out_of_service:false,in_maintenance:true,maintenance_no:false,maintenance_free:true,"
                + "maintenance_unenforced:false,maintenance:true,soft_violation:false,pin_code:'1234',"
                + "concierge:false,locked:true,ticket_issued:null,maxtime_minutes_remaining:30,"
                + "session_id:'S-9',is_reserved:true}");
    }

    private static JSONObject extended(JSONObject info) throws Exception {
        // Settings, rate_info and violation_info sit beside session_info in the same entry, so all
        // of them are read from the last payload entry.
        JSONObject last = new JSONObject("{settings:{PARKING_VIOLATION_GRACE_PERIOD:5,PARKING_UNLOCK_MAX:3,"
                + "PARKING_TRUEUP_ENABLED:true,PARKING_UNLOCK_TIME:10,PARKING_UNLOCK_ENABLED:true},"
                + "rate_info:{payment_allowed_now:true},"
                + "violation_info:{violation:{timestamp:'2020-01-01T11:00:00Z'},violation_reason:'expired'}}");
        last.put("session_info", info);
        // only the last payload entry counts
        JSONArray payload = new JSONArray().put(new JSONObject("{session_info:{}}")).put(last);
        return new JSONObject().put("payload", payload);
    }

    /**
     * Collects payment ids in the order getPayments() returns them, so assertions check both
     * filtering and ordering.
     */
    private static ArrayList<Integer> paymentIds(ParkingSession s) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Payment p : s.getPayments()) ids.add(p.getId());
        return ids;
    }

    @Test
    public void baseResponseKeepsNormalPaymentsInServerOrderAndReadsViolations() throws Exception {
        ParkingSession s = new ParkingSession(base());
        // An empty string, not null, is the error message after a full parse.
        assertEquals("", s.getErrorMessage());
        assertEquals(42, s.getUserId());
        assertEquals(7, s.getProvinceId());
        // A null estimated_time_remaining yields 0 rather than an error.
        assertEquals(0, s.getEstimatedTimeRemaining());
        assertEquals("b", s.getPermitValidTo());
        assertTrue(s.getHandicap());
        assertEquals(1, s.getViolations().size());
        assertEquals("open", s.getViolations().get(0).getState());
        // FeePayment dropped; this path keeps "virt" payments; past payments keep their order
        assertEquals(java.util.Arrays.asList(1, 3, 4), paymentIds(s));
    }

    @Test
    public void baseResponseMissingAndNullBranches() throws Exception {
        JSONObject b = base();
        b.put("vehicle_tag", new JSONObject("{user_id:null}"));
        b.put("plate_number", "");
        ParkingSession s = new ParkingSession(b);
        assertEquals("", s.getErrorMessage());
        // A null user_id leaves the user id at its default of -1; with the plate emptied the
        // province id is also expected at 0, although province_id is still 7.
        assertEquals(-1, s.getUserId());
        assertEquals(0, s.getProvinceId());

        // vehicle_tag may also arrive as the text "null" instead of an object, with the same -1
        // result.
        b.put("vehicle_tag", "null");
        assertEquals(-1, new ParkingSession(b).getUserId());

        // a user id holding the text "null" leaves userId at -1 and the rest is still read
        b.put("vehicle_tag", new JSONObject("{user_id:'null'}"));
        s = new ParkingSession(b);
        assertEquals("", s.getErrorMessage());
        assertEquals(-1, s.getUserId());
        assertEquals(3, s.getPayments().size());

        // a purchase-attribute object without permit dates still lets violations and payments be read
        b.put("app_purchase_attributes", new JSONObject("{shortened:true,is_handicap:true}"));
        s = new ParkingSession(b);
        assertEquals("", s.getErrorMessage());
        assertNull(s.getPermitValidTo());
        assertEquals(3, s.getPayments().size());
        assertEquals(1, s.getViolations().size());

        // A fresh fixture without violations fails the parse, yet the plate is already set and no
        // payments are read, so the plate is read before violations and the payments after them.
        b = base();
        b.remove("violations");
        s = new ParkingSession(b);
        assertEquals("Error parsing the response", s.getErrorMessage());
        assertEquals("ABC1", s.getPlateNumber());
        assertTrue(s.getPayments().isEmpty());
    }

    @Test
    public void extendedPayloadSetsStatesAndSettingsAndDropsVirtPayments() throws Exception {
        JSONObject b = base();
        // the two-response path tolerates a partial purchase-attribute object
        b.put("app_purchase_attributes", new JSONObject("{shortened:true}"));
        // The extended payload's session_info supplies every state flag checked below, and its
        // settings and rate_info supply the unlock and payment values.
        ParkingSession s = new ParkingSession(b, extended(sessionInfo()));
        assertEquals("", s.getErrorMessage());
        assertTrue(s.getShortened());
        assertTrue(s.getInViolation());
        assertFalse(s.getInGracePeriod());
        // A vio_grace_time_remaining of 119 reads as 1 with the has-grace flag true; the next test
        // shows 59 reading as 0 with the flag false.
        assertEquals(1, s.getVioGraceTime());
        assertTrue(s.getHasVioGraceTime());
        assertFalse(s.getVoided());
        assertTrue(s.getPinCode());
        assertFalse(s.getTicketIssued());
        // merchant_validated is absent from the fixture and reads as false.
        assertFalse(s.getMerchantValidated());
        assertTrue(s.getMaintenanceFree());
        assertEquals(Double.valueOf(1.5), s.getTrueUpCost());
        assertEquals("S-9", s.getSessionId());
        assertEquals(30, s.getMaxtimeMinutesRemaining());
        assertTrue(s.getReserved());
        assertEquals(3, s.getUnlockMax());
        assertEquals(10, s.getUnlockTime());
        assertTrue(s.getTrueUpEnabled());
        assertTrue(s.getPaymentAllowedNow());
        assertEquals("2020-01-01T11:00:00Z", s.getViolationTimestamp());
        assertEquals("expired", s.getViolationReason());
        // With an extended payload both the FeePayment (id 2) and the "virt" payment (id 3) are
        // dropped, leaving 1 and 4.
        assertEquals(java.util.Arrays.asList(1, 4), paymentIds(s));
    }

    @Test
    public void extendedPayloadOtherStatesAndFailures() throws Exception {
        JSONObject info = sessionInfo();
        info.put("parking_spot_state", "PARKING_STATE_INIT_GRACE_PERIOD");
        info.put("vio_grace_time_remaining", 59);
        info.put("void_timestamp", "2020-01-01T12:00:00Z");
        info.put("merchant_validated", true);
        JSONObject ext = extended(info);
        // The violation_info replaced here is in the second payload entry, the one that counts.
        ext.getJSONArray("payload").getJSONObject(1).put("violation_info", new JSONObject("{violation:null}"));
        ParkingSession s = new ParkingSession(base(), ext);
        assertFalse(s.getInViolation());
        assertTrue(s.getInGracePeriod());
        assertEquals(0, s.getVioGraceTime());
        assertFalse(s.getHasVioGraceTime());
        // A non-null void_timestamp marks the session voided.
        assertTrue(s.getVoided());
        assertTrue(s.getMerchantValidated());
        // A null violation gives a null timestamp but an empty reason string.
        assertNull(s.getViolationTimestamp());
        assertEquals("", s.getViolationReason());

        // no payload: error message set, payments still read
        s = new ParkingSession(base(), new JSONObject());
        // This failure has its own message, distinct from the one used below for a missing
        // session_info key.
        assertEquals("Error parsing the extended data", s.getErrorMessage());
        assertEquals(2, s.getPayments().size());

        // is_reserved is optional; a user id holding the text "null" leaves userId at -1
        info = sessionInfo();
        info.remove("is_reserved");
        JSONObject b = base();
        b.put("vehicle_tag", new JSONObject("{user_id:'null'}"));
        s = new ParkingSession(b, extended(info));
        assertEquals("", s.getErrorMessage());
        assertEquals(-1, s.getUserId());
        assertFalse(s.getReserved());
        assertEquals(3, s.getUnlockMax());
        // Two payments again, because the extended path also drops the "virt" payment.
        assertEquals(2, s.getPayments().size());

        // a missing required key is reported
        info = sessionInfo();
        info.remove("locked");
        // In the two-response path a required session_info key that is missing yields the base
        // response message, not the extended-data one.
        assertEquals("Error parsing the response", new ParkingSession(base(), extended(info)).getErrorMessage());
    }

    @Test
    public void sessionsAndPaymentsSortByTheirOwnTimestamps() throws Exception {
        JSONObject b = base();
        b.put("payments", new JSONArray()
                .put(payment(4, "2020-01-01T10:20:00Z", "NormalPayment", "card"))
                .put(payment(1, "2020-01-01T10:00:00Z", "NormalPayment", "card")));
        ParkingSession later = new ParkingSession(b);
        // Payments given newest first come back as 1, 4, ordered by payment_timestamp.
        assertEquals(java.util.Arrays.asList(1, 4), paymentIds(later));

        JSONObject e = base();
        e.put("id", 6).put("park_timestamp", "2019-12-31T09:00:00Z");
        ParkingSession earlier = new ParkingSession(e);
        ArrayList<ParkingSession> sessions = new ArrayList<>(java.util.Arrays.asList(later, earlier));
        // Collections.sort uses ParkingSession's natural order, so the session with the earlier
        // park_timestamp (id 6) sorts first.
        java.util.Collections.sort(sessions);
        assertEquals(6, sessions.get(0).getId());
        assertEquals(5, sessions.get(1).getId());
    }

    @Test
    public void extendedOnlyResponseTreatsIsReservedAsOptional() throws Exception {
        JSONObject info = sessionInfo();
        info.remove("is_reserved");
        // Boolean.TRUE selects the constructor that reads only the extended payload; a missing
        // is_reserved reads as false.
        ParkingSession s = new ParkingSession(extended(info), Boolean.TRUE);
        assertEquals("", s.getErrorMessage());
        assertFalse(s.getReserved());
        assertEquals(3, s.getUnlockMax());
        assertTrue(s.getUnlockEnabled());
        assertTrue(s.getInViolation());
        // With no base response the plate stays an empty string and the user id stays -1.
        assertEquals("", s.getPlateNumber());
        assertEquals(-1, s.getUserId());

        // An empty payload array is reported as an extended-data error.
        assertEquals("Error parsing the extended data",
                new ParkingSession(new JSONObject("{payload:[]}"), Boolean.TRUE).getErrorMessage());

        // a missing required key is reported
        info.remove("locked");
        // Unlike the two-response path, a missing locked key here is reported with the
        // extended-data message.
        assertEquals("Error parsing the extended data",
                new ParkingSession(extended(info), Boolean.TRUE).getErrorMessage());
    }
}
