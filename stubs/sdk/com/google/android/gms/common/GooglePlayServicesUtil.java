// Stand-in for Google Play services' GooglePlayServicesUtil (sign-in service, not rebuilt): the
// services are always present.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    public static final int SUCCESS = 0;

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here; the real method checks the device.
        return SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode != SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }
}
