// Stand-in for the Facebook SDK's SessionEvents (sign-in service, not rebuilt): nothing listens here.
package com.facebook.android;

public class SessionEvents {
    public static void onLoginSuccess() {
    }

    public static void onLoginError(String error) {
    }
}
