package com.wellario.seattleclouds;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * The application: holds the previewer's settings and the signed-in user, kept across starts by
 * saveLoginInfo().
 */
public class App extends Application {
    /** The app-builder server; the system property "sc.host" points it elsewhere, e.g. at this machine. */
    public static final String SC_HOST_NAME = System.getProperty("sc.host", "appbuilder.example");

    public static boolean isPreviewer = true;
    public static String publisherId = "";
    public static String fbApiKey = "";

    /**
     * onCreate() restores these five fields and saveLoginInfo() stores them. A field added here is
     * lost on restart unless both methods are changed.
     */
    public static String username = "";
    public static String password = "";
    public static boolean isAuthenticated = false;
    public static String adminUserName = "";
    public static boolean allowLoginAs = false;

    /** The app started from the list. */
    public static String appId = "";

    private static final String LOGIN_PREFS = "login";

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // A key that was never saved gives the default, so a first start is signed out with empty
        // names.
        SharedPreferences prefs = getSharedPreferences(LOGIN_PREFS, MODE_PRIVATE);
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        isAuthenticated = prefs.getBoolean("isAuthenticated", false);
        adminUserName = prefs.getString("adminUserName", "");
        allowLoginAs = prefs.getBoolean("allowLoginAs", false);
    }

    public void saveLoginInfo() {
        // commit() writes synchronously, so the values are on disk when this returns.
        getSharedPreferences(LOGIN_PREFS, MODE_PRIVATE).edit()
                .putString("username", username)
                .putString("password", password)
                .putBoolean("isAuthenticated", isAuthenticated)
                .putString("adminUserName", adminUserName)
                .putBoolean("allowLoginAs", allowLoginAs)
                .commit();
    }

    /** The app's private storage. */
    public static String getUserProtectedStoragePath() {
        // instance is set only in onCreate(); a call before that throws NullPointerException.
        return instance.getFilesDir().getAbsolutePath();
    }

    /** The resources of the started app. */
    public static String getAppResourcesPath() {
        // For example, appId "1002" gives "<files dir>/apps/1002".
        return getUserProtectedStoragePath() + "/apps/" + appId;
    }
}
