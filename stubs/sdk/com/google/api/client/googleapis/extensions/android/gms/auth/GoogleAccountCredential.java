// Stand-in for the Google API client's GoogleAccountCredential (sign-in service, not rebuilt): it
// only remembers the chosen account of type ACCOUNT_TYPE; the account picker is the system's.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

public class GoogleAccountCredential {
    public static final String ACCOUNT_TYPE = "com.google";

    private final Context context;
    private String accountName;

    private GoogleAccountCredential(Context context) {
        this.context = context;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, String... scopes) {
        // The scopes are ignored here; the real credential requests tokens for them.
        return new GoogleAccountCredential(context.getApplicationContext());
    }

    public Context getContext() {
        return context;
    }

    public void setSelectedAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getSelectedAccountName() {
        return accountName;
    }

    public Intent newChooseAccountIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[] {ACCOUNT_TYPE}, null, null, null, null);
    }
}
