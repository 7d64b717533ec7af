/*
 * Tests the settings screen by building SettingsActivity, optionally from a given intent, and
 * working on its SettingsFragment's preferences. Changes go through callChangeListener, which runs
 * the preference's change listener and returns its answer without storing the value, so stored
 * results show what the listener itself saved. Each start replaces mActivity, which the tests then
 * inspect for started activities, requested permissions and theme colours.
 */
package com.lanlezo.rpolalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Context mContext;
    private SettingsActivity mActivity;

    @Before
    public void setUp() {
        mContext = TestSupport.startApp();
    }

    private SettingsActivity.SettingsFragment start(Intent intent) {
        mActivity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The fragment sits in the container with id settings; the cast fails if another fragment
        // is there.
        return (SettingsActivity.SettingsFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void feedUrlIsStoredInItsNormalFormOrRefused() {
        FeedUrlPreference url = start(null).findPreference("feed_url");
        assertEquals("Not set", url.getSummary());
        Spanned help = (Spanned) url.getDialogMessage();
        // The help text holds exactly one link.
        assertEquals(1, help.getSpans(0, help.length(), URLSpan.class).length);

        // The listener returns false, so the preference does not store the raw text; the listener
        // saves a normal form instead, here switched to https with q=1 turned into q=3.
        assertFalse(url.callChangeListener("http://r.rpol.net/feeds.cgi?q=1abc123"));
        assertEquals("https://r.rpol.net/feeds.cgi?q=3abc123", SyncInfo.getUrl(mContext));
        assertEquals("Set", url.getSummary());
        // A q value beginning with 2 is rewritten to 3 in the same way.
        url.callChangeListener("https://rpol.net/feeds.cgi?q=2xyz");
        assertEquals("https://rpol.net/feeds.cgi?q=3xyz", SyncInfo.getUrl(mContext));

        // A q starting with 4 is refused: an error dialog shows and the stored URL keeps its last
        // value.
        assertFalse(url.callChangeListener("https://rpol.net/feeds.cgi?q=4xyz"));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("This is not a feed URL."));
        assertEquals("https://rpol.net/feeds.cgi?q=3xyz", SyncInfo.getUrl(mContext));

        // Clearing the field is let through to the preference.
        assertTrue(url.callChangeListener(""));
    }

    @Test
    public void themeChangeRestartsTheScreenInIt() {
        ListPreference theme = start(null).findPreference("app_theme");
        assertEquals("Light", theme.getSummary());
        // setValue follows only an accepted change, as the preference does for a user's pick.
        if (theme.callChangeListener("dark")) theme.setValue("dark");
        // The screen finishes and starts itself again so the new theme applies.
        assertTrue(mActivity.isFinishing());

        Intent restart = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
        // Starting from the restart intent checks that the new screen comes up in the dark
        // colours.
        start(restart);
        assertEquals(mContext.getColor(R.color.dark_notification_none), TestSupport.color(mActivity, R.attr.colorNotifyNone));
    }

    @Test
    public void enablingNotificationsAsksThePermission() {
        start(null).findPreference("notify_enable").callChangeListener(true);
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(SyncInfo.getNotifyEnable(mContext));
    }

    @Test
    public void hiddenEntriesAreListedAndShownAgain() {
        PreferenceCategory hidden = start(null).findPreference("hidden");
        assertEquals(1, hidden.getPreferenceCount());
        // With nothing hidden, the category holds one placeholder titled None.
        assertEquals("None", hidden.getPreference(0).getTitle());

        FeedEntry entry = TestSupport.feedEntry("3", "Zeta");
        SyncInfo.setHidden(mContext, entry);
        // A new start is expected to list the entry hidden after the first screen was built.
        SettingsActivity.SettingsFragment settings = start(null);
        hidden = settings.findPreference("hidden");
        assertEquals("Zeta", hidden.getPreference(0).getTitle());

        hidden.getPreference(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted.
        ShadowLooper.idleMainLooper();
        assertTrue(SyncInfo.getActive(mContext, entry));
        // The row is keyed by the entry's id, "3", and is gone once the entry is active again.
        assertNull(settings.findPreference("3"));
    }

    @Test
    public void upLeadsToTheMainScreen() {
        start(null);
        // Robolectric does not carry out the navigation itself: the Up button shows, and leads to the
        // parent that the manifest gives.
        assertTrue((mActivity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(MainActivity.class.getName(), mActivity.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
