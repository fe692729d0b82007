/*
 * Models one parking session built from server JSON, ordered by park time through compareTo. Three
 * parsing constructors share one default block: the first reads the base session response, the
 * second reads the base response and then an extended-data response, and the third reads the
 * extended response alone. Each parses inside a single try block, so the first JSONException stops
 * parsing, keeps the fields set so far and writes errorMessage. Normal payments are filtered and
 * sorted, and each violation becomes an ApprovalStatus. Getters return the stored fields and lists
 * directly.
 */
package app.parking;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.ArrayList;
import java.util.Collections;

public class ParkingSession  implements Comparable<ParkingSession> {

    /**
     * Taken from the base response. The extended-only constructor leaves it 0 unless setId is
     * called.
     */
    int id;
    String parkTimestamp;

    int deviceId;
    int freeTimeRemaining;
    /**
     * Copied from app_purchase_attributes.permit_valid_to; stays null when that key or the
     * attributes object is absent.
     */
    String permitValidTo;
    Boolean shortened;
    String spotId;
    String spotName;
    String plateNumber;
    int provinceId;
    String result;
    String municipalitySubdomain;
    /**
     * 0 when the key is absent or its value's string form is "null"; setEstimatedTimeRemaining can
     * replace it later.
     */
    int estimatedTimeRemaining;

    /**
     * -1 until vehicle_tag supplies a user_id that is present and not "null".
     */
    int userId;

    /**
     * Set from session_info.void_timestamp: true whenever that value's string form is not "null".
     */
    Boolean voided;
    //unwapping extended payload
    Boolean inViolation;
    Boolean inGracePeriod;
    Boolean hasVioGraceTime;
    /**
     * Minutes, obtained by integer division of the seconds in vio_grace_time_remaining.
     */
    int vioGraceTime;
    String violationReason;
    int unlockCount;
    int trueUp;
    Double trueUpCost;
    Boolean hasPaidForMaxTime;
    int unlockMax;
    int unlockTime;

    Boolean trueUpEnabled;
    Boolean unlockEnabled;


    /**
     * Stays "" only when no JSONException occurred and, for the constructors that take an extended
     * response, a payload entry was found.
     */
    String errorMessage;


    /**
     * Holds only payments whose type equals NormalPayment, ignoring case, sorted by Payment's
     * natural ordering.
     */
    private ArrayList<Payment> payments;
    /**
     * One ApprovalStatus per element of the base response's violations array, in array order.
     */
    private ArrayList<ApprovalStatus> violations;


    /**
     * Starts with the base response's session_id. session_info.session_id replaces it whenever the
     * extended payload contains session info.
     */
    String sessionId;


    /**
     * Stays false unless the extended payload has a rate_info object.
     */
    Boolean paymentAllowedNow;
    /**
     * Stays null unless violation_info holds a violation object with a timestamp.
     */
    String violationTimestamp;

    Boolean locked;
    Boolean merchantValidated;
    Boolean pinCode;
    Boolean ticketIssued;

    /**
     * -1 means the extended session info was not read.
     */
    int maxtimeMinutesRemaining;
    Boolean maintenance;
    Boolean maintenanceFree;
    Boolean maintenanceNo;
    Boolean inMaintenance;
    Boolean maintenanceUnenforced;

    Boolean outOfService;




    Boolean reserved;
    Boolean handicap;

    /**
     * Taken from session_info.concierge in the extended payload. conciergeFlag comes separately
     * from app_purchase_attributes.is_concierge, and the two are never reconciled.
     */
    Boolean concierge;
    Boolean conciergeFlag;




    /**
     * No constructor sets a note; it changes only through setNote.
     */
    String note;


    /**
     * Each of the three parsing constructors repeats this default block, so a new field needs its
     * default added in all four places. The Boolean wrappers start at false, so their getters do
     * not return null before parsing.
     */
    public ParkingSession() {
        plateNumber = "";
        payments = new ArrayList<>();
        conciergeFlag = false;
        userId = -1;
        conciergeFlag = false;
        shortened = false;
        handicap = false;
        violations = new ArrayList<>();
        inViolation = false;
        inGracePeriod = false;
        hasVioGraceTime = false;
        trueUp = 0;
        vioGraceTime = 0;
        unlockCount = 0;
        trueUpEnabled = false;
        unlockEnabled = false;
        hasPaidForMaxTime = false;
        voided = false;
        inMaintenance = false ;
        outOfService = false;
        pinCode = false;
        concierge = false;
        merchantValidated = false;
        locked = false;
        ticketIssued = false;
        maxtimeMinutesRemaining = -1;
        maintenanceNo = false;
        maintenanceFree = false;
        maintenanceUnenforced = false;
        maintenance = false;
        paymentAllowedNow = false;
        trueUpCost = 0.0;
        errorMessage = "";
        violationReason = "";
        sessionId = "";
        reserved = false;
        note = null;
    }


