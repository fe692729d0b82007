/*
 * Builds the app's HTTP requests and routes every reply back to the Context that created this
 * object. Each public request method stores the caller's id in requestId, usually fills a URL
 * template with String.format, often logs the URL with the token masked, and hands the request to
 * a new ApiClient with this object as both success and error listener. Volley then calls
 * onResponse or onErrorResponse, which forward the JSON or the error to the ResultHandler with
 * whatever id requestId holds at that moment. The constructor must run before any request: it
 * casts the Context to ResultHandler, opens the preferences and selects the endpoint environment.
 */
package app.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.tortavo.consumer.mpsconsumer.R;
import com.tortavo.consumer.services.ApiClient;
import com.tortavo.consumer.services.LoggerService;

import app.parking.ConciergeVehicle;
import app.parking.EndpointUrls;
import app.parking.MeterSpot;
import app.parking.ParkingDetails;
import app.parking.ParkingSession;
import org.json.JSONException;
import org.json.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Implements both Volley listener interfaces itself, so one instance is the callback for every
 * request it issues.
 */
public class ApiCommunicator implements Response.Listener<JSONObject>, Response.ErrorListener {
    Context context;
    SharedPreferences prefs;
    /**
     * Holds the same object as context after the cast in the constructor; every reply is delivered
     * here.
     */
    ResultHandler callback;

    /**
     * This is the id of the most recent request, not of the response being delivered. It is read
     * back in onResponse and onErrorResponse.
     */
    int requestId;
    /**
     * Log tag used by most of the log calls below, including the LoggerService events.
     */
    String tag = "SentryCommunication";

    /**
     * Callback contract for the owning Context; id lets one handler tell apart the replies to the
     * different request methods.
     */
    public interface ResultHandler {
        public void handleJson (JSONObject response, int id);
        public void handleError (VolleyError error, int id);
    }

    public ApiCommunicator (Context context) {
        this.context = context;
        // A Context that does not implement ResultHandler makes this cast throw
        // ClassCastException, so only such Contexts can build an ApiCommunicator.
        callback = (ResultHandler)context;

        // These private preferences supply USER_ID to updateUserFields and AUTH_TOKEN to
        // sendAuthorizedDelete.
        prefs = context.getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES", Context.MODE_PRIVATE);

        String environment = context.getString(R.string.ENVIRONMENT);
        // The environment comes from a string resource and must be chosen before
        // EndpointUrls.getUrl is used in ackPushNotification, getNearByDevices and login.
        EndpointUrls.selectEnvironment(environment);
    }

    private String maskToken (String text, String token) {
        if (text == null || token == null || token.isEmpty()) {
            return text;
        }
        return text.replace(token, "****");
    }

