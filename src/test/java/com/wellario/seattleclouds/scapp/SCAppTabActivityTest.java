/*
 * Checks the tab screen: two tabs labelled My apps and About, with My apps selected first and
 * showing a login button. Switching to the second tab must start the About activity, whose text
 * begins with the app name.
 */
package com.wellario.seattleclouds.scapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.wellario.seattleclouds.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SCAppTabActivityTest {

    @Test
    public void startShowsMyAppsWithLoginFormAndAboutTab() {
        // setup() runs create, start and resume, so the tab host and the first tab's activity
        // exist before the checks.
        SCAppTabActivity activity = Robolectric.buildActivity(SCAppTabActivity.class).setup().get();
        TabHost tabHost = activity.getTabHost();
        assertEquals(2, tabHost.getTabWidget().getTabCount());
        assertEquals("My apps", tabLabel(tabHost, 0));
        assertEquals("About", tabLabel(tabHost, 1));
        assertEquals("myAppsTab", tabHost.getCurrentTabTag());

        Activity myApps = activity.getLocalActivityManager().getCurrentActivity();
        assertTrue(myApps instanceof SCMyAppsActivity);
        assertNotNull(myApps.findViewById(R.id.login_button));

        // Switching tabs makes the local activity manager start the About activity; idling runs
        // whatever it posted.
        tabHost.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        Activity about = activity.getLocalActivityManager().getCurrentActivity();
        assertTrue(about instanceof SCHomeActivity);
        // The About activity's only content is its text view, the first child of
        // android.R.id.content.
        TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().startsWith(about.getString(R.string.app_name)));
    }

    private static String tabLabel(TabHost tabHost, int index) {
        // The label is read from the tab indicator's android.R.id.title text view.
        View tab = tabHost.getTabWidget().getChildTabViewAt(index);
        return ((TextView) tab.findViewById(android.R.id.title)).getText().toString();
    }
}