    /**
     * Builds a session from the base session response alone. A JSONException thrown while parsing stops the
     * parsing at that point. Fields read before the failure keep their values, the rest keep their
     * defaults, and errorMessage is set so callers can tell the object is partial.
     */
    public ParkingSession(JSONObject response) {

        plateNumber = "";
        payments = new ArrayList<>();
        conciergeFlag = false;
        userId = -1;
        conciergeFlag = false;
        shortened = false;
        handicap = false;
        violations = new ArrayList<>();
        inViolation = false;
        inGracePeriod = false;
        hasVioGraceTime = false;
        trueUp = 0;
        vioGraceTime = 0;
        unlockCount = 0;
        trueUpEnabled = false;
        unlockEnabled = false;
        hasPaidForMaxTime = false;
        voided = false;
        inMaintenance = false ;
        outOfService = false;
        pinCode = false;
        concierge = false;
        merchantValidated = false;
        locked = false;
        ticketIssued = false;
        maxtimeMinutesRemaining = -1;
        maintenanceNo = false;
        maintenanceFree = false;
        maintenanceUnenforced = false;
        maintenance = false;
        paymentAllowedNow = false;
        trueUpCost = 0.0;
        errorMessage = "";
        violationReason = "";
        sessionId = "";
        reserved = false;
        note = null;

        try {
            // id, park_timestamp and exit_timestamp are read without a presence check. If any of
            // them is absent, the JSONException is thrown here and nothing after this line is parsed.
            id = response.getInt( "id");
            parkTimestamp= response.getString( "park_timestamp");
            String exitTimestamp = response.getString( "exit_timestamp");

            // Optional keys are checked with has(), so a missing one leaves its default and does
            // not end the parse.
            if (response.has( "device_id")) {
                deviceId = response.getInt("device_id");
            }

            if (response.has( "session_id")) {
                sessionId = response.getString( "session_id");
            }

            if (response.has( "spot_id")) {
                spotId = response.getString( "spot_id");
            }

            if (response.has( "spot_name")) {
                spotName = response.getString( "spot_name");
            }

            if (response.has( "plate_number")) {
                plateNumber = response.getString( "plate_number");
            }

            // province_id is read only when the plate number is not empty. With plate ""
            // provinceId stays 0 even if the key is present.
            if (!plateNumber.equalsIgnoreCase("")) {
                if (response.has( "province_id")) {
                    provinceId = response.getInt( "province_id");
                }
            }


            if (response.has( "result")) {
                result = response.getString( "result");
            }

            if (response.has( "municipality_subdomain")) {
                municipalitySubdomain = response.getString( "municipality_subdomain");
            }

            if (response.has( "estimated_time_remaining")) {
                // A value whose string form is "null" gives 0 instead of reaching getInt.
                if (!response.getString( "estimated_time_remaining").equalsIgnoreCase("null")) {
                    estimatedTimeRemaining = response.getInt( "estimated_time_remaining");
                }
                else {
                    estimatedTimeRemaining = 0;
                }
            }

            if (response.has( "free_time_remaining") ) {
                freeTimeRemaining = response.getInt( "free_time_remaining");
            }

            // vehicle_tag is required. If it is absent, the exception ends parsing before purchase
            // attributes, violations and payments.
            if (!response.getString( "vehicle_tag").equalsIgnoreCase("null")) {
                JSONObject vehicleTag = response.getJSONObject( "vehicle_tag");
                // opt returns null for an absent user_id, so both a missing and a "null" user_id
                // keep userId at -1.
                if (vehicleTag.opt( "user_id") == null || vehicleTag.optString( "user_id").equalsIgnoreCase("null")) {

                }
                else {
                    userId = vehicleTag.getInt( "user_id");
                }
            }

            //unwrap permit data


            if (response.has( "app_purchase_attributes")) {
                JSONObject purchaseAttributes = response.getJSONObject( "app_purchase_attributes");


                // As in the two-response constructor, the permit dates are optional.
                if (purchaseAttributes.has( "permit_valid_from") ) {
                    String from = purchaseAttributes.getString( "permit_valid_from");
                }

                if (purchaseAttributes.has( "permit_valid_to") ) {
                    String to = purchaseAttributes.getString( "permit_valid_to");
                    permitValidTo = to;
                }

                if (purchaseAttributes.has( "rate_block_id") && !purchaseAttributes.optString( "rate_block_id ").equalsIgnoreCase("null")) {
                    purchaseAttributes.optInt("rate_block_id");
                }

                // Once app_purchase_attributes is present, shortened and is_handicap are required
                // here. A missing one throws and ends the parse, whereas the two-response
                // constructor checks has() for each.
                shortened = purchaseAttributes.getBoolean( "shortened");
                handicap = purchaseAttributes.getBoolean( "is_handicap");
                if (purchaseAttributes.has( "is_concierge") ) {
                    conciergeFlag = purchaseAttributes.getBoolean( "is_concierge");
                }
            }


            // violations is required. Without it the parse stops, and payments stays empty because
            // they are read afterwards.
            JSONArray violations = response.getJSONArray( "violations");
            if (violations.length() > 0) {
                for (int n = 0; n < violations.length(); n++) {
                    JSONObject singleViolation = violations.getJSONObject(n);
                    this.violations.add(new ApprovalStatus(singleViolation));
                }
            }



            if (response.has("payments")) {
                JSONArray paymnets = response.getJSONArray("payments");
                for (int n = 0; n < paymnets.length(); n++) {
                    JSONObject singlePayment = paymnets.getJSONObject(n);
                    Payment payment = new Payment(singlePayment);

                    //pro nas je relevantni jen NormalPayment

                    if (payment.getType().equalsIgnoreCase("NormalPayment")) {
                        // Payments of any other type are dropped, so an empty list can also mean
                        // the response held only non-normal payments.
                        payments.add( payment);
                    }
                }
            }



            // Sorting runs only when at least one payment was kept. Callers of getPayments then
            // see the list in Payment's natural order.
            if (payments.size() != 0) {
                Collections.sort(payments);
                Payment firstPayment = payments.get(0);
                String paymentTimestamp = firstPayment.getPaymentTimestamp();
                int freeTimePurchased;


                for (Payment processedPayment: payments) {
                    freeTimePurchased = processedPayment.getFreeTimePurchased();
                }
            }

        } catch (JSONException e) {
            // Written only on a JSONException. Fields set before the failing key keep their
            // values.
            errorMessage = "Error parsing the response";
            e.printStackTrace();
        }

    }

