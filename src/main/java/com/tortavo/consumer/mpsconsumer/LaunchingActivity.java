/*
 * Writes the acceptance flag into the same preferences file MainActivity reads, then starts
 * LoginActivity and closes itself. The flag is only ever set to true here.
 */
package com.tortavo.consumer.mpsconsumer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * First-start screen: shows the user agreement until it is accepted, then opens the sign-in screen.
 */
public class LaunchingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launching);
        Button acceptButton = (Button) findViewById(R.id.btnAcceptAgreement);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes the flag synchronously, so it is stored before the sign-in screen
                // starts.
                getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES", Context.MODE_PRIVATE).edit()
                        .putBoolean("IS_USER_AGREEMENT_ACCEPTED", true).commit();
                startActivity(new Intent(LaunchingActivity.this, LoginActivity.class));
                // finish removes this screen from the back stack, so Back from sign-in does not
                // bring the agreement back.
                finish();
            }
        });
    }
}
