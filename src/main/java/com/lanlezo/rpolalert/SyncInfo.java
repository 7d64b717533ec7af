/*
 * Wraps two SharedPreferences stores in static helpers: the default preferences hold sync
 * bookkeeping and user settings, and a private store records per-entry ignore state. Each store is
 * cached in a static field on first use, built from whatever Context is passed then. An entry is
 * active when its id is absent from the ignore store, quiet when it maps to an empty string, and
 * hidden when it maps to the entry's name. getIntent builds the view intent for opening a link.
 */
package com.lanlezo.rpolalert;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Browser;

import androidx.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

class SyncInfo {
    private static SharedPreferences mPreferences;
    // Entry id -> "" when quiet, or the entry name when hidden
    private static SharedPreferences mIgnoreList;

    private static SharedPreferences getPreferences(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return mPreferences;
    }

    private static SharedPreferences getIgnoreList(Context context) {
        if (mIgnoreList == null) {
            mIgnoreList = context.getSharedPreferences("com.lanlezo.rpolalert.ignorelist", Context.MODE_PRIVATE);
        }

        return mIgnoreList;
    }

    /**
     * Zeroes the check time and failure count but leaves last_result as it was; apply() writes in
     * the background.
     */
    static void init(Context context) {
        getPreferences(context)
                .edit()
                .putLong("last_checked", 0)
                .putInt("failure_count", 0)
                .apply();
    }

    /**
     * All three values go in one edit, so they are committed together.
     */
    static void setReadInfo(Context context, long lastChecked, int failureCount, String lastResult) {
        getPreferences(context)
                .edit()
                .putLong("last_checked", lastChecked)
                .putInt("failure_count", failureCount)
                .putString("last_result", lastResult)
                .apply();
    }

    static long getLastChecked(Context context) {
        return getPreferences(context).getLong("last_checked", 0);
    }

    static String getLastResult(Context context) {
        return getPreferences(context).getString("last_result", "");
    }

    static int getFailureCount(Context context) {
        return getPreferences(context).getInt("failure_count", 0);
    }

    static String getUrl(Context context) {
        return getPreferences(context).getString("feed_url", "");
    }

    /**
     * Reads the default preferences directly instead of through the cache, which is the same
     * store; missing means enabled.
     */
    static boolean getNotifyEnable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notify_enable", true);
    }

    static boolean getNotifyAutoClear(Context context) {
        return getPreferences(context).getBoolean("notify_auto_clear", true);
    }

    static String getNotifyType(Context context) {
        return getPreferences(context).getString("notify_type", "");
    }

    static String getTheme(Context context) {
        return getPreferences(context).getString("app_theme", "light");
    }

    static void setActive(Context context, FeedEntry entry) {
        setActive(context, entry.id);
    }

    /**
     * Removing the key restores an entry from either quiet or hidden.
     */
    static void setActive(Context context, String entryId) {
        getIgnoreList(context)
                .edit()
                .remove(entryId)
                .apply();
    }

    static void setQuiet(Context context, FeedEntry entry) {
        getIgnoreList(context)
                .edit()
                .putString(entry.id, "")
                .apply();
    }

    /**
     * If entry.name is empty this stores "", so the entry is treated as quiet, not hidden.
     */
    static void setHidden(Context context, FeedEntry entry) {
        getIgnoreList(context)
                .edit()
                .putString(entry.id, entry.name)
                .apply();
    }

    static boolean getActive(Context context, FeedEntry entry) {
        return !getIgnoreList(context).contains(entry.id);
    }

    /**
     * Both a missing id and a quiet entry read as "", so only hidden entries with a non-empty name
     * return true.
     */
    static boolean getHidden(Context context, FeedEntry entry) {
        return !getIgnoreList(context).getString(entry.id, "").isEmpty();
    }

    static Map<String, String> getAllHidden(Context context) {
        Map<String, String> result = new HashMap<>();
        Map<String, ?> allEntries = getIgnoreList(context).getAll();

        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            // getAll() returns values of any stored type, so non-String values are skipped before
            // the cast.
            if (entry.getValue() instanceof String) {
                String name = (String) entry.getValue();
                if (!name.isEmpty()) {
                    result.put(entry.getKey(), name);
                }
            }
        }

        return result;
    }

    static Intent getIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Needed so the activity can be started from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Off by default; the application id extra lets the browser reuse one tab for this app's
        // links.
        if (getPreferences(context).getBoolean("notify_single_tab", false)) {
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.lanlezo.rpolalert");
        }

        return intent;
    }
}