    /**
     * Builds a session from the base response plus the extended-data response. Base fields are
     * parsed the same way as in the single-response constructor. State flags, settings, rate and
     * violation details come from the extended payload. errorMessage is set on a JSONException and
     * when no payload is present, so callers can tell the object is partial.
     */
    public ParkingSession(JSONObject baseResponse, JSONObject extendedDataResponse) {

        plateNumber = "";
        payments = new ArrayList<>();
        conciergeFlag = false;
        userId = -1;
        conciergeFlag = false;
        shortened = false;
        handicap = false;
        violations = new ArrayList<>();
        inViolation = false;
        inGracePeriod = false;
        hasVioGraceTime = false;
        trueUp = 0;
        vioGraceTime = 0;
        unlockCount = 0;
        trueUpEnabled = false;
        unlockEnabled = false;
        hasPaidForMaxTime = false;
        voided = false;
        inMaintenance = false ;
        outOfService = false;
        pinCode = false;
        concierge = false;
        merchantValidated = false;
        locked = false;
        ticketIssued = false;
        maxtimeMinutesRemaining = -1;
        maintenanceNo = false;
        maintenanceFree = false;
        maintenanceUnenforced = false;
        maintenance = false;
        paymentAllowedNow = false;
        trueUpCost = 0.0;
        errorMessage = "";
        violationReason = "";
        sessionId = "";
        reserved = false;
        note = null;
        try {
            // Base fields are read exactly as in the single-response constructor. A missing id,
            // park_timestamp, exit_timestamp, vehicle_tag or violations key therefore stops
            // parsing before the extended payload is reached.
            id = baseResponse.getInt( "id");
            parkTimestamp= baseResponse.getString( "park_timestamp");
            String exitTimestamp = baseResponse.getString( "exit_timestamp");

            if (baseResponse.has( "device_id")) {
                deviceId = baseResponse.getInt("device_id");
            }

            if (baseResponse.has( "session_id")) {
                sessionId = baseResponse.getString( "session_id");
            }

            if (baseResponse.has( "spot_id")) {
                spotId = baseResponse.getString( "spot_id");
            }

            if (baseResponse.has( "spot_name")) {
                spotName = baseResponse.getString( "spot_name");
            }

            if (baseResponse.has( "plate_number")) {
                plateNumber = baseResponse.getString( "plate_number");
            }

            if (!plateNumber.equalsIgnoreCase("")) {
                if (baseResponse.has( "province_id")) {
                    provinceId = baseResponse.getInt( "province_id");
                }
            }


            if (baseResponse.has( "result")) {
                result = baseResponse.getString( "result");
            }

            if (baseResponse.has( "municipality_subdomain")) {
                municipalitySubdomain = baseResponse.getString( "municipality_subdomain");
            }

            if (baseResponse.has( "estimated_time_remaining")) {
                if (!baseResponse.getString( "estimated_time_remaining").equalsIgnoreCase("null")) {
                    estimatedTimeRemaining = baseResponse.getInt( "estimated_time_remaining");
                }
                else {
                    estimatedTimeRemaining = 0;
                }
            }

            if (baseResponse.has( "free_time_remaining") ) {
                freeTimeRemaining = baseResponse.getInt( "free_time_remaining");
            }

            if (!baseResponse.getString( "vehicle_tag").equalsIgnoreCase("null")) {
                JSONObject vehicleTag = baseResponse.getJSONObject( "vehicle_tag");
                if (vehicleTag.opt( "user_id") == null || vehicleTag.optString( "user_id").equalsIgnoreCase("null")) {

                }
                else {
                    userId = vehicleTag.getInt( "user_id");
                }
            }

            //unwrap permit data


            if (baseResponse.has( "app_purchase_attributes")) {
                JSONObject purchaseAttributes = baseResponse.getJSONObject( "app_purchase_attributes");

                    if (purchaseAttributes.has( "permit_valid_from") ) {
                        String from = purchaseAttributes.getString( "permit_valid_from");
                    }

                    if (purchaseAttributes.has( "permit_valid_to") ) {
                        String to = purchaseAttributes.getString( "permit_valid_to");
                        permitValidTo = to;
                    }

                    // Unlike the single-response constructor, every purchase attribute here is
                    // optional.
                    if (purchaseAttributes.has( "rate_block_id") ) {
                        int rateBlockId = purchaseAttributes.getInt( "rate_block_id");
                    }

                    if (purchaseAttributes.has( "shortened") ) {
                        shortened = purchaseAttributes.getBoolean( "shortened");
                    }

                    if (purchaseAttributes.has( "is_handicap") ) {
                        handicap = purchaseAttributes.getBoolean( "is_handicap");
                    }

                    if (purchaseAttributes.has( "is_concierge") ) {
                        conciergeFlag = purchaseAttributes.getBoolean( "is_concierge");
                    }

            }


            // violations is required even here. A missing array skips the payload and payments
            // entirely.
            JSONArray violations = baseResponse.getJSONArray( "violations");
            if (violations.length() > 0) {
                for (int n = 0; n < violations.length(); n++) {
                    JSONObject singleViolation = violations.getJSONObject(n);
                    this.violations.add(new ApprovalStatus(singleViolation));
                }
            }

            // the last payload entry is used
            JSONObject payload = null;
            // An absent payload key or an empty payload array leaves payload null. That only sets
            // errorMessage, and payment parsing below still runs.
            if (extendedDataResponse.has("payload")) {
                JSONArray payloadArray = extendedDataResponse.getJSONArray("payload");
                for (int n = 0; n < payloadArray.length(); n++) {
                    payload = payloadArray.getJSONObject(n);
                }
            }

            if (payload == null) {
                errorMessage = "Error parsing the extended data";

            }
            else {
                JSONObject sessionInfo = null;
                if (payload.has("session_info")) {
                    sessionInfo = payload.getJSONObject("session_info");
                }

                // session_info is optional. Once it is present, every key read from it is required
                // except merchant_validated, is_reserved and plate_reservations, and the first
                // missing one skips settings, rate_info, violation_info and payments.
                if (sessionInfo != null) {
                    String parkingSpotState = sessionInfo.getString("parking_spot_state");
                    // Both flags come from the same state string, so at most one of them can be
                    // true, and any other state clears both.
                    if (parkingSpotState.equalsIgnoreCase("PARKING_STATE_VIOLATION")) {
                        inViolation = true;
                    }
                    else {
                        inViolation = false;
                    }

                    if (parkingSpotState.equalsIgnoreCase("PARKING_STATE_INIT_GRACE_PERIOD")) {
                        inGracePeriod = true;
                    }
                    else {
                        inGracePeriod = false;
                    }

                    // seconds to minutes
                    vioGraceTime = sessionInfo.getInt( "vio_grace_time_remaining");
                    // Example: 150 seconds gives 150 / 60 = 2 minutes and hasVioGraceTime true,
                    // while 59 seconds gives 0 and hasVioGraceTime false.
                    vioGraceTime = vioGraceTime / 60;
                    if (vioGraceTime > 0) {
                        hasVioGraceTime = true;
                    }
                    else {
                        hasVioGraceTime = false;

                    }

                    unlockCount = sessionInfo.getInt( "unlock_count");
                    trueUp = sessionInfo.getInt( "true_up");
                    trueUpCost = sessionInfo.getDouble("true_up_cost");

                    hasPaidForMaxTime = sessionInfo.getBoolean( "has_paid_for_max_time");

                    // voided, pinCode and ticketIssued below are presence flags. Each is false
                    // only when its source value's string form is "null".
                    String voidTimestamp = sessionInfo.getString("void_timestamp");
                    if (voidTimestamp.equalsIgnoreCase("null")) {
                        voided = false;
                    }
                    else {
                        voided = true;
                    }

                    outOfService = sessionInfo.getBoolean( "out_of_service");
                    inMaintenance = sessionInfo.getBoolean( "in_maintenance");
                    maintenanceNo = sessionInfo.getBoolean( "maintenance_no");
                    maintenanceFree = sessionInfo.getBoolean( "maintenance_free");
                    maintenanceUnenforced = sessionInfo.getBoolean( "maintenance_unenforced");
                    maintenance = sessionInfo.getBoolean( "maintenance");

                    Boolean softViolation = sessionInfo.getBoolean( "soft_violation");

                    String pincode = sessionInfo.getString( "pin_code");
                    if (pincode.equalsIgnoreCase("null")) {
                        pinCode = false;
                    }
                    else {
                        pinCode = true;
                    }

                    concierge = sessionInfo.getBoolean( "concierge");
                    // merchant_validated is the only optional flag in this block and defaults to
                    // false when absent.
                    if (sessionInfo.has( "merchant_validated")) {
                        merchantValidated = sessionInfo.getBoolean( "merchant_validated");
                    }
                    else {
                        merchantValidated = false;
                    }
                    locked = sessionInfo.getBoolean( "locked");

                    String tikcetIssued = sessionInfo.getString( "ticket_issued");
                    if (tikcetIssued.equalsIgnoreCase("null")) {
                        ticketIssued = false;
                    }
                    else {
                        ticketIssued = true;
                    }
                    maxtimeMinutesRemaining = sessionInfo.getInt( "maxtime_minutes_remaining");
                    // Overwrites the session_id taken from the base response earlier in this
                    // constructor.
                    sessionId = sessionInfo.getString("session_id");
                    // is_reserved is optional, as in the extended-only constructor.
                    if (sessionInfo.has("is_reserved") ) {
                        reserved = sessionInfo.getBoolean("is_reserved");
                    }

                    if (sessionInfo.has("plate_reservations")) {
                        JSONArray reservations = sessionInfo.getJSONArray("plate_reservations");
                        for (int n = 0; n < reservations.length(); n++) {
                            String plateNumber = reservations.getString(n);
                            if (this.plateNumber.equalsIgnoreCase(plateNumber)) {
                                if (reserved) {

                                }
                            }
                        }
                    }
                }

                JSONObject setttings = null;
                if (payload.has("settings")) {
                   setttings = payload.getJSONObject("settings");
                }
                // settings is optional, but once it is present all five keys are required. Without
                // it, unlockMax and unlockTime stay 0 and both enabled flags stay false.
                if (setttings != null) {
                    int timeBeforeConversionIntoVio = setttings.getInt( "PARKING_VIOLATION_GRACE_PERIOD");
                    unlockMax = setttings.getInt( "PARKING_UNLOCK_MAX");
                    trueUpEnabled = setttings.getBoolean( "PARKING_TRUEUP_ENABLED");
                    unlockTime = setttings.getInt( "PARKING_UNLOCK_TIME");
                    unlockEnabled = setttings.getBoolean( "PARKING_UNLOCK_ENABLED");

                }


                //rate_info - object with payment allowed info
                //payment_allowed_now -  Flag určující zda je v dané chvíli placení online povoleno.

                JSONObject rateInfo =null;
                if (payload.has("rate_info")) {
                    rateInfo =  payload.getJSONObject("rate_info");
                }

                // When rate_info is absent, paymentAllowedNow keeps its default of false.
                if (rateInfo != null) {
                    paymentAllowedNow = rateInfo.getBoolean( "payment_allowed_now");
                }

                //violation_info- nested object with timestamp
                JSONObject violationInfo = null;
                if (payload.has("violation_info")) {
                    violationInfo = payload.getJSONObject("violation_info");
                }

                if (violationInfo != null) {
                    // The violation key is required inside violation_info. If its string form is
                    // not "null", it must be an object with a timestamp, which becomes
                    // violationTimestamp. Otherwise violationTimestamp stays null.
                    String violationString = violationInfo.getString("violation");
                    if (!violationString.equalsIgnoreCase("null")) {
                        JSONObject violation = violationInfo.getJSONObject("violation");
                        String timestamp = violation.getString("timestamp");
                        violationTimestamp = timestamp;
                    }
                   // violationReason keeps its default "" when this key is absent.
                   if (violationInfo.has("violation_reason")) {
                       violationReason = violationInfo.getString("violation_reason");
                   }

                }

            }

            // Payments are parsed after the payload. A JSONException thrown anywhere in the payload section
            // therefore leaves payments empty.
            if (baseResponse.has("payments")) {
                JSONArray paymnets = baseResponse.getJSONArray("payments");
                for (int n = 0; n < paymnets.length(); n++) {
                    JSONObject singlePayment = paymnets.getJSONObject(n);
                    Payment payment = new Payment(singlePayment);
                    // Both comparisons ignore case, so a type of NORMALPAYMENT is kept and a
                    // method type of VIRT is excluded.
                    if (payment.getType().equalsIgnoreCase("NormalPayment")) {
                        //virt payments are not listed
                        if (!payment.getMethodType().equalsIgnoreCase("virt")) {
                            payments.add( payment);
                        }
                    }
                }
            }

            if (payments.size() != 0) {
                // Same ordering step as the single-response constructor, applied after the virt
                // filter.
                Collections.sort(payments);
                Payment firstPayment = payments.get(0);
                String paymentTimestamp = firstPayment.getPaymentTimestamp();
                int freeTimePurchased;

                for (Payment processedPayment: payments) {
                    freeTimePurchased = processedPayment.getFreeTimePurchased();
                }
            }

        } catch (JSONException e) {
            // If the payload was missing and a payments key then fails, this message replaces the
            // extended-data message written earlier.
            errorMessage = "Error parsing the response";
            e.printStackTrace();
        }

    }

