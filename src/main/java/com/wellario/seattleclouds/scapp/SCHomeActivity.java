/*
 * Shows the About tab as a single text view with 32 px padding on each side, holding the app name,
 * a blank line and the about text, both read from string resources.
 */
package com.wellario.seattleclouds.scapp;

import android.os.Bundle;
import android.widget.TextView;

import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.SCActivity;

/**
 * The "About" tab: what the app is.
 */
public class SCHomeActivity extends SCActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView about = new TextView(this);
        about.setPadding(32, 32, 32, 32);
        about.setText(getString(R.string.app_name) + "\n\n" + getString(R.string.about_text));
        setContentView(about);
    }
}
