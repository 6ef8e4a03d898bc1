/*
 * Tests the My apps screen against the replacement app-builder server, which is started before
 * each test. It covers password sign-in, sign-out, an admin logging in as another user, tapping an
 * app link and restoring a saved sign-in on a new start. It also covers error toasts for a wrong
 * password, a stopped server and no network, the cached list shown while the server is down, and
 * sign-in through Facebook and Google accounts added to the device. The app list is read from the
 * last HTML the screen's WebView loaded. Tests that stop the server start it again in finally.
 */
package com.wellario.seattleclouds.scapp;

import static com.wellario.seattleclouds.Looping.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.AppStarterActivity;
import com.wellario.seattleclouds.R;
import com.wellario.stubs.AppBuilderServer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SCMyAppsActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Where the test expects the last fetched app list to be saved: under _previewer/appList
     * inside the files dir.
     */
    private final File cache = new File(app.getFilesDir(), "_previewer/appList/cache.html");

    @Before
    public void startServer() throws Exception {
        // Runs before every test; the failure tests stop the server and call this again in
        // finally.
        AppBuilderServer.start();
    }

    @Test
    public void passwordSignInShowsTheUsersAppsAndCachesThem() {
        SCMyAppsActivity activity = signIn("alice", "alice-pass");
        // The test expects alice's list to contain Coffee Corner; a password sign-in leaves
        // allowLoginAs false.
        assertTrue(waitForAppList(activity).contains("Coffee Corner"));
        assertTrue(App.isAuthenticated);
        assertFalse(App.allowLoginAs);
        // Polled, because the test allows the cache file to appear after the list is shown.
        waitFor(cache::exists);
    }

    @Test
    public void signOutDeletesTheCacheAndShowsTheLoginForm() {
        SCMyAppsActivity activity = signIn("alice", "alice-pass");
        waitForAppList(activity);
        waitFor(cache::exists);

        activity.findViewById(R.id.logoutBtn).performClick();
        // Checked without waiting: the logout click must delete the cache, clear
        // App.isAuthenticated and empty the password field before it returns.
        assertFalse(cache.exists());
        assertFalse(App.isAuthenticated);
        assertEquals("", ((EditText) activity.findViewById(R.id.passwordTextEdit)).getText().toString());
    }

    @Test
    public void adminLogsInAsAnotherUserButNotAsNobody() {
        SCMyAppsActivity activity = signIn("root", "root-pass");
        waitForAppList(activity);
        // The admin label reads "<admin> as <current user>"; right after signing in, both are
        // root.
        assertEquals("root as root", adminLabel(activity));

        logInAs(activity, "bob");
        assertTrue(waitForAppList(activity).contains("Bike Repair"));
        assertEquals("root as bob", adminLabel(activity));

        // An empty name must be refused: the user stays bob and the label does not change.
        logInAs(activity, "");
        assertEquals("bob", App.username);
        assertEquals("root as bob", adminLabel(activity));
    }

    @Test
    public void tapOnAnAppLinkStartsThatApp() {
        SCMyAppsActivity activity = signIn("alice", "alice-pass");
        waitForAppList(activity);
        WebView webView = activity.findViewById(R.id.myappsWebView);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "app://alice/1002");

        assertEquals("1002", App.appId);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppStarterActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is run through a new AppStarterActivity to check that its screen
        // names app 1002.
        Activity starter = Robolectric.buildActivity(AppStarterActivity.class, started).setup().get();
        assertTrue(shownText(starter).contains("1002"));
    }

    @Test
    public void newStartRestoresTheSignIn() {
        waitForAppList(signIn("alice", "alice-pass"));
        // Clearing the in-memory sign-in and calling onCreate again acts like a new start. The
        // values must come back from the login preferences that App.onCreate reads.
        App.isAuthenticated = false;
        App.username = "";
        App.password = "";

        ((App) app).onCreate();
        assertTrue(App.isAuthenticated);
        assertEquals("alice", App.username);
        // A new screen then shows alice's list without any form input.
        assertTrue(waitForAppList(launch()).contains("Coffee Corner"));
    }

    @Test
    public void failedSignInShowsWhy() throws Exception {
        // The three failures expect three texts: a wrong password gives login_auth_error, a
        // stopped server gives common_network_error, and no network gives common_no_network.
        signIn("alice", "wrong");
        assertEquals(app.getString(R.string.login_auth_error), waitForToast());

        AppBuilderServer.stop();
        try {
            // Reset so that waitForToast waits for the new toast instead of returning the previous
            // one.
            ShadowToast.reset();
            signIn("alice", "alice-pass");
            assertEquals(app.getString(R.string.common_network_error), waitForToast());

            ShadowToast.reset();
            // The server is still stopped, yet the expected text is common_no_network, so the
            // screen must check for a network before contacting the server.
            goOffline();
            signIn("alice", "alice-pass");
            assertEquals(app.getString(R.string.common_no_network), waitForToast());
        } finally {
            startServer();
        }
    }

    @Test
    public void serverDownShowsTheCachedListOrNoApps() throws Exception {
        waitForAppList(signIn("alice", "alice-pass"));
        waitFor(cache::exists);

        AppBuilderServer.stop();
        try {
            // Server stopped but network present: a new screen must show the cached list.
            assertTrue(waitForAppList(launch()).contains("Coffee Corner"));
            cache.delete();
            goOffline();
            // With neither cache nor network, the list shows No apps and the latest toast is the
            // no-network message.
            assertTrue(waitForAppList(launch()).contains("No apps"));
            assertEquals(app.getString(R.string.common_no_network), ShadowToast.getTextOfLatestToast());
        } finally {
            startServer();
        }
    }

    @Test
    public void facebookSignInOfAKnownEmailShowsThatAccountsApps() {
        // The test expects the server to map this account's e-mail to user bob.
        addAccount("bob@example.com", Facebook.ACCOUNT_TYPE, "first_name", "Bob");
        SCMyAppsActivity activity = launch();
        activity.findViewById(R.id.facebook_login_button).performClick();

        assertTrue(waitForAppList(activity).contains("Bike Repair"));
        assertEquals("bob", App.username);
    }

    @Test
    public void googleSignInWithThePickedAccountShowsThatAccountsApps() {
        addAccount("alice@example.com", GoogleAccountCredential.ACCOUNT_TYPE, "given_name", "Alice");
        SCMyAppsActivity activity = launch();
        activity.findViewById(R.id.google_login_button).performClick();

        // The Google button starts an account picker for a result; the test answers with alice's
        // e-mail as the picked account name.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "alice@example.com"));
        assertTrue(waitForAppList(activity).contains("Coffee Corner"));
        assertEquals("alice", App.username);
    }

    @Test
    public void socialSignInErrorsShowToastsAndKeepTheForm() {
        SCMyAppsActivity activity = launch();
        activity.findViewById(R.id.facebook_login_button).performClick();
        // With no Facebook account on the device, the error comes at once, so the toast is read
        // without waiting.
        assertEquals("No Facebook account on this device", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        addAccount("nobody@example.com", Facebook.ACCOUNT_TYPE, "first_name", "Nobody");
        activity.findViewById(R.id.facebook_login_button).performClick();
        // An e-mail the server does not know must give an error toast and leave the user signed
        // out, with the login button enabled and the Facebook button still clickable.
        assertEquals("No account for nobody@example.com", waitForToast());
        assertFalse(App.isAuthenticated);
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
        assertTrue(activity.findViewById(R.id.facebook_login_button).isClickable());
    }

    private static SCMyAppsActivity launch() {
        SCMyAppsActivity activity = Robolectric.buildActivity(SCMyAppsActivity.class).setup().get();
        // Idling after setup makes sure work posted while the screen started has run before the
        // test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private SCMyAppsActivity signIn(String username, String password) {
        SCMyAppsActivity activity = launch();
        ((EditText) activity.findViewById(R.id.usernameTextEdit)).setText(username);
        ((EditText) activity.findViewById(R.id.passwordTextEdit)).setText(password);
        // Only starts the sign-in; callers then wait for the list or a toast.
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    private void goOffline() {
        // A null active network makes ConnectivityManager report no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void logInAs(SCMyAppsActivity activity, String username) {
        activity.findViewById(R.id.login_as_btn).performClick();
        // The login-as button opens DialogUtil's prompt. That dialog's view is its EditText, so
        // the name set here is what OK passes to the listener.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(username);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work posted after OK.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void addAccount(String email, String type, String nameKey, String name) {
        Account account = new Account(email, type);
        AccountManager manager = AccountManager.get(app);
        shadowOf(manager).addAccount(account);
        // Stores the id and the provider's first-name key (first_name or given_name) that the
        // sign-in reads from the account.
        manager.setUserData(account, "id", "id-" + email);
        manager.setUserData(account, nameKey, name);
    }

    private static String adminLabel(Activity activity) {
        return ((TextView) activity.findViewById(R.id.admin_user_label)).getText().toString();
    }

    private static String shownText(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    private static String waitForAppList(Activity activity) {
        waitFor(() -> activity.findViewById(R.id.myappsWebView) != null
                && shadowOf((WebView) activity.findViewById(R.id.myappsWebView)).getLastLoadDataWithBaseURL() != null);
        WebView webView = activity.findViewById(R.id.myappsWebView);
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("https://" + App.SC_HOST_NAME, load.baseUrl);
        return load.data;
    }

    private static String waitForToast() {
        // Polls because some toasts appear only after a request finishes; ShadowToast keeps the
        // latest toast until it is reset.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
