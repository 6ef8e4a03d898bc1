// Stand-in for the Facebook SDK's Facebook class (sign-in service, not rebuilt): the Facebook user
// of this device is the first account of type ACCOUNT_TYPE, whose user data holds id, first_name,
// last_name and gender; its name is the e-mail.
package com.facebook.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
    public static final String ACCOUNT_TYPE = "com.facebook.auth.login";

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String appId;
    private Context context;
    private Account account;

    public Facebook(String appId) {
        this.appId = appId;
    }

    /**
     * Unlike the SDK, which opens a login dialog, this stub signs in the first device account of
     * ACCOUNT_TYPE at once and ignores permissions and activityCode.
     */
    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        context = activity.getApplicationContext();
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            listener.onFacebookError(new FacebookError("No Facebook account on this device"));
            return;
        }
        account = accounts[0];
        listener.onComplete(new Bundle());
    }

    public boolean isSessionValid() {
        return account != null;
    }

    /** Only "me": the signed-in user as JSON. */
    public String request(String graphPath) throws MalformedURLException, IOException {
        // No Graph API call is made: only "me" is answered, built from the account's user data.
        if (account == null || !graphPath.equals("me")) {
            throw new IOException("No session for " + graphPath + " (app " + appId + ")");
        }
        AccountManager manager = AccountManager.get(context);
        try {
            JSONObject me = new JSONObject().put("email", account.name);
            for (String key : new String[] {"id", "first_name", "last_name", "gender"}) {
                String value = manager.getUserData(account, key);
                me.put(key, value == null ? "" : value);
            }
            return me.toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public String logout(Context context) throws MalformedURLException, IOException {
        account = null;
        return "true";
    }
}
