/*
 * Runs the sign-in screen: it checks the typed credentials, sends a login request, and on success
 * walks a chain of follow-up requests before opening the main screen. Every request is sent
 * through a new ApiCommunicator bound to this activity, and its reply comes back to handleJson or
 * handleError, which dispatch on the numeric request code. A successful login with a home
 * municipality leads to logging keys (95), then kiosks and lots (20), then state provinces (63),
 * whose handler opens MainActivity. Parsed data is written to the local database, which is cleared
 * whenever the screen is created, and account details go to shared preferences that the following
 * screens read. Progress display, the sign-in button state and the feature-label colour timer are
 * shared UI state across these steps.
 */
package com.tortavo.consumer.mpsconsumer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.tortavo.consumer.services.LoggerService;

import app.communication.ApiCommunicator;
import app.communication.AppUtils;
import app.parking.ConciergeVehicle;
import app.parking.DateUtils;
import app.parking.EndpointUrls;
import app.parking.StateProvince;
import app.parking.ParkingFacility;
import app.parking.ParkingLocation;
import app.parking.MeterGroup;
import app.parking.Site;
import app.parking.UserAccount;
import app.storage.ConsumerDbHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the result handler for its own requests, so the integer passed with each call is the
 * code that handleJson and handleError branch on.
 */
public class LoginActivity extends Activity implements ApiCommunicator.ResultHandler{
    RelativeLayout progressLayout;
    Button signInButton;
    Button forgotPasswordButton;
    TextView newFeatureText;
    /**
     * Filled by loadMunicipalities and never cleared here, so a second login result in the same
     * screen appends to what the first one loaded; handleMeterGroups indexes into this list by
     * meterGroupIndex.
     */
    ArrayList<Site> municipalities = new ArrayList<>();
    ArrayList<StateProvince> stateProvinces = new ArrayList<>();
    SharedPreferences preferences;
    ApiCommunicator apiClient;
    /**
     * Read from preferences in onCreate and then cleared there, so only this screen's in-memory
     * copy still says true, which makes openMainActivity send the "Registration" flag.
     */
    Boolean firstTimeLogin = false;
    /**
     * Replaced from the database after login and refilled by loadNearbyMunicipalities, which
     * clears it first.
     */
    ArrayList<Site> nearbyMunicipalities = new ArrayList<>();

    private EditText usernameField, passwordField;

    private Switch rememberMeSwitch;
    /**
     * Set from the user's municipality_id in saveLoginResponse and passed to MainActivity as
     * "MunicipalityId".
     */
    private int municipalityId;
    /**
     * Subdomain of the home municipality; it is used for every follow-up request, and a null here
     * after login makes handleLoginResponse stop with an error dialog.
     */
    private String homeSubdomain;

    /**
     * handleLoginResponse only processes a login reply while this is 0, which is its default
     * value.
     */
    int requestState;

    private String logTag = "LoginActivity";

    /**
     * Singleton database helper obtained in onCreate; every loader in this class writes through
     * it.
     */
    private ConsumerDbHelper dataManager;

    /**
     * The credentials of the current attempt, copied from the fields by signIn before attemptLogin
     * sends them.
     */
    private String username, password = "";
    /**
     * Refreshed from the switch in onCreate and again in saveLoginResponse, so a toggle made after
     * the screen opened is what gets saved.
     */
    private boolean rememberMe = true;

    //handling multiple init calls
    private int pendingRequests = 0;

    /**
     * Concierge settings of the home municipality, filled in saveLoginResponse; when the response
     * carries no match they keep their earlier values before being written to preferences.
     */
    Boolean conciergeEnabled = false, conciergeVerified=false, betaEnabled=false;
    /**
     * Stays 0 unless the settings carry min_amount_before_de_enrolling.
     */
    int minAmountBeforeDeEnrolling=0;
    /**
     * Position in municipalities that the next meter-group reply belongs to; replies are paired
     * with municipalities purely in arrival order.
     */
    private int meterGroupIndex = 0;
    /**
     * Created in startColorTimer and cancelled in onDestroy; it runs on its own background thread.
     */
    private Timer colorTimer;

