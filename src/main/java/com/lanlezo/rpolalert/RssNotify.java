/*
 * Turns a poll's result into Android notifications. After a successful poll, process clears the
 * error notification and then keeps either one summary notification, in the single type, or one
 * notification per feed entry. After a failed poll it posts an error notification when the stored
 * failure count is exactly three. Each notification has a string key whose hashCode is the
 * notification id and which, on Android O and later, also names its channel, so clearNotification
 * cancels by the same key.
 */
package com.lanlezo.rpolalert;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Date;

class RssNotify {
    /**
     * Compared with equality, so if the stored count rises by one per failed poll, the error is
     * posted once per streak rather than on every later failure.
     */
    private static final int sFailureCountNotify = 3;

    static void process(Context context, FeedEntryList feedEntryList, String error) {
        boolean singleNotification = SyncInfo.getNotifyType(context).equals("single");

        if (feedEntryList != null) {
            clearErrorNotification(context);
            if (singleNotification) {
                updateSingleNotification(context, feedEntryList);
                // Single mode returns here, so per-entry notifications are left untouched in this
                // mode.
                return;
            }
            for (FeedEntry entry: feedEntryList) {
                updateNotification(context, entry);
            }
        } else if (SyncInfo.getFailureCount(context) == sFailureCountNotify) {
            showErrorNotification(context, error);
        }
    }

    private static void showErrorNotification(Context context, String error) {
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // Cancels every notification, per-entry ones included, so only the error stays visible;
        // tapping it opens MainActivity.
        clearNotifications(context);
        setNotification(context, "error", context.getString(R.string.app_name), error, pendingIntent);
    }

    private static void clearErrorNotification(Context context) {
        clearNotification(context, "error");
    }

    /**
     * Counts active entries with new posts or messages; singleEntry ends as the last such entry in
     * feed order.
     */
    private static void updateSingleNotification(Context context, FeedEntryList feedEntryList) {
        FeedEntry singleEntry = null;
        int count = 0;
        int countNew = 0;
        for (FeedEntry entry: feedEntryList) {
            if ((entry.newPosts || entry.newMessages) && SyncInfo.getActive(context, entry)) {
                singleEntry = entry;

                // Only count entries updated since the last successful poll
                Date lastChecked = new Date(SyncInfo.getLastChecked(context));
                // A nonzero stored failure count keeps countNew at 0, so after failed polls the
                // summary is not posted again.
                if (SyncInfo.getFailureCount(context) == 0 && entry.date.after(lastChecked)) {
                    ++countNew;
                }

                ++count;
            }
        }

        // When no active entry has news, the summary notification is removed.
        if (count == 0) {
            clearNotification(context, "single");
            return;
        }

        // When nothing is newer than the last check, the existing summary stays as it is.
        if (countNew > 0) {
            String title;
            String text;
            String url;

            if (count == 1) {
                title = singleEntry.name;
                text = singleEntry.notificationText();
                url = singleEntry.url;
            } else {
                title = context.getString(R.string.app_name);
                text = context.getResources().getQuantityString(R.plurals.num_updates, count, count);
                // With several entries, the link is the last matching entry's URL cut at its final
                // slash, so a/b/c becomes a/b.
                url = singleEntry.url.substring(0, singleEntry.url.lastIndexOf("/"));
            }

            Intent intent = SyncInfo.getIntent(context, url);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            setNotification(context, "single", title, text, pendingIntent);
        }
    }

    /**
     * In per-entry mode, an entry with no new posts or messages loses its notification. An entry
     * updated before the last successful check, or one that is muted, keeps any notification it
     * already has.
     */
    private static void updateNotification(Context context, FeedEntry entry) {
        if (!(entry.newPosts || entry.newMessages)) {
            clearNotification(context, entry.id);
            return;
        }

        // Don't create notifications for entries updated before the last poll
        Date lastChecked = new Date(SyncInfo.getLastChecked(context));
        if (SyncInfo.getFailureCount(context) == 0 && entry.date.before(lastChecked)) {
            return;
        }

        if (!SyncInfo.getActive(context, entry)) {
            return;
        }

        Intent intent = SyncInfo.getIntent(context, entry.url);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        setNotification(context, entry.id, entry.name, entry.notificationText(), pendingIntent);
    }

    private static void setNotification(Context context, String channel, String title, String body, PendingIntent intent) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // Each key gets its own channel, and every channel is named after the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channel,
                    context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setDescription(context.getString(R.string.app_description));
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // setOnlyAlertOnce makes a notification posted again under the same id update silently
        // instead of alerting again.
        Notification notification = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true)
                .setContentIntent(intent)
                .setAutoCancel(SyncInfo.getNotifyAutoClear(context))
                .build();

        // Without the POST_NOTIFICATIONS grant, the notification is built but not posted.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(channel.hashCode(), notification);
        }
    }

    private static void clearNotification(Context context, String channel) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Uses the same hashCode id as setNotification, so it removes whatever was posted under
        // that key.
        notificationManager.cancel(channel.hashCode());
    }

    private static void clearNotifications(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancelAll();
    }
}
