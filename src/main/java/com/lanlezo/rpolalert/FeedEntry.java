/*
 * Holds one feed item parsed from JSON and turns it back into JSON under the same seven keys, so a
 * list written by toString can be read again by fromJSONObject. Entries sort by category, then
 * name, then id. The entry's two flags decide its status text and a theme color attribute. Its
 * date becomes a relative age for recent times and a full date otherwise.
 */
package com.lanlezo.rpolalert;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class FeedEntry implements Comparable<FeedEntry> {
    /**
     * Uses English month names whatever the device locale is, e.g. a full month name, the day and
     * a four-digit year.
     */
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
    static final int CAT_GAMES = 1;
    static final int CAT_FORUMS = 2;

    String id;
    String name;
    String url;
    Date date;
    int category;
    boolean newPosts;
    boolean newMessages;

    /**
     * Chooses the text from the age in milliseconds, and integer division truncates. For example,
     * a diff of 150000 ms is under 3600000, so it gives the date_minutes plural with 150000 /
     * 60000 = 2. A diff of 86400000 or more gives the full date.
     */
    static String applyDateFormat(Context context, Date date) {
        Date now = new Date();
        long diff = now.getTime() - date.getTime();

        // A negative diff means the date is after the current time, so no relative wording
        // applies.
        if (diff < 0)
            // A date in the future gets the standard date format
            return sDateFormat.format(date);
        else if (diff < 10000)
            // If less than 10 seconds
            return context.getString(R.string.date_now);
        else if (diff < 60 * 1000)
            // If less than 1 minute
            return context.getString(R.string.date_less_than_a_minute);
        else if (diff < 60 * 60 * 1000)
            // If less than 1 hour
            return context.getResources().getQuantityString(R.plurals.date_minutes, (int) (diff / (60 * 1000)), (int) (diff / (60 * 1000)));
        else if (diff < 24 * 60 * 60 * 1000)
            // If less than 1 day
            return context.getResources().getQuantityString(R.plurals.date_hours, (int) (diff / (60 * 60 * 1000)), (int) (diff / (60 * 60 * 1000)));
        else
            // Return it in the standard date format
            return sDateFormat.format(date);
    }

    /**
     * A missing key gets a default: an empty string, a date of 0 ms (the epoch), category 0
     * (neither CAT_GAMES nor CAT_FORUMS), or false. So id is never null here, which compareTo
     * relies on.
     */
    static FeedEntry fromJSONObject(JSONObject jsonObject) {
        FeedEntry entry = new FeedEntry();
        entry.id = jsonObject.optString("id", "");
        entry.date = new Date(jsonObject.optLong("date", 0));
        entry.name = jsonObject.optString("name", "");
        entry.url = jsonObject.optString("url", "");
        entry.category = jsonObject.optInt("category", 0);
        entry.newPosts = jsonObject.optBoolean("newPosts", false);
        entry.newMessages = jsonObject.optBoolean("newMessages", false);
        return entry;
    }

    @Override
    public String toString() {
        // The date is stored as epoch milliseconds, which matches what fromJSONObject reads back
        // with optLong.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.id);
            jsonObject.put("date", this.date.getTime());
            jsonObject.put("name", this.name);
            jsonObject.put("url", this.url);
            jsonObject.put("category", this.category);
            jsonObject.put("newPosts", this.newPosts);
            jsonObject.put("newMessages", this.newMessages);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public int compareTo(FeedEntry o) {
        // Categories sort in ascending order, so category 0 comes first, then CAT_GAMES (1), then
        // CAT_FORUMS (2).
        if (this.category != o.category) return Integer.compare(this.category, o.category);

        // When the names are equal, or this name is null, the id breaks the tie. For example, two
        // games both named "Quest" with ids "b" and "a" sort as "a", then "b".
        if (this.name == null || this.name.equals(o.name)) return this.id.compareTo(o.id);
        return this.name.compareTo(o.name);
    }

    String notificationText() {
        // The both-flags case must be tested first, because either single-flag test would also
        // match it.
        if (this.newPosts && this.newMessages) return "New public and private messages";
        if (this.newPosts) return "New public messages";
        if (this.newMessages) return "New private messages";

        return "No new messages";
    }

    /**
     * Returns a theme attribute id rather than a color. The caller has to resolve it against the
     * current theme. colorNotifyQuiet is never chosen here.
     */
    int notificationColorAttr() {
        if (this.newPosts && this.newMessages) return R.attr.colorNotifyBoth;
        if (this.newPosts) return R.attr.colorNotifyPublic;
        if (this.newMessages) return R.attr.colorNotifyPrivate;

        return R.attr.colorNotifyNone;
    }

    String getDateText(Context context) {
        return applyDateFormat(context, this.date);
    }
}
