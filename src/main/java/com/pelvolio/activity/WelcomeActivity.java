/*
 * Shows the welcome layout; the activity holds no state or logic beyond setting its content view.
 */
package com.pelvolio.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvolio.R;

public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
    }
}
