/*
 * Exercises the feed poll end to end against a local server: RssManager.start schedules it through
 * WorkManager, while RssManager.run polls at once on the test thread. Results are read back from
 * SyncInfo, from the shadow notification manager and from the unique work named rpolalert_poll,
 * whose states tell whether a next poll was queued. setUp grants the notification permission so
 * notification checks depend only on the app's own settings.
 */
package com.lanlezo.rpolalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PollTest {
    /**
     * Two entries in different categories; Tavern's time carries a +01:00 offset so zone handling
     * shows in the stored date.
     */
    private static final String FEED = TestSupport.feed(
            TestSupport.entry(7, "Dragon Keep", "Games", "2026-12-01T10:00:00Z", "New public messages"),
            TestSupport.entry(9, "Tavern", "Forums", "2026-12-01T11:00:00+01:00", "New private messages"));

    private Context mContext;
    private HttpServer mServer;

    @Before
    public void setUp() {
        mContext = TestSupport.startApp();
        shadowOf((Application) mContext).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop(0);
    }

    /**
     * Each call replaces mServer, so a test that serves twice stops the old server itself.
     */
    private void serve(String body) throws Exception {
        mServer = TestSupport.serve(body);
        TestSupport.setFeedUrl(mContext, TestSupport.url(mServer));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pollThroughWorkManagerStoresEntriesAndQueuesTheNext() throws Exception {
        serve(FEED);
        RssManager.start(mContext);
        // The first stored check time marks the end of the poll run by WorkManager.
        TestSupport.waitFor(() -> SyncInfo.getLastChecked(mContext) != 0);

        FeedEntryList entries = FeedEntryList.fromString(SyncInfo.getLastResult(mContext));
        assertEquals(2, entries.size());
        FeedEntry game = entries.get(0);
        assertEquals("7", game.id);
        assertEquals("Dragon Keep", game.name);
        // The URL comes from the entry's link, and the id from the game number in the entry's id
        // tag.
        assertEquals("https://rpol.net/game.cgi?gi=7", game.url);
        assertEquals(FeedEntry.CAT_GAMES, game.category);
        // "New public messages" gives newPosts without newMessages.
        assertTrue(game.newPosts);
        assertFalse(game.newMessages);
        assertEquals(FeedEntry.CAT_FORUMS, entries.get(1).category);
        // 11:00 at +01:00 is 10:00 UTC on 1 December 2026: 20788 days after 1970 plus 10 hours is
        // 1796119200 seconds, stored here in milliseconds.
        assertEquals(1796119200000L, entries.get(1).date.getTime());
        assertEquals(0, SyncInfo.getFailureCount(mContext));

        // After a good poll the next one is queued.
        TestSupport.waitFor(() -> states().contains(WorkInfo.State.ENQUEUED));
    }

    @Test
    public void withNotificationsOffAPollStoresTheEntriesButNotifiesAndQueuesNothing() throws Exception {
        serve(FEED);
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("notify_enable", false).commit();
        // run() polls without WorkManager, so an empty state list means this poll queued nothing.
        RssManager.run(mContext);
        assertEquals(2, FeedEntryList.fromString(SyncInfo.getLastResult(mContext)).size());
        assertTrue(notifications().isEmpty());
        assertTrue(states().isEmpty());
    }

    @Test
    public void failedPollsStoreTheirErrorNotifyOnceAndStopAfterFive() throws Exception {
        serve("<feed><entry><title>Broken");
        // run() returns true even when the feed cannot be parsed.
        assertTrue(RssManager.run(mContext));
        assertEquals(mContext.getString(R.string.parse_error), SyncInfo.getLastResult(mContext));
        assertEquals(1, SyncInfo.getFailureCount(mContext));
        // The check time stays 0, since no poll has succeeded.
        assertEquals(0, SyncInfo.getLastChecked(mContext));
        assertTrue(states().contains(WorkInfo.State.ENQUEUED));
        // A first failure stores its error without notifying.
        assertTrue(notifications().isEmpty());

        // Nothing listens on port 1.
        TestSupport.setFeedUrl(mContext, "http://127.0.0.1:1/feed");
        // The failure count is set to 3, so this refused connection is the fourth failure, the one
        // expected to post the error notification.
        SyncInfo.setReadInfo(mContext, 0, 3, "");
        RssManager.run(mContext);
        assertEquals(mContext.getString(R.string.server_error), SyncInfo.getLastResult(mContext));
        assertEquals(4, SyncInfo.getFailureCount(mContext));
        assertEquals(1, notifications().size());
        assertEquals(mContext.getString(R.string.server_error), notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        // The queued work is cancelled and the call waits for that to finish, so any queued state
        // seen afterwards comes from the next run.
        WorkManager.getInstance(mContext).cancelUniqueWork("rpolalert_poll").getResult().get();
        RssManager.run(mContext);
        assertEquals(5, SyncInfo.getFailureCount(mContext));
        // At five failures no further poll is queued.
        assertFalse(states().contains(WorkInfo.State.ENQUEUED));
    }

    @Test
    public void notifiesEachNewEntryOrOneSummaryAndNotQuietEntries() throws Exception {
        serve(FEED);
        RssManager.run(mContext);
        assertEquals(List.of("Dragon Keep", "Tavern"), titles());
        // Auto-cancel makes each notification close when tapped.
        assertTrue((notifications().get(0).flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // A later poll posts nothing again for entries older than the last check.
        RssManager.run(mContext);
        assertEquals(2, notifications().size());

        // init() clears the posted notifications, and the next run treats the same entries as new
        // again.
        RssManager.init(mContext);
        assertTrue(notifications().isEmpty());
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("notify_type", "single").commit();
        RssManager.run(mContext);
        // The summary is titled with the app name and counts the entries.
        assertEquals(List.of("RPoL Alert"), titles());
        assertEquals("2 games and forums have new messages", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        RssManager.init(mContext);
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("notify_type", "multiple").commit();
        // Entry 0 is Dragon Keep; quieting it leaves only Tavern notified.
        SyncInfo.setQuiet(mContext, FeedEntryList.fromString(SyncInfo.getLastResult(mContext)).get(0));
        RssManager.run(mContext);
        assertEquals(List.of("Tavern"), titles());

        // An entry with no news left loses its notification.
        mServer.stop(0);
        serve(TestSupport.feed(TestSupport.entry(9, "Tavern", "Forums", "2026-12-01T10:00:00Z", "No new messages")));
        RssManager.run(mContext);
        assertTrue(notifications().isEmpty());
    }

    private List<String> titles() {
        // Sorting keeps the check independent of posting order.
        return notifications().stream().map(n -> n.extras.getString(Notification.EXTRA_TITLE)).sorted().collect(Collectors.toList());
    }

    private List<WorkInfo.State> states() {
        try {
            // get() blocks for WorkManager's answer; its checked exceptions are rethrown as
            // AssertionError so a failure shows its cause.
            return WorkManager.getInstance(mContext).getWorkInfosForUniqueWork("rpolalert_poll").get()
                    .stream().map(WorkInfo::getState).collect(Collectors.toList());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