    /**
     * Builds a session from the extended-data response alone, parsing it the same way as the
     * two-response constructor. Base fields such as id, parkTimestamp, plateNumber, payments and
     * violations keep their defaults. errorMessage reads "Error parsing the extended data" both
     * when no payload entry exists and when a JSONException occurs.
     */
    public ParkingSession(JSONObject reponse, Boolean trueUpResonse) {

        plateNumber = "";
        payments = new ArrayList<>();
        conciergeFlag = false;
        userId = -1;
        shortened = false;
        handicap = false;
        violations = new ArrayList<>();
        inViolation = false;
        inGracePeriod = false;
        hasVioGraceTime = false;
        trueUp = 0;
        vioGraceTime = 0;
        unlockCount = 0;
        trueUpEnabled = false;
        unlockEnabled = false;
        hasPaidForMaxTime = false;
        voided = false;
        inMaintenance = false ;
        outOfService = false;
        pinCode = false;
        concierge = false;
        merchantValidated = false;
        locked = false;
        ticketIssued = false;
        maxtimeMinutesRemaining = -1;
        maintenanceNo = false;
        maintenanceFree = false;
        maintenanceUnenforced = false;
        maintenance = false;
        paymentAllowedNow = false;
        trueUpCost = 0.0;
        errorMessage = "";
        violationReason = "";
        sessionId = "";
        reserved = false;
        note = null;
        try {
            // the last payload entry is used
            JSONObject payload = null;
            // As in the two-response constructor, an absent or empty payload array leaves payload
            // null.
            if (reponse.has("payload")) {
                JSONArray payloadArray = reponse.getJSONArray("payload");
                for (int n = 0; n < payloadArray.length(); n++) {
                    payload = payloadArray.getJSONObject(n);
                }
            }

            if (payload == null) {
                errorMessage = "Error parsing the extended data";
            }
            else {
                JSONObject sessionInfo = null;
                if (payload.has("session_info")) {
                    sessionInfo = payload.getJSONObject("session_info");
                }

                // Same required and optional keys as the two-response constructor. The first
                // missing required key skips settings, rate_info and violation_info.
                if (sessionInfo != null) {
                    String parkingSpotState = sessionInfo.getString("parking_spot_state");
                    if (parkingSpotState.equalsIgnoreCase("PARKING_STATE_VIOLATION")) {
                        inViolation = true;
                    }
                    else {
                        inViolation = false;
                    }

                    if (parkingSpotState.equalsIgnoreCase("PARKING_STATE_INIT_GRACE_PERIOD")) {
                        inGracePeriod = true;
                    }
                    else {
                        inGracePeriod = false;
                    }

                    // seconds to minutes
                    vioGraceTime = sessionInfo.getInt( "vio_grace_time_remaining");
                    // Example: 300 seconds becomes 5 minutes, and hasVioGraceTime is true.
                    vioGraceTime = vioGraceTime / 60;
                    if (vioGraceTime > 0) {
                        hasVioGraceTime = true;
                    }
                    else {
                        hasVioGraceTime = false;

                    }

                    unlockCount = sessionInfo.getInt( "unlock_count");
                    trueUp = sessionInfo.getInt( "true_up");
                    trueUpCost = sessionInfo.getDouble("true_up_cost");

                    hasPaidForMaxTime = sessionInfo.getBoolean( "has_paid_for_max_time");

                    String voidTimestamp = sessionInfo.getString("void_timestamp");
                    if (voidTimestamp.equalsIgnoreCase("null")) {
                        voided = false;
                    }
                    else {
                        voided = true;
                    }

                    outOfService = sessionInfo.getBoolean( "out_of_service");
                    inMaintenance = sessionInfo.getBoolean( "in_maintenance");
                    maintenanceNo = sessionInfo.getBoolean( "maintenance_no");
                    maintenanceFree = sessionInfo.getBoolean( "maintenance_free");
                    maintenanceUnenforced = sessionInfo.getBoolean( "maintenance_unenforced");
                    maintenance = sessionInfo.getBoolean( "maintenance");

                    Boolean softViolation = sessionInfo.getBoolean( "soft_violation");

                    String pincode = sessionInfo.getString( "pin_code");
                    if (pincode.equalsIgnoreCase("null")) {
                        pinCode = false;
                    }
                    else {
                        pinCode = true;
                    }

                    concierge = sessionInfo.getBoolean( "concierge");
                    if (sessionInfo.has( "merchant_validated")) {
                        merchantValidated = sessionInfo.getBoolean( "merchant_validated");
                    }
                    else {
                        merchantValidated = false;
                    }
                    locked = sessionInfo.getBoolean( "locked");

                    String tikcetIssued = sessionInfo.getString( "ticket_issued");
                    if (tikcetIssued.equalsIgnoreCase("null")) {
                        ticketIssued = false;
                    }
                    else {
                        ticketIssued = true;
                    }
                    maxtimeMinutesRemaining = sessionInfo.getInt( "maxtime_minutes_remaining");
                    // With no base response, this is the only source of sessionId, so it stays ""
                    // when session_info is absent.
                    sessionId = sessionInfo.getString("session_id");

                    // As in the two-response constructor, is_reserved is optional here.
                    if (sessionInfo.has("is_reserved") ) {
                        reserved = sessionInfo.getBoolean("is_reserved");
                    }

                    if (sessionInfo.has("plate_reservations")) {
                        JSONArray reservations = sessionInfo.getJSONArray("plate_reservations");
                        for (int n = 0; n < reservations.length(); n++) {
                            String plateNumber = reservations.getString(n);
                            if (this.plateNumber.equalsIgnoreCase(plateNumber)) {
                                if (reserved) {

                                }
                            }
                        }
                    }
                }

                JSONObject setttings = null;
                if (payload.has("settings")) {
                    setttings = payload.getJSONObject("settings");
                }
                // All five settings keys are required once settings is present. A missing one
                // leaves the rest of the payload unread.
                if (setttings != null) {
                    int timeBeforeConversionIntoVio = setttings.getInt( "PARKING_VIOLATION_GRACE_PERIOD");
                    unlockMax = setttings.getInt( "PARKING_UNLOCK_MAX");
                    trueUpEnabled = setttings.getBoolean( "PARKING_TRUEUP_ENABLED");
                    unlockTime = setttings.getInt( "PARKING_UNLOCK_TIME");
                    unlockEnabled = setttings.getBoolean( "PARKING_UNLOCK_ENABLED");

                }


                //rate_info - object with payment allowed info
                //payment_allowed_now -  Flag određující zda je v dané chvíli placení online povoleno.

                JSONObject rateInfo =null;
                if (payload.has("rate_info")) {
                    rateInfo =  payload.getJSONObject("rate_info");
                }

                if (rateInfo != null) {
                    paymentAllowedNow = rateInfo.getBoolean( "payment_allowed_now");
                }

                //violation_info- nested object with timestamp
                JSONObject violationInfo = null;
                if (payload.has("violation_info")) {
                    violationInfo = payload.getJSONObject("violation_info");
                }

                // Same rule as the two-response constructor: the violation key must exist, and
                // only a value whose string form is not "null" is read as an object with a
                // timestamp.
                if (violationInfo != null) {
                    String violationString = violationInfo.getString("violation");
                    if (!violationString.equalsIgnoreCase("null")) {
                        JSONObject violation = violationInfo.getJSONObject("violation");
                        String timestamp = violation.getString("timestamp");
                        violationTimestamp = timestamp;
                    }
                    if (violationInfo.has("violation_reason")) {
                        violationReason = violationInfo.getString("violation_reason");
                    }

                }

            }

        } catch (JSONException e) {
            // Uses the same message as a missing payload, so callers cannot tell the two cases
            // apart from errorMessage alone.
            errorMessage = "Error parsing the extended data";
            e.printStackTrace();
        }

    }