    /**
     * Load License plates of the concierge user.
     */
    private void loadLicensePlates(JSONObject data) {
        // Collected completely before anything is inserted, so a bad entry part-way through means
        // no plates are saved at all.
        ArrayList<ConciergeVehicle> plates = new ArrayList<>();
        try {
            // A missing key throws JSONException, which is caught below and only printed.
            JSONArray licencePlates = (JSONArray) data.get("license_plates_registered");
            for( int i=0;i<licencePlates.length();i++){
                JSONObject jI = licencePlates.getJSONObject( i );
                plates.add(new ConciergeVehicle( jI ));
            }
            // The database receives the whole list in one call once every entry has parsed.
            dataManager.insertLicencePlates(plates);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Load municipalities into memory and save them on the database.
     */
    private void loadMunicipalities(JSONObject result) {
        try {
            // Parsed entries are appended to the shared field; if one entry fails, the earlier
            // ones stay in memory but the database insert below is skipped.
            JSONArray muniArray = (JSONArray) result.get("municipalities");
            for( int i=0;i<muniArray.length();i++){
                JSONObject jI = muniArray.getJSONObject( i );
                Site municipality = new Site(jI);
                municipalities.add(municipality);
            }
            dataManager.insertMunicipalities(municipalities);
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Loading state provinces.
     */
    private void loadStateProvinces(JSONObject  result) {
        try {
            // A response without state_provinces leaves the list empty, and the insert and the
            // navigation still run.
            if(result.has("state_provinces")) {
                JSONArray stateProvinceArray = result.getJSONArray("state_provinces");
                for (int i=0; i<stateProvinceArray.length();i++){
                    JSONObject jI = stateProvinceArray.getJSONObject(i);
                    StateProvince loc = new StateProvince(jI);
                    stateProvinces.add(loc);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // These two steps sit outside the try, so the chain always reaches the main screen once a
        // state-province reply is handled, even if parsing failed.
        dataManager.insertStates( stateProvinces );
        openMainActivity();
    }

    private void startColorTimer() {
        // The task is first run after 100 ms and then every 100 ms until onDestroy cancels the
        // timer.
        colorTimer = new Timer();
        colorTimer.schedule(new RandomColorTask(), 100, 100);
    }

    private void requestKiosks(){
        // Shows progress and disables sign-in; the reply (code 20) goes to loadParkingLots and
        // then requestStateProvinces.
        showProgress();
        apiClient = new ApiCommunicator(this);
        apiClient.getAllKiosks(20, homeSubdomain, EndpointUrls.getUrl("URL_ALL_KIOSKS"));
    }

    private void requestElkKeys(){
        // No showProgress here because the spinner is still showing from signIn; the reply (code
        // 95) stores the keys and moves on to kiosks.
        apiClient = new ApiCommunicator(this);
        apiClient.fetchData(95, homeSubdomain, EndpointUrls.getUrl("URL_ELK_LOGGING_KEYS"));
    }

    private void requestStateProvinces(){
        // Code 63 marks the last request of the chain; its reply is handled by loadStateProvinces,
        // which opens the main screen.
        showProgress();
        apiClient = new ApiCommunicator(this);
        apiClient.getStateProvince(63, homeSubdomain, EndpointUrls.getUrl("URL_STATE_PROVINCES"));
    }

    private void hideProgress(){
        // Undoes showProgress, so the user can submit again.
        progressLayout.setVisibility(View.GONE);
        signInButton.setEnabled(true);
    }

    private void openMainActivity(){
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        intent.putExtra("MunicipalityId", municipalityId);
        intent.putExtra("Municipality", homeSubdomain);
        // The first-time flag takes priority; otherwise the one-shot GOTO_ACCOUNT_DETAILS
        // preference picks "active" and is reset, and the default is "Login". Example: first login
        // false with GOTO_ACCOUNT_DETAILS true gives "active", and a later login then gives
        // "Login".
        if(firstTimeLogin) {
            intent.putExtra("Flag", "Registration");
        } else if (preferences.getBoolean("GOTO_ACCOUNT_DETAILS",false)) {
            intent.putExtra("Flag", "active");
            // commit writes the reset synchronously, so the flag is already cleared before the
            // next screen starts.
            preferences.edit().putBoolean("GOTO_ACCOUNT_DETAILS",false).commit();
        }
        else
            intent.putExtra("Flag", "Login");

        // Hides progress before leaving, so the button is usable again if the user comes back to
        // this screen.
        hideProgress();
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    private void openPlayStore(){
        String str = "https://play.google.com/store/apps/details?id=YOUR_APP_ID";
        try {
            // The lookup throws when the Play Store package is missing, and the empty catch keeps
            // the web URL; when it succeeds, the market: scheme opens the store app directly.
            this.getPackageManager().getPackageInfo("com.android.vending", 0);
            str = "market://details?id=YOUR_APP_ID";
        }
        catch (Exception e) {}
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(str));
        // NEW_TASK runs the store in its own task, and CLEAR_WHEN_TASK_RESET drops it from this
        // app's task when that task is reset.
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        this.startActivity(intent);
    }

    /**
     * Loads the parking lots from the JSON
     */
    private void loadParkingLots(JSONObject result) {
        ArrayList<ParkingLocation> kiosks = new ArrayList<>();
        ArrayList<ParkingFacility> lots = new ArrayList<>();
        try {
            // Each open lot contributes one ParkingFacility and one ParkingLocation per kiosk
            // inside it.
            JSONArray lotsArray = (JSONArray) result.get("open_parking_lots");
            for( int i=0;i<lotsArray.length();i++){
                JSONObject jI = lotsArray.getJSONObject( i );
                lots.add(new ParkingFacility(jI));
                // Defaults used when a lot has no gated or name field; every kiosk of the lot
                // receives these same two values.
                String isGated = "false";
                String lotName = "";
                if (jI.has("gated")) {
                    isGated = jI.getString("gated");
                    if (isGated == null)
                        isGated = "false";
                }
                Log.e(logTag, "Lot id:" + jI.getString("id"));
                if(jI.has("name")){
                    lotName = jI.getString("name");
                }
                // A lot without a kiosks array throws here, which ends the whole loop; lots and
                // kiosks collected before that point are still inserted below.
                JSONArray kiosksArray = (JSONArray) jI.get("kiosks");
                for( int j=0;j<kiosksArray.length();j++){
                    JSONObject jJ = kiosksArray.getJSONObject( j );
                    Log.e(logTag, "Device Id : " + jJ.getString("id") + " Lot id:" + jJ.getString("meter_group_id"));
                    ParkingLocation kiosk = new ParkingLocation(jJ, isGated, lotName);
                    kiosks.add(kiosk);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Empty lists skip the insert call.
            if (kiosks.size()>0)
                dataManager.insertKioskTests(kiosks);
            if(lots.size() > 0)
                dataManager.insertLots(lots);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleLoginResponse(JSONObject result) {
        try {
            // A response that contains an error field leaves homeSubdomain as it was, so on a
            // fresh screen the check below shows the dialog.
            if (!result.has("error") && requestState == 0) {
                // saveLoginResponse returns false only on a JSONException; clearing the subdomain
                // turns that case into the unavailable dialog as well.
                if (!saveLoginResponse( result ))
                    homeSubdomain = null;

                if (result.has("municipalities")) {
                    loadMunicipalities( result );
                }
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
        // homeSubdomain is only set when a municipality in the response matches the user's
        // municipality_id, so a token without a matching home municipality also ends here.
        if(homeSubdomain == null){
            hideProgress();

            showMessageDialog("Application is not available");
        } else {
            // Reads back from the database what loadMunicipalities just inserted, then starts the
            // chain with the logging keys.
            nearbyMunicipalities = dataManager.getMunicipalities();
            requestElkKeys();
        }
    }

    private void handleMeterGroups(JSONObject result) {
        // Each reply uses up one outstanding request whether or not it could be parsed.
        pendingRequests--;
        int muniCount = municipalities.size();
        if(muniCount>0) {
            try {
                // Replies that go past the end of the municipality list are counted but not
                // parsed.
                if (muniCount>meterGroupIndex) {
                    JSONArray groupsArray = (JSONArray) result.get("meter_groups");
                    ArrayList<MeterGroup> lots = new ArrayList<>();
                    for( int i=0;i<groupsArray.length();i++){
                        JSONObject jI = groupsArray.getJSONObject( i );
                        MeterGroup lot = new MeterGroup( jI,LoginActivity.this );
                        // Every group in this reply is tagged through setCapacity with the id of
                        // the municipality at the current index, e.g. the second reply (index 1)
                        // uses municipalities.get(1).getId().
                        lot.setCapacity( municipalities.get( meterGroupIndex ).getId() );
                        lots.add(lot);
                    }
                    dataManager.insertMeterGroups( lots );
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Advances even when parsing failed, so later replies keep lining up with their
        // municipalities.
        meterGroupIndex++;
        // Only when the counter reaches exactly zero does the chain continue to state provinces.
        if(pendingRequests==0) {
            requestStateProvinces();
        }
    }

    /**
     * Checks the credentials provided by user to allow or disallow login.
     */
    private void attemptLogin(){
        Log.e("UserName n Password : ",username+"n"+"****");
        // The environment named in resources is selected before the login URL is looked up.
        EndpointUrls.selectEnvironment(getString(R.string.ENVIRONMENT));
        try {
            // The app version is sent as name.code, e.g. versionName "2.1" with versionCode 34
            // gives "2.1.34"; the request uses code 0.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            apiClient = new ApiCommunicator(this);
            // Reply code 0 goes to handleLoginResponse on success and to the code-0 branch of
            // handleError on failure.
            apiClient.login(username, password , packageInfo.versionName + "." + packageInfo.versionCode ,0, EndpointUrls.getUrl("URL_LOGIN"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showResetPasswordDialog(String message){
        // Offers a path to the forgot-password screen; Cancel and a tap outside only close it.
        new AlertDialog.Builder(this)
                .setMessage("\n" + message + "\n")
                .setPositiveButton("Reset password", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        openForgotPassword();
                        dialog.dismiss();
                    }})
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(true).show();
        // Re-enabled right away because the dialog is not modal for the sign-in flow.
        signInButton.setEnabled(true);
    }

    private void showMessageDialog(String message){
        // Not cancelable, so the user has to press OK; the button has nothing to do beyond closing
        // the dialog.
        new AlertDialog.Builder(this)
                .setMessage("\n" + message +"\n")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }})
                .setCancelable(false)
                .show();
        signInButton.setEnabled(true);
    }

    private void showRetryDialog(String message){
        // The Retry button only closes the dialog; the user retries by pressing the re-enabled
        // sign-in button.
        new AlertDialog.Builder(this)
                .setMessage("\n" + message +"\n")
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }})
                .setCancelable(false)
                .show();
        signInButton.setEnabled(true);
    }

    private void openHelpVideo(String url){
        // Opens the in-app video screen with the given URL as the "URL" extra.
        Intent intent = new Intent(LoginActivity.this, HelpVideoActivity.class);
        intent.putExtra("URL", url);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        startActivity(intent);
    }

    private void showNewFeatureDialog(){
        // Explains the concierge feature; its positive button opens a fixed video in
        // HelpVideoActivity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.learn_more);
        builder.setMessage(R.string.concierge_description);
        builder.setPositiveButton("Watch video", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                String url = "https://player.vimeo.com/video/270793460?player_id=player&autoplay=10&title=0&byline=0&portrait=0&api=1&maxheight=480&maxwidth=800";
                openHelpVideo(url);
            }
        });
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showProgress(){
        // Disabling the button while a request is in flight stops a second submission.
        progressLayout.setVisibility(View.VISIBLE);
        signInButton.setEnabled(false);
    }

    private void showUpgradeDialog(String message){
        // Upgrade sends the user to the store listing; the sign-in button is re-enabled so Cancel
        // leaves the screen usable.
        new AlertDialog.Builder(this)
                .setMessage("\n" + message + "\n")
                .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        openPlayStore();
                        dialog.dismiss();
                    }})
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(true).show();
        signInButton.setEnabled(true);
    }

    private void storeLoggingKeys(JSONObject result){
        // Entries are matched by their filename field; entries with other names are skipped, and a
        // later duplicate overwrites an earlier one.
        SharedPreferences.Editor editor = preferences.edit();
        try {
            JSONArray loggingKeys = result.getJSONArray("logging_keys");
            for (int i=0; i<loggingKeys.length(); i++){
                JSONObject jObject = loggingKeys.getJSONObject(i);

                // Keys and truststores should be handled differently
                if (jObject.getString("filename").equals("elk_keystore.pfx")) {
                    editor.putString("KEYSTORE", jObject.getString("content"));
                }
                else if (jObject.getString("filename").equals("elk_truststore.bks")){
                    editor.putString("TRUSTSTORE", jObject.getString("content"));
                }
            }
        } catch (JSONException e){
            Log.e(logTag, "parseResponse: JSONException: Unable to get keys from response");
        }
        // apply writes in the background; the values are visible through this preferences object
        // at once.
        editor.apply();
    }

    @Override
    public void handleError(VolleyError error, int requestCode) {
        // Every failure first re-enables sign-in and hides the spinner, then picks a dialog from
        // the message text.
        hideProgress();
        String errorMsg = AppUtils.getErrorMessage(error);
        LoggerService.logEvent(this, logTag, "ErrorResponse:"+errorMsg);
        // 0: login request
        if (requestCode == 0) {
            // Substring matching on the server message: "locked" gets the reset-password dialog,
            // "Upgrade Required" the store prompt, and anything else the retry dialog.
            if(errorMsg.contains("locked")){
                showResetPasswordDialog("Your account has been locked");
            }
            else if(errorMsg.contains("Upgrade Required")) {
                showUpgradeDialog(errorMsg);
                Log.e(logTag, "Error response :" + error.getMessage());
            }
            else {
                showRetryDialog(errorMsg);
            }
        }
        else if( requestCode == 81){
            Log.d(logTag, errorMsg);
            requestStateProvinces();
        }
        else if(errorMsg.contains("Upgrade Required")) {
            showUpgradeDialog(errorMsg);
            Log.e(logTag, "Error response :" + error.getMessage());
        }
        else {
            showRetryDialog(errorMsg);
            Log.e(logTag, "Error response :" + error.getMessage());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first touch of a gesture is checked; a tap outside the focused text field
        // clears its focus and hides the keyboard.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if ( v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // Raw coordinates are screen-based, which matches the global rectangle of the
                // field.
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the tapped view still gets its normal handling.
        return super.dispatchTouchEvent( ev );
    }
    /**
     * Public and taking a View, as a layout click handler requires; ACTION_DIAL only opens the
     * dialer with the number filled in and places no call.
     */
    public void gotoCallForSupport(View v){
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse("tel:1-555-555-0100"));
        startActivity(dialIntent);
    }

    public void gotoEmailForSupport(View v){
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle email.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"assistance@support.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Parking app support");
        try {
            startActivity(Intent.createChooser(intent, ""));
        } catch (ActivityNotFoundException ex) {
            // Shown when no app can take the send intent.
            AppUtils.showToast(this, "There are no email clients installed.");
        }
    }

    public void gotoHelpVideo(View v){
        // Same as openHelpVideo but with the general help video.
        Intent intent = new Intent(LoginActivity.this, HelpVideoActivity.class);
        String url = "https://player.vimeo.com/video/204023594?player_id=player&autoplay=10&title=0&byline=0&portrait=0&api=1&maxheight=480&maxwidth=800";
        intent.putExtra("URL", url);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        startActivity(intent);
    }

    @Override
    public void handleJson(JSONObject result, int requestCode) {
        // 0: login
        if (requestCode == 0) {
            handleLoginResponse(result);
        } else if(requestCode == 15){
            // all meters
            try {

                // A code-15 reply is only logged; nothing is stored.
                Log.d(logTag, "All Meters Response :: " + result.toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(requestCode == 75){
            // all virtual meters
            ArrayList<ParkingLocation> lots = new ArrayList<>();
            try {
                Log.d(logTag, "All virtual meters Response :: " + result.toString(4));
                // Each virtual device becomes a ParkingLocation; a parse failure skips the insert
                // for the whole batch.
                JSONArray meterGroupArray = (JSONArray) result.get("virtual_devices");
                for( int i=0;i<meterGroupArray.length();i++){
                    JSONObject jI = meterGroupArray.getJSONObject( i );
                    lots.add(new ParkingLocation(jI));
                }
                dataManager.insertMeters(lots);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if(requestCode == 20){
            // all kiosks
            try {

                Log.d(logTag, "All Kiosks Response :: " + result.toString(4));
                loadParkingLots(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The chain continues to state provinces even when logging or parsing the kiosks
            // failed.
            requestStateProvinces();
        }
        else if (requestCode == 63){
            // state provinces
            try {
                Log.d(logTag, "Meter groups Response :: " + result.toString(4));
                // loadStateProvinces finishes the chain by opening the main screen.
                loadStateProvinces(result);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // meter groups
        if(requestCode == 25){
            hideProgress();
            try {

                Log.d(logTag, "Meter groups Response :: " + result.toString(4));

                // Handled only after the log line succeeds, since a failure there jumps straight
                // to the catch.
                handleMeterGroups(result);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // ELK logging keys
        if ( requestCode == 95 ) {
            // The keys are stored before the logger service is initialised with this activity, and
            // only then does the chain move on to kiosks.
            storeLoggingKeys(result);
            LoggerService service = new LoggerService();
            service.init(this);
            requestKiosks();
        }
        // nearby municipalities
        if(requestCode == 78) {
            try {
                Log.d(logTag, result.toString(4));
                // loadNearbyMunicipalities continues the chain by requesting the logging keys.
                loadNearbyMunicipalities(result);
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    public void openForgotPassword(){
        // finish removes this screen, so pressing back on the forgot-password screen does not come
        // back to it.
        Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes the result on to the superclass.
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Locked to portrait; on Lollipop and later the status bar gets the app colour instead of
        // the translucent default.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.color_mps_blue_status_bar));
        }
        // Resets the meter-group pairing for a fresh screen.
        meterGroupIndex = 0;

        // Opens the app-wide preference file that the login data and flags below are written to.
        preferences = getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES", Context.MODE_PRIVATE );
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView textViewVersion = ((TextView) findViewById(R.id.textViewVersion));
            // Shows and stores the same text, e.g. "Version: 2.1.34 " followed by the environment
            // name.
            textViewVersion.setText(String.format("Version: %s.%s %s", packageInfo.versionName, packageInfo.versionCode, getString(R.string.ENVIRONMENT)));
            preferences.edit().putString( "APP_VERSION", String.format("Version: %s.%s %s", packageInfo.versionName, packageInfo.versionCode, getString(R.string.ENVIRONMENT))).commit();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        progressLayout = (RelativeLayout) findViewById(R.id.rlProgressBar);
        forgotPasswordButton = (Button)findViewById(R.id.btnForgotPassword);
        signInButton = (Button)findViewById(R.id.btnSignIn);
        Button registerButton = (Button)findViewById(R.id.btnRegister);

        dataManager = ConsumerDbHelper.getInstance(this);
        // Wipes the local database each time the screen is created, so the chain after login fills
        // it from scratch.
        dataManager.clearAll();

        // Without an accepted user agreement the user is sent to LaunchingActivity with the
        // municipality choice reset; the rest of onCreate still runs on this finishing activity.
        if(!preferences.getBoolean( "IS_USER_AGREEMENT_ACCEPTED", false)){
            preferences.edit().putBoolean("IS_MUNICIPALITY_SELECTED", false).commit();
            Intent intent = new Intent( this, LaunchingActivity.class );
            finish();
            startActivity(intent);
        }
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openForgotPassword();
            }
        });
        firstTimeLogin = preferences.getBoolean( "IS_FIRST_TIME_LOGIN", false );
        rememberMeSwitch = (Switch) findViewById(R.id.switchRememberMe);
        // Clears the stored flag, leaving the in-memory copy for openMainActivity.
        if(firstTimeLogin){
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("IS_FIRST_TIME_LOGIN", false);
            editor.commit();
        }
        // The switch keeps its layout state unless the last saved login turned remember-me off.
        if(!preferences.getBoolean("REMEMBER_ME", false))
            rememberMeSwitch.setChecked(false);
        rememberMe = rememberMeSwitch.isChecked();
        usernameField = (EditText) findViewById(R.id.edtUsername);
        passwordField = (EditText) findViewById(R.id.edtPassword);

        // Absent preference counts as true, so a remembered user with no saved choice is signed in
        // automatically.
        Boolean autoLogin = preferences.getBoolean("AUTO_LOGIN",true);

        if (rememberMe) {
            usernameField.setText(preferences.getString("USER_EMAIL_ID", ""));
            passwordField.setText(preferences.getString("USER_PASSWORD", ""));
            // performClick runs the button's click handling as if tapped, using the credentials
            // just filled in.
            if(autoLogin)
                signInButton.performClick();
        }

        ((TextView)findViewById(R.id.textViewEmail)).setText(DateUtils.underlineText("Email us"));
        ((TextView)findViewById(R.id.textViewHelp)).setText(DateUtils.underlineText("Help Video"));
        newFeatureText = (TextView) findViewById(R.id.textView_new_feature);
        // Starts cycling the new-feature label's background; it is stopped in onDestroy.
        startColorTimer();
        newFeatureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewFeatureDialog();
            }
        });
        // Both values are reset every time this screen is created.
        preferences.edit().putInt("LOG_COUNTER",1).commit();
        preferences.edit().putBoolean("IS_INSERT_PENDING_LOGS",true).commit();

    }

    @Override
    protected void onDestroy() {
        // Stops the timer thread so it posts no more colour changes after the activity is gone.
        colorTimer.cancel();
        super.onDestroy();
    }

    void loadNearbyMunicipalities(JSONObject result){
        // Cleared first so the list holds only this reply's entries.
        nearbyMunicipalities.clear();
        try {
            JSONArray jMunicipalities = result.getJSONArray("nearby_municipalities");
            for(int i=0;i < jMunicipalities.length();i++){
                JSONObject jMunicipality  = jMunicipalities.getJSONObject(i);
                Site muni = new Site(jMunicipality);
                nearbyMunicipalities.add(muni);
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
        // An empty or unparsable reply skips the insert but still moves on to the logging keys.
        if(nearbyMunicipalities.size()>0)
            dataManager.insertMunicipalities(nearbyMunicipalities);
        requestElkKeys();
    }

    /**
     * Stores the login response into preferences
     */
    public boolean saveLoginResponse(JSONObject result) {
        // Stays false unless the home municipality carries a non-"null" pay_by_plate value.
        Boolean payByPlate = false;
        SharedPreferences.Editor editor = preferences.edit();
        try {
            // A response without token saves nothing and still returns true, leaving homeSubdomain
            // unchanged.
            if (result.has("token")) {
                JSONObject user = result.getJSONObject("user");
                UserAccount account = new UserAccount(result);
                if( user.has("license_plates_registered")){
                    // Plates go into the database at once, before the preferences are committed,
                    // so a later failure in this method leaves them stored.
                    loadLicensePlates(user);
                }
                editor.putInt("USER_ID", account.getId());
                int muniId = user.getInt("municipality_id");
                municipalityId = muniId;
                rememberMe = rememberMeSwitch.isChecked();
                if ( result.has("municipalities")) {
                    JSONArray jMunicipalities = result.getJSONArray("municipalities");
                    for(int i=0;i < jMunicipalities.length();i++){
                        JSONObject jMunicipality  = jMunicipalities.getJSONObject(i);
                        // The first municipality whose id equals the user's municipality_id
                        // becomes home; the loop breaks after it.
                        if(jMunicipality.getInt("id") == muniId){
                            Log.d(logTag , "Home Municipality = "+ jMunicipality.getString("name"));
                            editor.putString( "HOME_SUBDOMAIN", jMunicipality.getString("subdomain"));
                            editor.putString("MUNICIPALITY_NAME", jMunicipality.getString("name"));
                            editor.putString( "HANDICAP_WARNING_TEXT", jMunicipality.getString("handicap_warning_text"));
                            editor.putInt("HOME_SUBDOMAIN_ID", muniId);
                            editor.putBoolean("SHOW_MERCHANT_QR_SCAN", false);

                            homeSubdomain = jMunicipality.getString("subdomain");

                            // The value is compared as a string first, so a JSON null or the text
                            // "null" gives false instead of throwing in getBoolean.
                            if (!jMunicipality.getString("pay_by_plate").equalsIgnoreCase("null"))
                                payByPlate = jMunicipality.getBoolean("pay_by_plate");
                            else
                                payByPlate = false;
                            // getJSONObject throws when the settings are missing or are not an
                            // object, and that makes the whole method return false.
                            JSONObject conciergeSettings = jMunicipality.getJSONObject( "consumer_concierge_settings" );
                            if( conciergeSettings!=null){
                                if(conciergeSettings.has( "enabled" ))
                                    conciergeEnabled = conciergeSettings.getBoolean( "enabled" );
                                else
                                    conciergeEnabled = false;
                                if(conciergeSettings.has( "concierge_verified" ))
                                    conciergeVerified = conciergeSettings.getBoolean( "concierge_verified" );
                                else
                                    conciergeVerified = false;
                                if(conciergeSettings.has( "beta" ))
                                    betaEnabled = conciergeSettings.getBoolean( "beta" );
                                else
                                    betaEnabled = false;
                                if(conciergeSettings.has( "min_amount_before_de_enrolling" ))
                                    minAmountBeforeDeEnrolling = conciergeSettings.getInt( "min_amount_before_de_enrolling" );
                            }
                            else {
                                conciergeEnabled = false;
                                conciergeVerified = false;

                            }
                            break;
                        }
                    }
                }
                // These writes sit in one editor that is committed only at the end, so a
                // JSONException anywhere above drops all of them.
                editor.putBoolean("REMEMBER_ME", rememberMe);
                editor.putBoolean("IS_LOGGED_IN", true);
                editor.putString("USER_FIRST_NAME", account.getFirstName());
                editor.putString("USER_LAST_NAME", account.getLastName());
                editor.putString("PARKER_TYPE",account.getParkerType());
                editor.putString("USER_ROLE",account.getRoleName());
                editor.putString("AUTH_TOKEN", result.getString("token"));
                editor.putBoolean("IS_CONCIERGE_VALIDATE_SUPPORTED",conciergeVerified);
                editor.putBoolean("IS_CONCIERGE_FEATURE_ENABLED",conciergeEnabled);
                editor.putBoolean("IS_CONCIERGE_BETA_TESTING",betaEnabled);
                editor.putBoolean("IS_PAY_BY_PLATE",payByPlate);
                editor.putInt("CONCIERGE_MIN_SMOUNT_BEFORE_DE_ENROLLING",minAmountBeforeDeEnrolling);
                // isNull is true for a missing key as well as an explicit null, so the preference
                // is written only for a real value.
                if( !user.isNull( "send_sms_as_backup_for_push_notification" )) {
                    editor.putBoolean( "SHOULD_SEND_SMS_BACKUP_FOR_PUSH_NOTIFICATIONS",
                                       user.getBoolean( "send_sms_as_backup_for_push_notification" ) );
                }
                editor.putString( "PHONE_NUMBER", user.getString("phone_number"));
                if ( user.has("auto_de_enroll_concierge") && user.isNull("auto_de_enroll_concierge")==false) {
                    editor.putBoolean( "SHOULD_AUTO_DE_ENROLL_CONCIERGE", user.getBoolean("auto_de_enroll_concierge") );
                }
                // Stored as a string and defaults to "false" when the user object has no
                // concierge_enrolled.
                editor.putString( "IS_CONCIERGE_PARKER",
                                  user.has("concierge_enrolled")?user.getString( "concierge_enrolled" ):"false" );
                editor.putInt("USER_BALANCE", account.getBalance());
                editor.putString( "USER_EMAIL_ID", username );
                // the password is kept only for the remembered sign-in; null removes it
                editor.putString("USER_PASSWORD", rememberMe ? password : null);

                // Auto-login follows the remember-me choice, so onCreate signs in automatically
                // only for remembered users.
                if (rememberMe)
                    editor.putBoolean("AUTO_LOGIN", true);
                else
                    editor.putBoolean("AUTO_LOGIN", false);
                // commit writes synchronously, so every value is present before the follow-up
                // requests and the main screen read them.
                editor.commit();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(logTag,e.getLocalizedMessage());
            LoggerService.logEvent(this, logTag, "JSONException on Login : " + e.getMessage());
            // The caller treats false as a failed login and clears homeSubdomain.
            return false;
        }
        return true;
    }

    public void register(View v){
        Intent intent = new Intent(LoginActivity.this, RegistrationActivity.class);
        // Clears the municipality choice so registration starts by asking for it again.
        preferences.edit().putBoolean("IS_MUNICIPALITY_SELECTED", false).commit();
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    public void signIn(View v) {
        // Reads the fields by id rather than through the cached references; they are the same
        // views.
        String id = ((EditText) findViewById(R.id.edtUsername)).getText().toString();
        String pwd = ((EditText) findViewById(R.id.edtPassword)).getText().toString();
        // Both fields are required; an empty one shows a toast and sends nothing.
        if (id.equals("") || pwd.equals("")) {
            AppUtils.showToast(this, "All fields are mandatory!");
            return;
        }
        // Progress is shown and the button disabled before the request, so a double tap cannot
        // send two logins.
        showProgress();
        username = id;
        password = pwd;
        attemptLogin();
    }

    /**
     * Timer task that gives the new-feature label a random opaque background on every tick.
     */
    class RandomColorTask extends TimerTask {
        @Override
        public void run() {
            // The timer runs on a background thread, and views may only be changed on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Random rNo = new Random();
                    // nextInt(256) returns 0 to 255, so each channel covers the whole colour range
                    // at full alpha.
                    int red = rNo.nextInt(256);
                    int green = rNo.nextInt(256);
                    int blue = rNo.nextInt(256);
                    newFeatureText.setBackgroundColor(Color.argb(255, red, green, blue));
                }
            });

        }
    }
}
