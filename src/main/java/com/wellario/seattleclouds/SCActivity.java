package com.wellario.seattleclouds;

import android.app.Activity;

/**
 * Base class of the app's screens.
 */
public class SCActivity extends Activity {
}
