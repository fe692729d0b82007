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

import com.tortavo.consumer.services.LoggerService;

import app.communication.ApiCommunicator;
import app.communication.AppUtils;
import app.parking.ConciergeVehicle;
import app.parking.DateUtils;
import app.parking.EndpointUrls;
import app.parking.Location3;
import app.parking.ParkingFacility;
import app.parking.ParkingLocation;
import app.parking.ParkingLocation2;
import app.parking.Site;
import app.parking.UserAccount;
import app.storage.ConsumerDbHelper;

import h.a.a_2;
import h.a.b_2;
import h.a.c_2;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends Activity implements ApiCommunicator.ResultHandler{
    RelativeLayout progressLayout;
    Button signInButton;
    Button forgotPasswordButton;
    TextView newFeatureText;
    ArrayList<Site> municipalities = new ArrayList<>();
    ArrayList<Location3> stateProvinces = new ArrayList<>();
    SharedPreferences preferences;
    ApiCommunicator apiClient;
    Boolean firstTimeLogin = false;
    ArrayList<Site> nearbyMunicipalities = new ArrayList<>();

    private EditText usernameField, passwordField;

    private Switch rememberMeSwitch;
    private int municipalityId;
    private String municipalityName;

    int requestState;

    private String logTag = "LoginActivity";

    private ConsumerDbHelper dataManager;

    private String username, password = "";
    private boolean rememberMe = true;

    //handling multiple init calls
    private int pendingRequests = 0;

    Boolean conciergeEnabled = false, conciergeVerified=false, betaEnabled=false;
    int minAmountBeforeDeEnrolling=0;
    private int meterGroupIndex = 0;

    /**
     * Load License plates of the concierge user.
     */
    private void loadLicensePlates(c_2 data) {
        ArrayList<ConciergeVehicle> plates = new ArrayList<>();
        try {
            a_2 licencePlates = (a_2) data.b("license_plates_registered");
            for( int i=0;i<licencePlates.i();i++){
                c_2 jI = licencePlates.e( i );
                plates.add(new ConciergeVehicle( jI ));
            }
            dataManager.insertLicencePlates(plates);
        } catch (b_2 e) {
            e.printStackTrace();
        }
    }

    /**
     * Load municipalities into memory and save them on the database.
     */
    private void loadMunicipalities(c_2 result) {
        try {
            a_2 muniArray = (a_2) result.b("municipalities");
            for( int i=0;i<muniArray.i();i++){
                c_2 jI = muniArray.e( i );
                Site municipality = new Site(jI);
                municipalities.add(municipality);
            }
            dataManager.insertMunicipalities(municipalities);
        } catch (b_2 e){
            e.printStackTrace();
        }
    }

    /**
     * Loading state provinces.
     */
    private void loadStateProvinces(c_2  result) {
        try {
            if(result.j("state_provinces")) {
                a_2 stateProvinceArray = result.f("state_provinces");
                for (int i=0; i<stateProvinceArray.i();i++){
                    c_2 jI = stateProvinceArray.e(i);
                    Location3 loc = new Location3(jI);
                    stateProvinces.add(loc);
                }
            }
        } catch (b_2 e) {
            e.printStackTrace();
        }
        dataManager.insertStates( stateProvinces );
        openMainActivity();
    }

    private void startColorTimer() {
        Timer timer = new Timer();
        timer.schedule(new RandomColorTask(), 100, 100);
    }

    private void requestKiosks(){
        showProgress();
        apiClient = new ApiCommunicator(this);
        apiClient.getAllKiosks(20, municipalityName, EndpointUrls.getUrl("URL_ALL_KIOSKS"));
    }

    private void requestElkKeys(){
        apiClient = new ApiCommunicator(this);
        apiClient.fetchData(95, municipalityName, EndpointUrls.getUrl("URL_ELK_LOGGING_KEYS"));
    }

    private void requestStateProvinces(){
        showProgress();
        apiClient = new ApiCommunicator(this);
        apiClient.getStateProvince(63, municipalityName, EndpointUrls.getUrl("URL_STATE_PROVINCES"));
    }

    private void hideProgress(){
        progressLayout.setVisibility(View.GONE);
        signInButton.setEnabled(true);
    }

    private void openMainActivity(){
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        intent.putExtra("MunicipalityId", municipalityId);
        intent.putExtra("Municipality", municipalityName);
        if(firstTimeLogin) {
            intent.putExtra("Flag", "Registration");
        } else if (preferences.getBoolean("GOTO_ACCOUNT_DETAILS",false)) {
            intent.putExtra("Flag", "active");
            preferences.edit().putBoolean("GOTO_ACCOUNT_DETAILS",false).commit();
        }
        else
            intent.putExtra("Flag", "Login");

        hideProgress();
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    private void openPlayStore(){
        String str = "https://play.google.com/store/apps/details?id=YOUR_APP_ID";
        try {
            this.getPackageManager().getPackageInfo("com.android.vending", 0);
            str = "market://details?id=YOUR_APP_ID";
        }
        catch (Exception e) {}
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(str));
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        this.startActivity(intent);
    }

    /**
     * Loads the parking lots from the JSON
     */
    private void loadParkingLots(c_2 result) {
        ArrayList<ParkingLocation> lots1 = new ArrayList<>();
        ArrayList<ParkingFacility> lots2 = new ArrayList<>();
        try {
            a_2 lotsArray = (a_2) result.b("open_parking_lots");
            for( int i=0;i<lotsArray.i();i++){
                c_2 jI = lotsArray.e( i );
                lots2.add(new ParkingFacility(jI));
                String isGated = "false";
                String otherId = "";
                if (jI.j("gated")) {
                    isGated = jI.i("gated");
                    if (isGated == null)
                        isGated = "false";
                }
                Log.e(logTag, "Lot id:" + jI.i("id"));
                if(jI.j("name")){
                    otherId = jI.i("name");
                }
                a_2 lotsArray1 = (a_2) jI.b("kiosks");
                for( int j=0;j<lotsArray1.i();j++){
                    c_2 jJ = lotsArray1.e( j );
                    Log.e(logTag, "Device Id : " + jJ.i("id") + " Lot id:" + jJ.i("meter_group_id"));
                    ParkingLocation lot = new ParkingLocation(jJ, isGated, otherId);
                    lots1.add(lot);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (lots1.size()>0)
                dataManager.insertLots(lots1);
            if(lots2.size() > 0)
                dataManager.insertParkingFacilities(lots2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleLoginResponse(c_2 result) {
        try {
            if (!result.j("error") && requestState == 0) {
                saveLoginResponse( result );

                if (result.j("municipalities")) {
                    loadMunicipalities( result );
                }
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
        if(municipalityName == null){
            hideProgress();

            showMessageDialog("Application is not available");
        } else {
            nearbyMunicipalities = dataManager.getMunicipalities();
            requestElkKeys();
        }
    }

    private void handleMeterGroups(c_2 result) {
        pendingRequests--;
        int muniCount = municipalities.size();
        if(muniCount>0) {
            try {
                if (muniCount>meterGroupIndex) {
                    a_2 groupsArray = (a_2) result.b("meter_groups");
                    ArrayList<ParkingLocation2> lots = new ArrayList<>();
                    for( int i=0;i<groupsArray.i();i++){
                        c_2 jI = groupsArray.e( i );
                        ParkingLocation2 lot = new ParkingLocation2( jI,LoginActivity.this );
                        lot.setCapacity( municipalities.get( meterGroupIndex ).getId() );
                        lots.add(lot);
                    }
                    dataManager.insertMeterGroups( lots );
                }
            } catch (b_2 e) {
                e.printStackTrace();
            }
        }

        meterGroupIndex++;
        if(pendingRequests==0) {
            requestStateProvinces();
        }
    }

    /**
     * Checks the credentials provided by user to allow or disallow login.
     */
    private void attemptLogin(){
        Log.e("UserName n Password : ",username+"n"+"****");
        EndpointUrls.selectEnvironment(getString(R.string.ENVIRONMENT));
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            apiClient = new ApiCommunicator(this);
            apiClient.login(username, password , packageInfo.versionName + "." + packageInfo.versionCode ,0, EndpointUrls.getUrl("URL_LOGIN"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showResetPasswordDialog(String message){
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
        signInButton.setEnabled(true);
    }

    private void showMessageDialog(String message){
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
        Intent intent = new Intent(LoginActivity.this, HelpVideoActivity.class);
        intent.putExtra("URL", url);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        startActivity(intent);
    }

    private void showNewFeatureDialog(){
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
        progressLayout.setVisibility(View.VISIBLE);
        signInButton.setEnabled(false);
    }

    private void showUpgradeDialog(String message){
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

    private void storeLoggingKeys(c_2 result){
        SharedPreferences.Editor editor = preferences.edit();
        try {
            a_2 loggingKeys = result.f("logging_keys");
            for (int i=0; i<loggingKeys.i(); i++){
                c_2 jObject = loggingKeys.e(i);

                // Keys and truststores should be handled differently
                if (jObject.i("filename").equals("elk_keystore.pfx")) {
                    editor.putString("KEYSTORE", jObject.i("content"));
                }
                else if (jObject.i("filename").equals("elk_truststore.bks")){
                    editor.putString("TRUSTSTORE", jObject.i("content"));
                }
            }
        } catch (b_2 e){
            Log.e(logTag, "parseResponse: JSONException: Unable to get keys from response");
        }
        editor.apply();
    }

    @Override
    public void handleUser(e.a.b.u error, int requestCode) {
        hideProgress();
        String errorMsg = AppUtils.getErrorMessage(error);
        LoggerService.logEvent(this, logTag, "ErrorResponse:"+errorMsg);
        // 0: login request
        if (requestCode == 0) {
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
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if ( v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent( ev );
    }
    public void gotoCallForSupport(View v){
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse("tel:1-555-555-0100"));
        startActivity(dialIntent);
    }

    public void gotoEmailForSupport(View v){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"assistance@support.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Parking app support");
        try {
            startActivity(Intent.createChooser(intent, ""));
        } catch (ActivityNotFoundException ex) {
            AppUtils.showToast(this, "There are no email clients installed.");
        }
    }

    public void gotoHelpVideo(View v){
        Intent intent = new Intent(LoginActivity.this, HelpVideoActivity.class);
        String url = "https://player.vimeo.com/video/204023594?player_id=player&autoplay=10&title=0&byline=0&portrait=0&api=1&maxheight=480&maxwidth=800";
        intent.putExtra("URL", url);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        startActivity(intent);
    }

    @Override
    public void handleJson(c_2 result, int requestCode) {
        // 0: login
        if (requestCode == 0) {
            try {
                Log.d(logTag, "Login Response :: " + result.J(4));
            } catch (b_2 e) {
                e.printStackTrace();
            }
            handleLoginResponse(result);
        } else if(requestCode == 15){
            // all meters
            try {

                Log.d(logTag, "All Meters Response :: " + result.J(4));
            } catch (b_2 e) {
                e.printStackTrace();
            }
        } else if(requestCode == 75){
            // all virtual meters
            ArrayList<ParkingLocation> lots = new ArrayList<>();
            try {
                Log.d(logTag, "All virtual meters Response :: " + result.J(4));
                a_2 meterGroupArray = (a_2) result.b("virtual_devices");
                for( int i=0;i<meterGroupArray.i();i++){
                    c_2 jI = meterGroupArray.e( i );
                    lots.add(new ParkingLocation(jI));
                }
                dataManager.insertMeters(lots);
            } catch (b_2 e) {
                e.printStackTrace();
            }
        }
        else if(requestCode == 20){
            // all kiosks
            try {

                Log.d(logTag, "All Kiosks Response :: " + result.J(4));
                loadParkingLots(result);
            } catch (b_2 e) {
                e.printStackTrace();
            }
            requestStateProvinces();
        }
        else if (requestCode == 63){
            // state provinces
            try {
                Log.d(logTag, "Meter groups Response :: " + result.J(4));
                loadStateProvinces(result);

            } catch (b_2 e) {
                e.printStackTrace();
            }
        }
        // meter groups
        if(requestCode == 25){
            hideProgress();
            try {

                Log.d(logTag, "Meter groups Response :: " + result.J(4));

                handleMeterGroups(result);

            } catch (b_2 e) {
                e.printStackTrace();
            }
        }
        // ELK logging keys
        if ( requestCode == 95 ) {
            storeLoggingKeys(result);
            LoggerService service = new LoggerService();
            service.init(this);
            requestKiosks();
        }
        // nearby municipalities
        if(requestCode == 78) {
            try {
                Log.d(logTag, result.J(4));
                loadNearbyMunicipalities(result);
            } catch (b_2 e){
                e.printStackTrace();
            }
        }
    }

    public void openForgotPassword(){
        Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.color_mps_blue_status_bar));
        }
        meterGroupIndex = 0;

        preferences = getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES", Context.MODE_PRIVATE );
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView textViewVersion = ((TextView) findViewById(R.id.textViewVersion));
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
        dataManager.clearAll();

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
        if(firstTimeLogin){
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("IS_FIRST_TIME_LOGIN", false);
            editor.commit();
        }
        if(!preferences.getBoolean("REMEMBER_ME", false))
            rememberMeSwitch.setChecked(false);
        rememberMe = rememberMeSwitch.isChecked();
        usernameField = (EditText) findViewById(R.id.edtUsername);
        passwordField = (EditText) findViewById(R.id.edtPassword);

        Boolean autoLogin = preferences.getBoolean("AUTO_LOGIN",true);

        if (rememberMe) {
            usernameField.setText(preferences.getString("USER_EMAIL_ID", ""));
            passwordField.setText(preferences.getString("USER_PASSWORD", ""));
            if(autoLogin)
                signInButton.performClick();
        }

        ((TextView)findViewById(R.id.textViewEmail)).setText(DateUtils.underlineText("Email us"));
        ((TextView)findViewById(R.id.textViewHelp)).setText(DateUtils.underlineText("Help Video"));
        newFeatureText = (TextView) findViewById(R.id.textView_new_feature);
        startColorTimer();
        newFeatureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewFeatureDialog();
            }
        });
        preferences.edit().putInt("LOG_COUNTER",1).commit();
        preferences.edit().putBoolean("IS_INSERT_PENDING_LOGS",true).commit();

    }
    void loadNearbyMunicipalities(c_2 result){
        nearbyMunicipalities.clear();
        try {
            a_2 jMunicipalities = result.f("nearby_municipalities");
            for(int i=0;i < jMunicipalities.i();i++){
                c_2 jMunicipality  = jMunicipalities.e(i);
                Site muni = new Site(jMunicipality);
                nearbyMunicipalities.add(muni);
            }
        } catch (b_2 e){
            e.printStackTrace();
        }
        if(nearbyMunicipalities.size()>0)
            dataManager.insertMunicipalities(nearbyMunicipalities);
        requestElkKeys();
    }

    /**
     * Stores the login response into preferences
     */
    public boolean saveLoginResponse(c_2 result) {
        Boolean pbp = false;
        SharedPreferences.Editor editor = preferences.edit();
        try {
            if (result.j("token")) {
                c_2 user = result.g("user");
                UserAccount account = new UserAccount(result);
                if( user.j("license_plates_registered")){
                    loadLicensePlates(user);
                }
                editor.putInt("USER_ID", account.getId());
                int muniId = user.e("municipality_id");
                municipalityId = muniId;
                rememberMe = rememberMeSwitch.isChecked();
                if ( result.j("municipalities")) {
                    a_2 jMunicipalities = result.f("municipalities");
                    for(int i=0;i < jMunicipalities.i();i++){
                        c_2 jMunicipality  = jMunicipalities.e(i);
                        if(jMunicipality.e("id") == muniId){
                            Log.d(logTag , "Home Municipality = "+ jMunicipality.i("name"));
                            editor.putString( "HOME_SUBDOMAIN", jMunicipality.i("subdomain"));
                            editor.putString("MUNICIPALITY_NAME", jMunicipality.i("name"));
                            editor.putString( "HANDICAP_WARNING_TEXT", jMunicipality.i("handicap_warning_text"));
                            editor.putInt("HOME_SUBDOMAIN_ID", muniId);
                            editor.putBoolean("SHOW_MERCHANT_QR_SCAN", false);

                            municipalityName = jMunicipality.i("subdomain");

                            if (!jMunicipality.i("pay_by_plate").equalsIgnoreCase("null"))
                                pbp = jMunicipality.c("pay_by_plate");
                            else
                                pbp = false;
                            c_2 conciergeSettings = jMunicipality.g( "consumer_concierge_settings" );
                            if( conciergeSettings!=null){
                                if(conciergeSettings.j( "enabled" ))
                                    conciergeEnabled = conciergeSettings.c( "enabled" );
                                else
                                    conciergeEnabled = false;
                                if(conciergeSettings.j( "concierge_verified" ))
                                    conciergeVerified = conciergeSettings.c( "concierge_verified" );
                                else
                                    conciergeVerified = false;
                                if(conciergeSettings.j( "beta" ))
                                    betaEnabled = conciergeSettings.c( "beta" );
                                else
                                    betaEnabled = false;
                                if(conciergeSettings.j( "min_amount_before_de_enrolling" ))
                                    minAmountBeforeDeEnrolling = conciergeSettings.e( "min_amount_before_de_enrolling" );
                            }
                            else {
                                conciergeEnabled = false;
                                conciergeVerified = false;

                            }
                            break;
                        }
                    }
                }
                editor.putBoolean("REMEMBER_ME", rememberMe);
                editor.putBoolean("IS_LOGGED_IN", true);
                editor.putString("USER_FIRST_NAME", account.getFirstName());
                editor.putString("USER_LAST_NAME", account.getLastName());
                editor.putString("PARKER_TYPE",account.getParkerType());
                editor.putString("USER_ROLE",account.getRoleName());
                editor.putString("AUTH_TOKEN", result.i("token"));
                editor.putBoolean("IS_CONCIERGE_VALIDATE_SUPPORTED",conciergeVerified);
                editor.putBoolean("IS_CONCIERGE_FEATURE_ENABLED",conciergeEnabled);
                editor.putBoolean("IS_CONCIERGE_BETA_TESTING",betaEnabled);
                editor.putBoolean("IS_PAY_BY_PLATE",pbp);
                editor.putInt("CONCIERGE_MIN_SMOUNT_BEFORE_DE_ENROLLING",minAmountBeforeDeEnrolling);
                if( !user.k( "send_sms_as_backup_for_push_notification" )) {
                    editor.putBoolean( "SHOULD_SEND_SMS_BACKUP_FOR_PUSH_NOTIFICATIONS",
                                       user.c( "send_sms_as_backup_for_push_notification" ) );
                }
                editor.putString( "PHONE_NUMBER", user.i("phone_number"));
                if ( user.j("auto_de_enroll_concierge") && user.k("auto_de_enroll_concierge")==false) {
                    editor.putBoolean( "SHOULD_SEND_SMS_BACKUP_FOR_PUSH_NOTIFICATIONS", user.c("auto_de_enroll_concierge") );
                }
                editor.putString( "IS_CONCIERGE_PARKER",
                                  user.j("concierge_enrolled")?user.i( "concierge_enrolled" ):"false" );
                editor.putInt("USER_BALANCE", account.getBalance());
                editor.putString( "USER_EMAIL_ID", username );
                editor.putString("USER_PASSWORD", password);

                if (rememberMe)
                    editor.putBoolean("AUTO_LOGIN", true);
                else
                    editor.putBoolean("AUTO_LOGIN", false);
                editor.commit();
            }

        } catch (b_2 e) {
            e.printStackTrace();
            Log.d(logTag,e.getLocalizedMessage());
            LoggerService.logEvent(this, logTag, "JSONException on Login : " + e.getMessage());
            return false;
        }
        return true;
    }

    public void register(View v){
        Intent intent = new Intent(LoginActivity.this, RegistrationActivity.class);
        preferences.edit().putBoolean("IS_MUNICIPALITY_SELECTED", false).commit();
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    public void signIn(View v) {
        String id = ((EditText) findViewById(R.id.edtUsername)).getText().toString();
        String pwd = ((EditText) findViewById(R.id.edtPassword)).getText().toString();
        if (id.equals("") || pwd.equals("")) {
            AppUtils.showToast(this, "All fields are mandatory!");
            return;
        }
        showProgress();
        username = id;
        password = pwd;
        attemptLogin();
    }

    class RandomColorTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Random rNo = new Random();
                    int red = rNo.nextInt(256);
                    int green = rNo.nextInt(256);
                    int blue = rNo.nextInt(256);
                    newFeatureText.setBackgroundColor(Color.argb(255, red, green, blue));
                }
            });

        }
    }
}
