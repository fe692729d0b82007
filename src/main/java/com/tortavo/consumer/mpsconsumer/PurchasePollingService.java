/*
 * Runs two independent polling loops in a started Android service and relays their results to the
 * app through local broadcasts. Each start intent picks one loop. A pending purchase has its
 * parking status polled every 5 seconds; otherwise the list of active parking sessions is polled
 * every 30 seconds. Each loop posts a self-rescheduling Runnable on a Handler, which sends a
 * request through ApiCommunicator tagged with a request id, and the ResultHandler callbacks route
 * each reply back by that id. A loop ends on a terminal reply, after 180 pending replies or
 * errors, on an empty session list, or when the service is destroyed.
 */
package com.tortavo.consumer.mpsconsumer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortavo.consumer.services.LoggerService;

import app.communication.ApiCommunicator;
import app.parking.EndpointUrls;
import org.json.JSONException;
import org.json.JSONObject;
import com.android.volley.VolleyError;

/**
 * Implements ApiCommunicator.ResultHandler so the same instance receives replies for both loops;
 * request id 64 marks purchase status and 61 marks active sessions.
 */
public class PurchasePollingService extends Service implements ApiCommunicator.ResultHandler {

    private String logTag = "PurchasePollingService";
    /**
     * Both Handlers are created while the service is constructed on the main thread, so their
     * Runnables and the state they touch run on the main looper.
     */
    private final Handler pendingHandler = new Handler();
    private final Handler activeSessionsHandler = new Handler();
    SharedPreferences preferences;
    ApiCommunicator apiCommunicator;
    String subDomain;
    //Each loop keeps the municipality (and purchase) of the start that began it
    String pendingSubDomain, activeSubDomain;
    int pendingPurchaseId;
    int pendingPollIntervalMs;
    int activeSessionsIntervalMs;
    /**
     * subDomain and purchaseId hold the latest start's extras; the loops read their own copies
     * instead, so a later start of the other kind doesn't redirect a running loop.
     */
    int purchaseId;
    Boolean pendingTransaction;
    Runnable pendingPollTask;
    Runnable activeSessionsTask;
    String userEmail;
    boolean pendingPollStopped = false;
    boolean activeSessionsStopped = false;
    /**
     * Counts pending replies and errors for the purchase-status request; reaching 12 triggers the
     * remove-pending event and reaching 180 ends polling as failed.
     */
    int purchasePollingCount = 0;
    /**
     * Makes the remove-pending event go out once per pending purchase start, even though the count
     * keeps rising past 12.
     */
    Boolean removePendingShown = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Reads the stored email once; it is only used to tag crash log events in handleJson.
        preferences = getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
        purchasePollingCount = 0;
        userEmail = preferences.getString("USER_EMAIL_ID", "");
    }

    @Override
    public void onDestroy() {
        stopPendingPolling(null);
        // Passing null stops both loops without broadcasting anything.
        stopActiveSessionsPolling(null);
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // All three extras are read on every start, so a start intent must carry extras;
        // isPendingTransaction defaults to false when missing, which selects the active-sessions
        // loop.
        subDomain = intent.getExtras().getString("SubDomain");
        purchaseId = intent.getExtras().getInt("PurchaseId");
        pendingTransaction = intent.getExtras().getBoolean("isPendingTransaction");
        //Every start begins counting from zero
        purchasePollingCount = 0;

        if(pendingTransaction) {
            //A new purchase may show its own remove-pending dialog event
            removePendingShown = false;
            pendingSubDomain = subDomain;
            pendingPurchaseId = purchaseId;
            //polling purchase status every 5 seconds
            pendingPollIntervalMs = 5000;
            // Builds a fresh Runnable and then schedules it; the first status request goes out one
            // interval after the start, at 5 seconds, not immediately.
            startPendingPolling();
            resumePendingPolling();
        }else{
            //polling active parking sessions every 30 seconds
            activeSessionsIntervalMs = 30000;
            activeSubDomain = subDomain;
            startActiveSessionsPolling();
            resumeActiveSessionsPolling();
        }
        // If the process is killed, the service isn't recreated until another start, so the loops
        // don't resume on their own.
        return START_NOT_STICKY;
    }

    private void requestPurchaseStatus(){
        Log.d(logTag, "purchasePollingCount = "+purchasePollingCount);
        // A new ApiCommunicator is made per request; 64 is the id that handleJson and handleError
        // use to recognize a purchase-status reply.
        apiCommunicator = new ApiCommunicator(this);
        apiCommunicator.getPurchaseParkingStatus(64, pendingSubDomain, pendingPurchaseId,
                EndpointUrls.getUrl("URL_GET_PURCHASE_PARKING_STATUS"));
    }

    private void requestActiveSessions(){
        apiCommunicator = new ApiCommunicator(this);
        // 61 tags the reply as an active-sessions reply for handleJson; handleError ignores this
        // id, so errors don't stop this loop.
        apiCommunicator.getActiveSessions(61, activeSubDomain, EndpointUrls.getUrl("URL_ACTIVE_SESSIONS"));
    }

    private void startPendingPolling(){
        
        // Cancels the previous loop's queued run before replacing it, otherwise the old Runnable
        // would keep rescheduling itself alongside the new one.
        if (pendingPollTask != null) {
            pendingHandler.removeCallbacks(pendingPollTask);
            pendingPollTask = null;
        }

        pendingPollTask = new Runnable() {
            @Override
            public void run() {
                // The flag is checked before each request so that, after a stop, a run that still
                // fires neither requests nor reschedules.
                if(!pendingPollStopped) {
                    requestPurchaseStatus();
                    // Rescheduling happens right after sending, not after the reply, so requests
                    // stay 5 seconds apart whatever the reply time.
                    pendingHandler.postDelayed(this, pendingPollIntervalMs);
                }
            }
        };
    }

    private void startActiveSessionsPolling(){

        if (activeSessionsTask != null) {
            //The first run waits on pendingHandler, later runs on activeSessionsHandler
            pendingHandler.removeCallbacks(activeSessionsTask);
            activeSessionsHandler.removeCallbacks(activeSessionsTask);
            activeSessionsTask = null;
        }

        activeSessionsTask = new Runnable() {
            @Override
            public void run() {
                if(!activeSessionsStopped) {
                    requestActiveSessions();

                    activeSessionsHandler.postDelayed(this, activeSessionsIntervalMs);
                }
            }
        };
    }

    private void resumePendingPolling(){
        pendingPollStopped = false;

        if (pendingPollTask != null) {
            pendingHandler.removeCallbacks(pendingPollTask);
        }

        // Removing any queued copy first keeps a single chain running; the first run comes one
        // interval later.
        pendingHandler.postDelayed(pendingPollTask, pendingPollIntervalMs);
    }

    private void resumeActiveSessionsPolling(){
        activeSessionsStopped = false;

        //The first run is scheduled on pendingHandler; later runs reschedule on activeSessionsHandler
        if (activeSessionsTask != null) {
            pendingHandler.removeCallbacks(activeSessionsTask);
        }

        pendingHandler.postDelayed(activeSessionsTask, activeSessionsIntervalMs);
    }

    private void stopPendingPolling(JSONObject response){
        pendingPollStopped = true;

        if (pendingPollTask != null) {
            pendingHandler.removeCallbacks(pendingPollTask);
        }

        //Broadcast message to mainactivity
        if(response != null){
            // A null reply stops silently; a non-null one is sent to the UI under PollingResponse.
            broadcastResponse(response, "PollingResponse");
        }
    }

    private void stopActiveSessionsPolling(JSONObject response){
        // The flag matters here because only activeSessionsHandler is cleared below; a first run
        // still waiting on pendingHandler fires but does nothing.
        activeSessionsStopped = true;

        if (activeSessionsTask != null) {
            activeSessionsHandler.removeCallbacks(activeSessionsTask);
        }

        //Broadcast message to mainactivity
        if(response != null){
            broadcastResponse(response, "ActiveSessionsResponse");
        }
    }

    private void broadcastResponse(JSONObject response, String broadCastKeyString){
        // The extra key names the kind of message and its value is the reply as a JSON string, so
        // the receiver tells results apart by which key is present.
        Intent pollingBroadCastIntent = new Intent(getApplicationContext(), MainActivity.class);
        pollingBroadCastIntent.setAction("com.tortavo.consumer.mpsconsumer.NOTIFICATION");
        pollingBroadCastIntent.putExtra(broadCastKeyString, response.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(pollingBroadCastIntent);

    }

    private void broadcastEvent(String broadCastKeyString){
        Intent pollingBroadCastIntent = new Intent(getApplicationContext(), MainActivity.class);
        pollingBroadCastIntent.setAction("com.tortavo.consumer.mpsconsumer.NOTIFICATION");
        // Events carry no data; an empty value is sent and only the key matters.
        pollingBroadCastIntent.putExtra(broadCastKeyString, "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(pollingBroadCastIntent);

    }

    @Override
    public void handleError(VolleyError apiError, int requestId) {
        if (requestId == 64) {

            // Errors count like pending replies, so a purchase whose status keeps failing to load
            // is also given up after 180 tries.
            purchasePollingCount++;
            // Once the event has been shown, counts from 13 on fall through to the 180 check; at 5
            // seconds per request, 12 tries is about one minute and 180 about fifteen minutes.
            if(purchasePollingCount >= 12 && !removePendingShown){
                Log.d(logTag, "purchasePollingCount reached 12");
                Log.d(logTag, "RemovePendingDialog");
                removePendingShown = true;
                broadcastEvent("RemovePendingDialog");
            }else if(purchasePollingCount >= 180){
                //Stop polling and show failure dialog assuming error as parking failed
                JSONObject fakeResponse = new JSONObject();
                try {
                    // The synthetic reply uses id 0 and result failed so the receiver handles it
                    // the same way as a failed purchase_parking object.
                    fakeResponse.put("id", 0);
                    fakeResponse.put("result", "failed");
                    //default match_attempts to 30
                    fakeResponse.put("match_attempts", 30);
                } catch (JSONException je) {
                    Log.e("SentryCommunication", "JSON EXCEPTION IN LOGIN");
                    je.printStackTrace();
                }

                stopPendingPolling(fakeResponse);
            }
        }
    }

    @Override
    public void handleJson(JSONObject json, int requestCode) {
        try {
            // toString(4) pretty-prints with a four-space indent for the debug log only.
            Log.d(logTag, "Response :: "+json.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (requestCode == 64) {

            try {
                // A missing purchase_parking object throws JSONException, which is logged and
                // leaves the loop running.
                JSONObject jsonObject = json.getJSONObject("purchase_parking");
                // A reply without result is ignored: nothing is counted and polling continues.
                if(jsonObject.has("result")) {

                    if (jsonObject.getString("result").equalsIgnoreCase("success")) {
                        //handle success
                        stopPendingPolling(jsonObject);
                    } else if (jsonObject.getString("result").equalsIgnoreCase("failed")) {
                        //handle failure
                        stopPendingPolling(jsonObject);
                    } else if (jsonObject.getString("result").equalsIgnoreCase("pending")) {
                        purchasePollingCount++;
                        if(purchasePollingCount >= 12 && !removePendingShown){
                            Log.d(logTag, "purchasePollingCount reached 12");
                            Log.d(logTag, "RemovePendingDialog");
                            removePendingShown = true;
                            broadcastEvent("RemovePendingDialog");

                        }else if(purchasePollingCount >= 180){
                            //Stop polling and show failure dialog assuming error as parking failed
                            JSONObject fakeResponse = new JSONObject();
                            try {
                                fakeResponse.put("id", 0);
                                fakeResponse.put("result", "failed");
                                //default match_attempts to 30
                                fakeResponse.put("match_attempts", 30);
                            } catch (JSONException je) {
                                Log.e("SentryCommunication", "JSON EXCEPTION IN LOGIN");
                                je.printStackTrace();
                            }

                            stopPendingPolling(fakeResponse);
                        }
                    } else {
                        // Any unrecognized result is treated as terminal and passed on like
                        // success or failure.
                        stopPendingPolling(jsonObject);
                    }
                }
            } catch (JSONException e) {
                LoggerService.logEvent(this, logTag, userEmail+" MOBILECRASH in onSuccessResponse for PURCHASE_STATUS "+e.getMessage());
                e.printStackTrace();
            }
        }

        //Stop polling if there are no more active parkings
        if (requestCode == 61) {

            Log.d(logTag, json.toString());
            try {
                if(json.has("parking_sessions")) {
                    // An empty list ends the loop; a missing key leaves it running.
                    if(json.getJSONArray("parking_sessions").length() == 0){
                        stopActiveSessionsPolling(null);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The broadcast goes out for every reply, including the one that ended the loop, since
            // the stop call above passes null and sends nothing itself.
            broadcastResponse(json, "ActiveSessionsResponse");
        }
    }
}