    /**
     * The first format specifier in url receives the token; dataPack is POSTed unchanged as the
     * body, and only the masked URL is logged.
     */
    public void requestBraintreeCheckout (int requestId, JSONObject dataPack, String token, String url) {
        this.requestId = requestId;

        String tokenUrl = String.format(url, token);

        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "braintreeCheckoutUrl : " + maskToken(tokenUrl, token));
        client.postJson(tokenUrl, dataPack, this, this);
    }

    /**
     * Same template handling as the checkout request, but sent as a GET with no body.
     */
    public void getBraintreeToken (int requestId, String token, String url) {
        this.requestId = requestId;

        String tokenUrl = String.format(url, token);

        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "braintreeTokenUrl :  " + maskToken(tokenUrl, token));
        client.getJson(tokenUrl, this, this);
    }

    /**
     * Generic single-token GET with no logging; the caller picks the endpoint and tells replies
     * apart by id.
     */
    public void fetchData (int id, String token, String url) {
        this.requestId = id;

        String customUrl = String.format(url, token);

        new ApiClient(context).getJson(customUrl, this, this);
    }

    /**
     * The template takes three arguments in this order: token, zoneId, groupId.
     */
    public void getMeterGroupsRateBlocks (int requestId, String token, int zoneId, int groupId, String url) {
        this.requestId = requestId;
        url = String.format(url, token, zoneId, groupId);
        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "getMeterGroupsRateBlocksRequest :  " + maskToken(url, token));
        Log.d("SentryCommunication", "meter rate blocks request " + maskToken(url, token));
        client.getJson(url, this, this);
    }

    /**
     * Sends subscriptions as a PATCH body; the body and the masked URL both go to LoggerService.
     */
    public void updateMessageSubscriptions (int id, String token, String url, JSONObject subscriptions) {
        this.requestId = id;
        url = String.format(url, token);
        ApiClient client = new ApiClient(context);
        LoggerService.logJsonEvent(context, tag, subscriptions, "updateMessageSubscriptions :  " + maskToken(url, token));
        client.patchJson(url, subscriptions, this, this);
    }

    /**
     * Builds the body from the arguments, sending parkerId under "parker_email"; vehicle must be
     * non-null because its getters are called.
     */
    public void postMerchantParkingPurchase (int id, String token, String parkerId, int spotId, ConciergeVehicle vehicle, int paymentAmount, String url) {
        JSONObject json = new JSONObject();

        try {
            json.put("parker_email", parkerId);
            json.put("spot_id",spotId);
            json.put("amount", paymentAmount);
            json.put("plate_number", vehicle.getPlateNumber());
            json.put("state_prov_id", vehicle.getStateProvId());

            // toString(4) pretty-prints with four-space indents and can throw JSONException, which
            // is why it sits inside the try.
            Log.d(tag, " json " + json.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient client = new ApiClient(context);
        // The token is substituted only after the body is built; requestId is set just before
        // logging and sending.
        url = String.format(url, token);

        this.requestId = id;
        LoggerService.logJsonEvent(context, tag, json, "postPurchaseMerchantParkingRequest :  " + maskToken(url, token));
        // Sent with the "Payment" tag, the same tag used by postPermitPurchase and
        // postParkingPurchase.
        client.postJsonWithTag(url, json, this, this, "Payment");
    }

    /**
     * The template takes the token and then ackId.
     */
    public void ackPushNotification (int id, String token, String url, int ackId) {
        this.requestId = id;
        Log.e(tag, "1: " + id + " " + url + " " + ackId);
        // When url is null, the environment is reselected and the acknowledgement URL is looked up.
        if (url == null) {
            EndpointUrls.selectEnvironment(context.getString(R.string.ENVIRONMENT));
            url = EndpointUrls.getUrl("URL_ACK_PUSH_NOTIFICATION");
        }
        Log.e(tag, "2: " + id + " " + url + " " + ackId);
        // If url was null, this formats the looked-up acknowledgement template with the same two
        // arguments.
        url = String.format(url, token, ackId);
        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "ackPushNotification :  " + maskToken(url, token));
        client.getJson(url, this, this);
    }

    /**
     * No token is involved; the template is filled from the spot's subdomain, meter id and legacy
     * spot id, in that order, so the URL is logged unmasked.
     */
    public void getMeterRateBlocks (int id, MeterSpot parkingSpot, String url) {
        this.requestId = id;
        url = String.format(url, parkingSpot.getSubDomain(), parkingSpot.getMeterId(), parkingSpot.getLegacySpotId());
        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "getAvailableParkingSessionsForTheSpot :  " + url);
        Log.d("SentryCommunication", "meter rate blocks request " + url);
        client.getJson(url, this, this);
    }

    /**
     * The template takes token, plate number and state or province id, the same order
     * deleteLicensePlate uses.
     */
    public void getVehicleTagsExistingSession (int id, String token, ConciergeVehicle vehicle, String url) {
        this.requestId = id;
        url = String.format(url, token, vehicle.getPlateNumber(), vehicle.getStateProvId());
        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "getVehicleTagsExistingSession : " + " " + maskToken(url, token));
        Log.d("SentryCommunication", "getVehicleTagsExistingSession : "+ maskToken(url, token) );
        client.getJson(url, this, this);
    }

    /**
     * The third argument is the boolean true; a %s or %b specifier renders it as the text "true".
     */
    public void searchMatchingSpot (int id, String token, String spotNumber, String url) {
        this.requestId = id;
        url = String.format(url, token, spotNumber, true);
        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "getMatchingSpotFromSL :  " + maskToken(url, token));
        Log.d("SentryCommunication", "search request " + maskToken(url, token));
        client.getJson(url, this, this);
    }

    /**
     * Single-token GET; the masked URL is logged.
     */
    public void getStateProvince (int id, String token, String url) {
        this.requestId = id;
        url = String.format(url, token);
        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "getStateProvince :  " + maskToken(url, token));
        client.getJson(url, this, this);
    }

    /**
     * The plate and state are read from vehicle, so vehicle must be non-null.
     */
    public void deleteLicensePlate(int id, String token, ConciergeVehicle vehicle, String url) {
        ApiClient client = new ApiClient(context);
        url = String.format(url, token, vehicle.getPlateNumber(), vehicle.getStateProvId());
        this.requestId = id;
        LoggerService.logEvent(context, tag, "deleteLicensePlate :  " + maskToken(url, token));
        // The request goes out as a DELETE on the plates resource.
        client.deleteJson(url, this, this);
    }

    /**
     * Single-token GET returning the user's plates.
     */
    public void getLicensePlates(int id, String token, String url) {
        this.requestId = id;
        url = String.format(url, token);
        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "getLicensePlates :  " + maskToken(url, token));
        client.getJson(url, this, this);
    }

    /**
     * The state id goes under the key "territory", whereas the purchase bodies use "state_prov_id"
     * for the same kind of value.
     */
    public void postAddLicensePlate(int id, String token, String plate, int stateId, String url) {
        JSONObject json = new JSONObject();
        try {
            json.put("plate_number", plate);
            json.put("territory", stateId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient client = new ApiClient(context);
        url = String.format(url, token);
        this.requestId = id;
        LoggerService.logJsonEvent(context, tag, json, "postAddLicencePlate :  " + maskToken(url, token));
        client.postJson(url, json, this, this);
    }

    /**
     * The caller supplies the whole body, which is sent as a PUT.
     */
    public void resetLicensePlate(int id, String token, JSONObject json, String url) {
        ApiClient client = new ApiClient(context);
        url = String.format(url, token);
        this.requestId = id;
        LoggerService.logJsonEvent(context, tag, json, "resetLP :  " + maskToken(url, token));
        client.putJson(url, json, this, this);
    }

    /**
     * The template takes the token and then deviceId.
     */
    public void getDeviceInfo (int id, String token, int deviceId, String url) {
        this.requestId = id;
        url = String.format(url, token, deviceId);
        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "getDeviceInfo :  " + maskToken(url, token));
        Log.d("SentryCommunication", " Device info url " + maskToken(url, token));
        client.getJson(url, this, this);
    }

    /**
     * No token is involved; the arguments come from parkingSession in the order municipality
     * subdomain, device id, spot id.
     */
    public void getSpotParkingSessionWithExtendedData (int id, ParkingSession parkingSession, String url) {
        this.requestId = id;
        url = String.format(url, parkingSession.getMunicipalitySubdomain(), parkingSession.getDeviceId(), parkingSession.getSpotId());
        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "getSpotParkingSessionWithExtendedData :  " + url);
        Log.d("SentryCommunication", "meter rate blocks request " + url);
        client.getJson(url, this, this);
    }

    /**
     * Single-token GET; the masked URL goes to both LoggerService and Log.
     */
    public void getConciergeEula (int id, String token, String url) {
        this.requestId = id;
        url = String.format(url, token);
        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "conciergeEulaURL :  " + maskToken(url, token));
        Log.d("SentryCommunication", "concierge eula request " + maskToken(url, token));
        client.getJson(url, this, this);
    }

    /**
     * Single-token GET; only LoggerService records the masked URL.
     */
    public void getVirtualDevices (int id, String token, String url) {
        this.requestId = id;
        url = String.format(url, token);
        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "sendVirtualDevicesRequest :  " + maskToken(url, token));
        client.getJson(url, this, this);
    }

    /**
     * Single-token GET for the kiosk list.
     */
    public void getAllKiosks (int id, String token, String url) {
        this.requestId = id;
        url = String.format(url, token);
        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "all Kiosks request :  " + maskToken(url, token));
        client.getJson(url, this, this);
    }

    /**
     * Single-token GET for the meter groups.
     */
    public void getAllMetersGroups (int id, String token, String url) {
        this.requestId = id;
        url = String.format(url, token);
        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "all metersgroup request :  " + maskToken(url, token));
        client.getJson(url, this, this);
    }

    /**
     * A null url is replaced by the looked-up near-by-devices template, as in ackPushNotification.
     */
    public void getNearByDevices (int id, String token, double latitude, double longitude, String url) {
        this.requestId = id;
        if (url == null) {
            EndpointUrls.selectEnvironment(context.getString(R.string.ENVIRONMENT));
            url = EndpointUrls.getUrl("URL_NEAR_BY_DEVICES");
        }
        // latitude and longitude are passed as doubles, so their text in the URL depends on the
        // specifiers in the template; the fourth argument is the string "true".
        url = String.format(url, token, latitude, longitude, "true");
        ApiClient client = new ApiClient(context);
        // Unlike most requests, this one is written only to Log and not to LoggerService.
        Log.d("SentryCommunication", "Near by devices request " + maskToken(url, token));
        client.getJson(url, this, this);
    }

    /**
     * The template takes the token and then userId.
     */
    public void emailTransactionHistory (int id, String token, int userId, String url) {
        this.requestId = id;
        url = String.format(url, token, userId);
        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "emailTransactionHistory :  " + maskToken(url, token));
        client.getJson(url, this, this);
    }

    /**
     * deviceJson must be valid JSON. If it is not, the JSONException is only printed and an empty
     * body is posted.
     */
    public void postMessage(int id, String deviceJson, String url) {
        // The parsed deviceJson is nested under the key "message".
        JSONObject json = new JSONObject();
        try {
            json.put("message", new JSONObject(deviceJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient client = new ApiClient(context);
        url = String.format(url);
        this.requestId = id;

        // Posted through postBody rather than postJson, with no token and no logging.
        client.postBody(url, json, this, this);
    }

    /**
     * The template takes the token and then userId; the masked URL is logged twice.
     */
    public void getUserInfo (int id, String token, int userId, String url) {
        this.requestId = id;
        url = String.format(url, token, userId);
        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "getUserInfo :  " + maskToken(url, token));
        Log.d(tag, "user info get request : " + maskToken(url, token));
        client.getJson(url, this, this);
    }

    /**
     * Single-token GET; the reply is what updateMessageSubscriptions later sends back as a PATCH.
     */
    public void getMessageSubscriptions (int id, String token, String url) {
        this.requestId = id;
        url = String.format(url, token);
        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "getMessageSubscriptions :  " + maskToken(url, token));
        client.getJson(url, this, this);
    }

    /**
     * Single-token GET for the sessions still running.
     */
    public void getActiveSessions (int id, String token, String url) {
        this.requestId = id;
        url = String.format(url, token);
        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "getActiveSessions :  " + maskToken(url, token));
        Log.d("SentryCommunication", "Active Sessions request " + maskToken(url, token));
        client.getJson(url, this, this);
    }

    /**
     * The template takes four arguments: token, then spot id, plate number and payment number from
     * details.
     */
    public void findPurchasedParkingRecord (int id, String token, ParkingDetails details, String url) {
        this.requestId = id;
        url = String.format(url, token, details.getSpotId(), details.getPlateNumber(), details.getPaymentNumber());
        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "FindPurchasedParkingRecord request :  " + maskToken(url, token));
        Log.d("SentryCommunication", "find purchase parking record request : " + maskToken(url, token));
        client.getJson(url, this, this);
    }

    /**
     * Single-token GET for the user's permits.
     */
    public void getActivePermits (int id, String token, String url) {
        this.requestId = id;
        url = String.format(url, token);
        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "getActivePermits :  " + maskToken(url, token));
        Log.d(tag, "activePermitsUrl : " + maskToken(url, token));
        client.getJson(url, this, this);
    }

    /**
     * The order here is token, meterGroupId, zoneId, which is the reverse of the zone and group
     * order in getMeterGroupsRateBlocks.
     */
    public void getPermitRates (int id, String token, int meterGroupId, int zoneId, String url) {
        this.requestId = id;
        url = String.format(url, token, meterGroupId, zoneId);
        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "getPermitRatesRequest :  " + maskToken(url, token));
        Log.d("SentryCommunication", "permit rate blocks request " + maskToken(url, token));
        client.getJson(url, this, this);
    }

    /**
     * The caller builds the body; only the token is substituted into url.
     */
    public void postPermitPurchase (int id, String token, JSONObject json, String url) {
        ApiClient client = new ApiClient(context);
        url = String.format(url, token);
        this.requestId = id;
        LoggerService.logJsonEvent(context, tag, json, "postPurchasePermitRequest :  " + maskToken(url, token));
        client.postJsonWithTag(url, json, this, this, "Payment");
    }

    /**
     * Each body key is filled from the ParkingDetails getter of the same name. The fields are
     * wrapped under a "payment" object.
     */
    public void postParkingPurchase (int id, String token, ParkingDetails parkingDetails, String url) {
        JSONObject json = new JSONObject();
        // The outer object is what gets logged and sent; the inner json holds the fields and is
        // placed under "payment" below.
        JSONObject jsonObject = new JSONObject();
        try {
            json.put("device_id", parkingDetails.getDeviceId());
            json.put("spot_id", parkingDetails.getSpotId());
            json.put("plate_number", parkingDetails.getPlateNumber());
            json.put("state_prov_id", parkingDetails.getStateProvId());
            json.put("payment_timestamp", parkingDetails.getPaymentTimestamp());
            json.put("rate_block_id", parkingDetails.getRateBlockId());
            json.put("normal_payment", parkingDetails.getNormalPayment());
            json.put("no_fine_payment", parkingDetails.getNoFinePayment());
            json.put("handicap_payment", parkingDetails.getHandicapPayment());
            json.put("fine_payment", parkingDetails.getFinePayment());
            json.put("payment_currency", parkingDetails.getPaymentCurrency());
            json.put("parking_duration", parkingDetails.getParkingDuration());
            json.put("is_handicap_parking", parkingDetails.getHandicapParking());
            json.put("total_payment", parkingDetails.getTotalPayment());
            json.put("payment_number", parkingDetails.getPaymentNumber());
            json.put("purchase_type", parkingDetails.getPurchaseType());
            json.put("parking_session_id", parkingDetails.getParkingSessionId());
            json.put("free_time_first_payment", parkingDetails.getFreeTimeFirstPayment());
            json.put("parker_type", parkingDetails.getParkerType());

            jsonObject.put("payment", json);
            Log.d(tag, " json " + jsonObject.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient client = new ApiClient(context);
        url = String.format(url, token);

        this.requestId = id;
        // The whole wrapped body is logged together with the masked URL.
        LoggerService.logJsonEvent(context, tag, jsonObject, "postPurchaseParkingRequest :  " + maskToken(url, token));
        client.postJsonWithTag(url, jsonObject, this, this, "Payment");
    }

    /**
     * The template takes the token and then paymentId.
     */
    public void getPurchaseParkingStatus(int id, String token, final int paymentId, String url) {
        this.requestId = id;
        url = String.format(url, token, paymentId);
        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "getPurchaseParkingRequest :  " + maskToken(url, token));
        Log.d("SentryCommunication", "purchase parking status request : " + maskToken(url, token));
        client.getJson(url, this, this);
    }

    /**
     * endTime is sent as given under "exit_timestamp" in a PATCH body; the template takes the
     * token and then parkingSessionId.
     */
    public void sendEndSession(int id, String token, int parkingSessionId, String endTime, String url) {
        JSONObject json = new JSONObject();
        try {
            json.put("exit_timestamp", endTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient client = new ApiClient(context);
        url = String.format(url, token, parkingSessionId);
        this.requestId = id;
        LoggerService.logJsonEvent(context, tag, json, "sendEndSessionToServer :  " + maskToken(url, token));
        client.patchJson(url, json, this, this);
    }

    /**
     * The template takes the token and then locationId.
     */
    public void getViolationDetails(int id, String token, int locationId, String url) {
        this.requestId = id;
        url = String.format(url, token, locationId);
        ApiClient client = new ApiClient(context);
        LoggerService.logEvent(context, tag, "get violation details request :  " + maskToken(url, token));
        client.getJson(url, this, this);
    }

    /**
     * The caller's json is POSTed unchanged.
     */
    public void registerForPushNotifications (int id, String token, JSONObject json, String url) {
        this.requestId = id;
        url = String.format(url, token);
        ApiClient client = new ApiClient(context);
        LoggerService.logJsonEvent(context, tag, json, "registerForPushNotifications :  " + maskToken(url, token));
        Log.d("SentryCommunication", "Push notifications registration request " + maskToken(url, token));
        client.postJson(url, json, this, this);
    }

    /**
     * The body has the shape {"user": {"email": email}}; nothing is logged for this request.
     */
    public void postUserEmail (int id, String token, String email, String url) {
        JSONObject json =  new JSONObject();
        JSONObject jsonObject = new JSONObject();
        try {
            json.put("email", email);
            jsonObject.put("user", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient client = new ApiClient(context);
        url = String.format(url, token);
        this.requestId = id;
        client.postJson(url, jsonObject, this, this);
    }

    public void updateUserFields (int id, String token, JSONObject update, String url) {
        // The user id comes from the preferences, not from the caller, and is 0 when USER_ID has
        // never been stored.
        int userId = prefs.getInt("USER_ID", 0 );
        ApiClient client = new ApiClient(context);
        // The template takes the token and then that stored user id.
        url = String.format(url, token, userId);
        this.requestId = id;
        LoggerService.logJsonEvent(context, tag, update, "updateUserFields :  " + maskToken(url, token));
        client.putJson(url, update, this, this);
    }

    /**
     * The token comes from the stored AUTH_TOKEN, so the caller passes only a template whose first
     * specifier receives it.
     */
    public void sendAuthorizedDelete (int id, String url) {
        this.requestId = id;
        ApiClient client = new ApiClient(context);
        // The token defaults to an empty string when AUTH_TOKEN is absent.
        client.deleteJson(String.format(url, prefs.getString("AUTH_TOKEN", "")), this, this);
    }

    /**
     * Forwards the reply unchanged; nothing here parses or checks the JSON.
     */
    @Override
    public void onResponse(JSONObject response) {
        callback.handleJson(response, requestId);
    }

    /**
     * Forwards the Volley error with the same requestId lookup used for successful replies.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        callback.handleError(error, requestId);
    }

    /**
     * Generic single-token POST of data with no logging.
     */
    public void submitJson(int id, String token, JSONObject data, String url) {
        ApiClient client = new ApiClient(context);
        url = String.format(url, token);
        this.requestId = id;
        client.postJson(url, data, this, this);
    }

    /**
     * Builds a body with "user" credentials and a "registration" block. A null url is replaced by
     * the looked-up login URL.
     */
    public void login(String userId, String pwd, String version, int id, String url) {
        // A null url is resolved the same way as in ackPushNotification and getNearByDevices.
        if (url == null) {
            EndpointUrls.selectEnvironment(context.getString(R.string.ENVIRONMENT));
            url = EndpointUrls.getUrl("URL_LOGIN");
        }

        this.requestId = id;
        JSONObject userJson = new JSONObject();
        JSONObject userObjectJson = new JSONObject();
        JSONObject regObjectJson = new JSONObject();

        try {
            // The email is lowercased, so userId must be non-null; the registration "channel"
            // below keeps the original case.
            userObjectJson.put("email", userId.toLowerCase());
            userObjectJson.put("password", pwd);

            userJson.put("user", userObjectJson);

            // ANDROID_ID is read through Settings.Secure and sent as the registration's device_id.
            String uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            regObjectJson.put("channel", userId);
            regObjectJson.put("app_name", "CONSUMER");
            regObjectJson.put("device_os", "Android");
            regObjectJson.put("device_id", uniqueId);
            regObjectJson.put("app_version", version);

            userJson.put("registration", regObjectJson);
        } catch (JSONException e) {
            Log.d(tag, "JSON EXCEPTION IN LOGIN");
            e.printStackTrace();
        }

        // Only the registration part is logged so the password stays out of the log
        Log.d(tag, "LOGIN REQUEST JSON STRING ===== " + regObjectJson.toString());

        ApiClient client = new ApiClient(context);
        // url is used as given with no String.format, so the login URL needs no token; the request
        // carries the "LOGIN" tag.
        client.postJsonWithTag(url, userJson, this, this, "LOGIN");
    }


}
