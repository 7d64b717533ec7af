/*
 * Runs one poll of the user's feed and chains the next poll through WorkManager. start enqueues an
 * immediate RssWorker job under a unique name, and the worker calls run. run fetches the feed
 * through RssPoll, hands the result or an error text to RssNotify, schedules the next poll a
 * minute later and stores the outcome through SyncInfo. No next poll is scheduled when
 * notifications are off or when failures reach the stop count.
 */
package com.lanlezo.rpolalert;

import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

class RssManager {
    /**
     * Number of consecutive failures at which polling is no longer rescheduled.
     */
    private static final int sFailureCountStop = 5;
    /**
     * Delay between polls in milliseconds, which is one minute.
     */
    private static final long sPollInterval = 60000;

    static void init(Context context) {
        SyncInfo.init(context);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancelAll();
    }

    static void start(Context context) {
        scheduleNext(context, 0);
    }

    private static void scheduleNext(Context context, long interval) {
        Constraints conditions = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RssWorker.class)
                .setConstraints(conditions)
                .setInitialDelay(interval, TimeUnit.MILLISECONDS)
                .build();

        WorkManager manager = WorkManager.getInstance(context);
        // With REPLACE under one unique name, a new request drops any poll still waiting, so only
        // one chain of polls exists; each job waits for a network connection.
        manager.beginUniqueWork("rpolalert_poll", ExistingWorkPolicy.REPLACE, request).enqueue();
    }

    static boolean run(Context context) {
        Log.i("RPoL Alert", "polling rpol.net");

        String lastResult;
        long lastChecked = 0;

        String url = SyncInfo.getUrl(context);
        // An empty URL ends the run without polling or rescheduling, and the worker then reports
        // failure.
        if (url.isEmpty()) {
            return false;
        }

        int failureCount = SyncInfo.getFailureCount(context);
        FeedEntryList feedEntryList = null;
        try {
            feedEntryList = RssPoll.poll(url);
            // On success, the last result is the list's text rather than an error message, and
            // it is stored through setReadInfo.
            lastResult = feedEntryList.toString();
            lastChecked = new Date().getTime();
            // A success resets the streak, so later failures count from zero again.
            failureCount = 0;
        }
        catch (XmlPullParserException | ParseException e) {
            e.printStackTrace();
            lastResult = context.getString(R.string.parse_error);
            ++failureCount;
        } catch (IOException e) {
            e.printStackTrace();
            lastResult = context.getString(R.string.server_error);
            ++failureCount;
        }

        // RssNotify runs before setReadInfo, so any failure count or last-checked time it reads
        // from SyncInfo is the one stored before this run's values are saved.
        if (SyncInfo.getNotifyEnable(context)) {
            RssNotify.process(context, feedEntryList, lastResult);
            // For example, with four earlier failures a fifth makes failureCount 5, and no further
            // poll is scheduled until start is called again.
            if (failureCount < sFailureCountStop) {
                scheduleNext(context, sPollInterval);
            }
        }

        // After a failed poll, lastChecked stays 0 and is passed on as 0.
        SyncInfo.setReadInfo(context, lastChecked, failureCount, lastResult);
        return true;
    }
}
