package com.wellario.seattleclouds;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Starts the app App.appId of App.username: a screen that names that app.
 */
public class AppStarterActivity extends SCActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView label = new TextView(this);
        // App.appId and App.username are read once, on creation, so both must be set before this
        // activity starts.
        label.setText("Started app " + App.appId + " of " + App.username);
        setContentView(label);
    }
}
