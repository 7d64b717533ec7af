/*
 * Robolectric tests of the main screen, run against a feed served on the loopback address by
 * TestSupport. Each test starts MainActivity through start(), which keeps the controller in
 * mController so tearDown can pause it; tearDown also stops any server a test opened. Polls run on
 * their own, so tests wait on visible results with TestSupport.waitFor, which pumps the main
 * looper between checks. Tests that need stored state write preferences and SyncInfo before
 * calling start().
 */
package com.lanlezo.rpolalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Browser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context mContext;
    private HttpServer mServer;
    /**
     * Holds the latest activity started; a second start() replaces it, so tests pause the old one
     * first.
     */
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() {
        mContext = TestSupport.startApp();
    }

    @After
    public void tearDown() {
        // Pausing stops the screen's refresh thread.
        if (mController != null) mController.pause();
        // A zero delay closes the server at once and frees its port.
        if (mServer != null) mServer.stop(0);
    }

    private MainActivity start() {
        // setup() brings the activity to the resumed state; the tests expect a poll to begin from
        // there without further calls.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        return mController.get();
    }

    /**
     * Starts the app on a feed of two games, a hidden game and a forum, one game quiet, and waits
     * for the list.
     */
    private RecyclerView startOnFeed() throws Exception {
        // All four entries share one date, so the expected order comes from category and name
        // alone: Alpha and Zeta (games) ahead of Tavern (forum).
        mServer = TestSupport.serve(TestSupport.feed(
                TestSupport.entry(3, "Zeta", "Games", "2026-12-01T10:00:00Z", "New public and private messages"),
                TestSupport.entry(9, "Tavern", "Forums", "2026-12-01T10:00:00Z", "No new messages"),
                TestSupport.entry(6, "Secret", "Games", "2026-12-01T10:00:00Z", "New public messages"),
                TestSupport.entry(5, "Alpha", "Games", "2026-12-01T10:00:00Z", "New private messages")));
        TestSupport.setFeedUrl(mContext, TestSupport.url(mServer));
        // Secret is hidden before the start, which is why the wait below looks for three rows
        // rather than four.
        SyncInfo.setHidden(mContext, TestSupport.feedEntry("6", "Secret"));
        // Alpha is made quiet, so its row is expected to show the mute icon.
        SyncInfo.setQuiet(mContext, TestSupport.feedEntry("5", "Alpha"));
        RecyclerView list = start().findViewById(R.id.lyt_game_list);
        TestSupport.waitFor(() -> list.getChildCount() == 3);
        return list;
    }

    /**
     * Throws if the id is missing from the view or is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void startsInTheChosenThemeWithTheNoUrlPanel() {
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_no_url).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lyt_main).getVisibility());
        assertEquals(mContext.getColor(R.color.light_notification_none), TestSupport.color(activity, R.attr.colorNotifyNone));

        ((ViewGroup) activity.findViewById(R.id.lyt_no_url)).getChildAt(1).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The first activity is paused before a second one starts, so only one refresh runs when
        // the stored dark theme is applied.
        mController.pause();
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("app_theme", "dark").commit();
        assertEquals(mContext.getColor(R.color.dark_notification_none), TestSupport.color(start(), R.attr.colorNotifyNone));
    }

    @Test
    public void listsEntriesByCategoryAndNameWithTheirState() throws Exception {
        RecyclerView list = startOnFeed();
        MainActivity activity = mController.get();
        assertEquals(View.GONE, activity.findViewById(R.id.lyt_no_url).getVisibility());
        // Right after a successful poll the timestamp reads "now".
        assertEquals("Last checked: now", text(activity.getWindow().getDecorView(), R.id.txt_timestamp));

        View alpha = list.getChildAt(0);
        assertEquals("Alpha", text(alpha, R.id.txt_name));
        assertEquals("December 1, 2026", text(alpha, R.id.txt_time));
        assertEquals("New private messages", text(alpha, R.id.txt_status));
        // The name colour follows the kind of news: the private colour for Alpha, the both colour
        // for Zeta's public and private messages.
        assertEquals(mContext.getColor(R.color.light_notification_private), ((TextView) alpha.findViewById(R.id.txt_name)).getCurrentTextColor());
        assertEquals(View.VISIBLE, alpha.findViewById(R.id.img_mute).getVisibility());

        View zeta = list.getChildAt(1);
        assertEquals("Zeta", text(zeta, R.id.txt_name));
        assertEquals(mContext.getColor(R.color.light_notification_both), ((TextView) zeta.findViewById(R.id.txt_name)).getCurrentTextColor());
        assertEquals(View.GONE, zeta.findViewById(R.id.img_mute).getVisibility());
        assertEquals("Tavern", text(list.getChildAt(2), R.id.txt_name));
    }

    @Test
    public void startClearsThePollStateAndShowsNeverBeforeTheFirstPoll() throws Exception {
        TestSupport.setFeedUrl(mContext, "http://127.0.0.1:1/feed");
        // The second argument is the failure count, as the poll tests show; five failures and an
        // error are stored so that starting the screen has something to clear.
        SyncInfo.setReadInfo(mContext, 0, 5, "The server could not be reached.");
        // Offline, the poll waits for the network.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no network the poll does not finish, so the timestamp can only read "never" if the
        // start itself wiped the stored error.
        View screen = start().getWindow().getDecorView();
        TestSupport.waitFor(() -> text(screen, R.id.txt_timestamp).equals("Last checked: never"));
    }

    @Test
    public void showsTheStoredErrorAndRefreshPollsAgain() throws Exception {
        // Nothing listens on port 1.
        TestSupport.setFeedUrl(mContext, "http://127.0.0.1:1/feed");
        MainActivity activity = start();
        // A refused connection shows the server error text in the timestamp field instead of a
        // time.
        TestSupport.waitFor(() -> text(activity.getWindow().getDecorView(), R.id.txt_timestamp).equals(mContext.getString(R.string.server_error)));
        assertEquals(1, SyncInfo.getFailureCount(mContext));

        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.lyt_main)).getChildAt(0)).getChildAt(1).performClick();
        // The count reaching 2 shows that the refresh ran a new poll.
        TestSupport.waitFor(() -> SyncInfo.getFailureCount(mContext) == 2);
    }

    @Test
    public void tappingARowOpensItsUrl() throws Exception {
        RecyclerView list = startOnFeed();
        ShadowActivity activity = shadowOf(mController.get());
        // Child 1 is Zeta, game 3, after the sort checked in the listing test.
        list.getChildAt(1).performClick();
        Intent intent = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://rpol.net/game.cgi?gi=3", intent.getDataString());
        // By default no application id goes with the link.
        assertNull(intent.getStringExtra(Browser.EXTRA_APPLICATION_ID));

        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("notify_single_tab", true).commit();
        list.getChildAt(1).performClick();
        // With notify_single_tab set, the package name goes along as the application id, which
        // lets a browser reuse one tab for this app's links.
        assertEquals("com.lanlezo.rpolalert", activity.getNextStartedActivity().getStringExtra(Browser.EXTRA_APPLICATION_ID));
    }

    @Test
    public void entryMenuMutesUnmutesAndHides() throws Exception {
        RecyclerView list = startOnFeed();
        MainActivity activity = mController.get();

        // Zeta starts with notifications on, so only the disable item is visible.
        ContextMenuBuilder menu = longPress(list.getChildAt(1));
        assertFalse(menu.findItem(R.id.mnu_enable_notifications).isVisible());
        assertTrue(activity.onContextItemSelected(menu.findItem(R.id.mnu_disable_notifications)));
        closeMenu(menu);
        // The mute icon is expected only after the menu closes and the screen refreshes again.
        TestSupport.waitFor(() -> list.getChildAt(1).findViewById(R.id.img_mute).getVisibility() == View.VISIBLE);

        menu = longPress(list.getChildAt(1));
        assertFalse(menu.findItem(R.id.mnu_disable_notifications).isVisible());
        activity.onContextItemSelected(menu.findItem(R.id.mnu_enable_notifications));
        closeMenu(menu);
        TestSupport.waitFor(() -> list.getChildAt(1).findViewById(R.id.img_mute).getVisibility() == View.GONE);

        menu = longPress(list.getChildAt(1));
        activity.onContextItemSelected(menu.findItem(R.id.mnu_hide));
        closeMenu(menu);
        // Hiding removes Zeta from the list and records it in the hidden map, keyed by id with the
        // name as value.
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        assertEquals("Zeta", SyncInfo.getAllHidden(mContext).get("3"));
    }

    /**
     * Builds the row's context menu as the window does on a long press.
     */
    private ContextMenuBuilder longPress(View row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(mController.get());
        // createContextMenu runs the row's context-menu creation into this builder, as a long
        // press would.
        row.createContextMenu(menu);
        return menu;
    }

    /**
     * Closes the menu after a user's pause, once the screen's refreshes, stopped while it was open,
     * have ended; they start again.
     */
    private void closeMenu(ContextMenuBuilder menu) throws InterruptedException {
        // The field is read by name, so renaming it in MainActivity breaks this helper; the loop
        // checks every 50 ms until the refresh reports it has stopped.
        Periodic refreshes = ReflectionHelpers.getField(mController.get(), "mGuiPeriodic");
        while (refreshes.isRunning()) Thread.sleep(50);
        mController.get().onContextMenuClosed(menu);
    }

    @Test
    public void optionsMenuOpensSettingsAndAbout() {
        MainActivity activity = start();
        // A bare MenuBuilder lets the test fill and select menu items without an action bar.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.mnu_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onOptionsItemSelected(menu.findItem(R.id.mnu_about));
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The about dialog's message must carry the app name and version.
        assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().contains("RPoL Alert 1.3.3"));
    }

    @Test
    public void deniedNotificationPermissionTurnsNotificationsOff() {
        MainActivity activity = start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Starting the screen without the permission granted asks for POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Denial switches the stored notification setting off and shows a dialog.
        assertFalse(SyncInfo.getNotifyEnable(mContext));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        mController.pause();
        // Once notifications are off, a new start asks for nothing.
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }
}
