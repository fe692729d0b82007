/*
 * Shows directions in an embedded WebView from the device's current position, read from a
 * LocationTracker, to the latitude and longitude passed in the launching intent. The Flag extra
 * only changes the back label: "active" shows "Parking Sessions", and in either case the back text
 * ends this screen through the default back handling.
 */
package com.tortavo.consumer.mpsconsumer;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.communication.LocationTracker;

public class NavigateActivity extends Activity {
    LocationTracker locationHelper;
    TextView backTextView;
    private void navigateBack(){
        super.onBackPressed();
    }

    private void returnToParkingSessions(){
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigate);
        WebView webview = (WebView) findViewById(R.id.navigateWebView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.color_mps_blue_status_bar));
        }
        webview.getSettings();
        // A plain WebViewClient keeps page navigation inside the WebView, and JavaScript is
        // enabled for the map page.
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        Intent i = getIntent();
        // Bundle.getDouble yields 0.0 when the key is absent.
        Double destinationLatitude = i.getExtras().getDouble("Latitude");
        Double destinationLongitude = i.getExtras().getDouble("Longitude");
        i.getStringExtra("Municipality");
        final String flag = i.getExtras().getString("Flag");
        locationHelper = new LocationTracker(this);
        // saddr is the start point and daddr the destination, each written as latitude,longitude.
        webview.loadUrl("https://maps.google.com/maps?saddr="+locationHelper.getLatitude()+","+locationHelper.getLongitude()+"&daddr="+destinationLatitude+","+destinationLongitude);
        backTextView = (TextView)findViewById(R.id.textViewBackToNearBy);
        if(flag.equalsIgnoreCase("active")){
            backTextView.setText("Parking Sessions");
        }
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches call the superclass back handling, so only the label differs.
                if(flag.equalsIgnoreCase("active")){
                returnToParkingSessions();
                } else {
                    navigateBack();
                }
            }
        });
    }
}