    /**
     * -1 means the extended session info was never read.
     */
    public int getMaxtimeMinutesRemaining() {
        return maxtimeMinutesRemaining;
    }

    public Boolean getMerchantValidated() {
        return merchantValidated;
    }

    public Boolean getOutOfService() {
        return outOfService;
    }

    public String getParkTimestamp() {
        return parkTimestamp;
    }

    public int getId() {
        return id;
    }

    public Boolean getTrueUpEnabled() {
        return trueUpEnabled;
    }

    public Boolean getUnlockEnabled() {
        return unlockEnabled;
    }

    public int getUnlockMax() {
        return unlockMax;
    }

    public int getUnlockTime() {
        return unlockTime;
    }

    public Boolean getPaymentAllowedNow() {
        return paymentAllowedNow;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this session.
     */
    public ArrayList<Payment> getPayments() {
        return payments;
    }

    public Boolean getShortened() {
        return shortened;
    }

    public String getPermitValidTo() {
        return permitValidTo;
    }

    public Boolean getPinCode() {
        return pinCode;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public int getProvinceId() {
        return provinceId;
    }

    public Boolean getReserved() {
        return reserved;
    }

    public String getResult() {
        return result;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSpotId() {
        return spotId;
    }

    public String getSpotName() {
        return spotName;
    }

    public String getMunicipalitySubdomain() {
        return municipalitySubdomain;
    }

    public Boolean getTicketIssued() {
        return ticketIssued;
    }

    public Double getTrueUpCost() {
        return trueUpCost;
    }

    public int getTrueUp() {
        return trueUp;
    }

    public int getUnlockCount() {
        return unlockCount;
    }

    /**
     * Compares this session's park timestamp with the other session's. The two strings are compared
     * as plain strings, so the order is chronological only if both use the same ISO layout.
     */
    @Override
    public int compareTo(ParkingSession another) {
        String timestamp = parkTimestamp;
        String otherTimestamp = another.getParkTimestamp();
        // Both sessions need a non-null parkTimestamp. A null on either side throws
        // NullPointerException, and the default and extended-only constructors leave it null.
        int result = timestamp.compareTo(otherTimestamp);
        return  result;
    }

    /**
     * -1 when no user id came from the vehicle tag or the session was built without a base
     * response.
     */
    public int getUserId() {
        return userId;
    }

    public Boolean getConcierge() {
        return concierge;
    }

    public Boolean getVoided() {
        return voided;
    }

    public int getDeviceId() {
        return deviceId;
    }

    /**
     * Minutes, truncated from seconds, so values under 60 seconds read as 0.
     */
    public int getVioGraceTime() {
        return vioGraceTime;
    }

    public String getViolationReason() {
        return violationReason;
    }

    public String getViolationTimestamp() {
        return violationTimestamp;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<ApprovalStatus> getViolations() {
        return violations;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setEstimatedTimeRemaining(int estimatedTimeRemaining) {
        this.estimatedTimeRemaining = estimatedTimeRemaining;
    }

    public int getEstimatedTimeRemaining() {
        return estimatedTimeRemaining;
    }

    public void setPlateNumber(String plateNumber) {

    }

    public int getFreeTimeRemaining() {
        return freeTimeRemaining;
    }

    public void setPinCode(Boolean pinCode) {

    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * The only way to give a session from the default or extended-only constructor a non-zero id.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Replaces the list reference outright. The parsed and sorted list is dropped, and the
     * caller's list is used as given.
     */
    public void setPayments(ArrayList<Payment> payments) {
        this.payments = payments;
    }

    public Boolean getHandicap() {
        return handicap;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Boolean getMaintenanceUnenforced() {
        return maintenanceUnenforced;
    }

    public Boolean getInGracePeriod() {
        return inGracePeriod;
    }

    public Boolean getInMaintenance() {
        return inMaintenance;
    }

    public Boolean getMaintenanceFree() {
        return maintenanceFree;
    }

    public Boolean getMaintenanceNo() {
        return maintenanceNo;
    }

    public Boolean getInViolation() {
        return inViolation;
    }

    public Boolean getHasVioGraceTime() {
        return hasVioGraceTime;
    }

    public String getNote() {
        return note;
    }

    public Boolean getLocked() {
        return locked;
    }

    public Boolean getConciergeFlag() {
        return conciergeFlag;
    }

    public Boolean getMaintenance() {
        return maintenance;
    }

    public Boolean getHasPaidForMaxTime() {
        return hasPaidForMaxTime;
    }
}
