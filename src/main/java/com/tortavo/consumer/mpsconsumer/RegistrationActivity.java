/*
 * Shows a sign-up form whose municipality spinner is filled from the location registry for the
 * build's environment, checks the e-mail and both password fields, and posts them to the chosen
 * municipality's registration endpoint. onCreate loads the locations and selects the endpoint
 * environment before register can run. register stores the chosen subdomain in shared preferences
 * before sending. The ApiCommunicator then answers through handleJson or handleError on this
 * activity. Success marks the next sign-in as the first and opens LoginActivity; an error
 * re-enables the button and shows the message taken from the error.
 */
package com.tortavo.consumer.mpsconsumer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.communication.ApiCommunicator;
import app.communication.AppUtils;
import app.parking.EndpointUrls;
import app.parking.RegistryLocation;
import app.parking.LocationRegistry;

/**
 * Creates an account at the municipality the user picks, then returns to the sign-in screen.
 */
public class RegistrationActivity extends Activity implements ApiCommunicator.ResultHandler {

    private String logTag = "RegistrationActivity";
    private SharedPreferences preferences;
    /**
     * Runs parallel to the spinner's entries: entry i of the spinner is locations.get(i), and
     * register depends on that to find the subdomain.
     */
    private ArrayList<RegistryLocation> locations;
    private Spinner municipalitySpinner;
    private Button registerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        preferences = getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
        String environment = getString(R.string.ENVIRONMENT);
        // Both calls take the same environment string, so the listed municipalities and the
        // endpoint URLs come from one environment.
        LocationRegistry.loadLocations(environment);
        EndpointUrls.selectEnvironment(environment);
        locations = LocationRegistry.listLocations();
        ArrayList<String> names = new ArrayList<>();
        for (RegistryLocation location : locations) {
            names.add(location.getName());
        }
        municipalitySpinner = (Spinner) findViewById(R.id.spinnerMunicipality);
        // The names keep the order of locations, so a spinner position maps straight back to a
        // location.
        municipalitySpinner.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, names));
        registerButton = (Button) findViewById(R.id.btnCreateAccount);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    /**
     * Trimmed, so a field holding only spaces counts as empty, and "abc " matches "abc" in the
     * password check.
     */
    private String fieldText(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private void register() {
        String email = fieldText(R.id.edtRegistrationEmail);
        String password = fieldText(R.id.edtRegistrationPassword);
        String confirmation = fieldText(R.id.edtRegistrationConfirmPassword);
        if (email.equals("") || password.equals("") || confirmation.equals("")) {
            AppUtils.showToast(this, "All fields are mandatory!");
            return;
        }
        if (!password.equals(confirmation)) {
            AppUtils.showToast(this, "Passwords do not match. Please re-enter");
            return;
        }
        // The subdomain is committed as home before the request goes out, so it stays saved even
        // when registration then fails.
        String subdomain = locations.get(municipalitySpinner.getSelectedItemPosition()).getSubdomain();
        preferences.edit().putBoolean("IS_MUNICIPALITY_SELECTED", true)
                .putString("HOME_SUBDOMAIN", subdomain).commit();
        JSONObject user = new JSONObject();
        JSONObject body = new JSONObject();
        // A JSONException is only printed; the request is still sent with whatever was put before
        // it.
        try {
            user.put("email", email);
            user.put("password", password);
            user.put("password_confirmation", confirmation);
            body.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Stops a second tap from sending a second registration while this one is pending; only
        // handleError turns it back on.
        registerButton.setEnabled(false);
        ApiCommunicator apiClient = new ApiCommunicator(this);
        // Request code 1 comes back as requestCode in either callback; neither callback checks it.
        apiClient.submitJson(1, subdomain, body, EndpointUrls.getUrl("URL_REGISTRATION"));
    }

    @Override
    public void handleJson(JSONObject json, int requestCode) {
        Log.d(logTag, "Registration response: " + json);
        // commit writes synchronously, so the flag is stored before LoginActivity starts; finish
        // drops this screen so Back does not return to the form.
        preferences.edit().putBoolean("IS_FIRST_TIME_LOGIN", true).commit();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void handleError(VolleyError error, int requestCode) {
        registerButton.setEnabled(true);
        AppUtils.showAlertDialog(this, AppUtils.getErrorMessage(error));
    }
}
