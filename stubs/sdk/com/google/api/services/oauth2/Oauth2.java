// Stand-in for Google's OAuth2 API client (sign-in service, not rebuilt): userinfo().get().execute()
// answers from the device's account chosen in the credential, whose name is the e-mail and whose
// user data holds id, given_name, family_name and gender.
package com.google.api.services.oauth2;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.oauth2.model.Userinfo;

import java.io.IOException;

public class Oauth2 {
    private final GoogleAccountCredential credential;

    private Oauth2(GoogleAccountCredential credential) {
        this.credential = credential;
    }

    public Userinfo userinfo() {
        return new Userinfo();
    }

    public class Userinfo {
        public Get get() {
            return new Get();
        }
    }

    public class Get {
        /**
         * Unlike the real client, which calls Google's userinfo endpoint over HTTP, this reads the
         * selected device account's user data from AccountManager.
         */
        public com.google.api.services.oauth2.model.Userinfo execute() throws IOException {
            AccountManager manager = AccountManager.get(credential.getContext());
            for (Account account : manager.getAccountsByType(GoogleAccountCredential.ACCOUNT_TYPE)) {
                if (account.name.equals(credential.getSelectedAccountName())) {
                    return new com.google.api.services.oauth2.model.Userinfo(manager.getUserData(account, "id"),
                            account.name, manager.getUserData(account, "given_name"),
                            manager.getUserData(account, "family_name"), manager.getUserData(account, "gender"));
                }
            }
            throw new IOException("No Google account " + credential.getSelectedAccountName() + " on this device");
        }
    }

    public static class Builder {
        private final GoogleAccountCredential credential;

        /**
         * Transport, JSON factory and application name are ignored here, unlike the real builder.
         */
        public Builder(HttpTransport transport, JsonFactory jsonFactory, GoogleAccountCredential credential) {
            this.credential = credential;
        }

        public Builder setApplicationName(String applicationName) {
            return this;
        }

        public Oauth2 build() {
            return new Oauth2(credential);
        }
    }
}
