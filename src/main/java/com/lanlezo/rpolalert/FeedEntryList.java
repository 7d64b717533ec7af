/*
 * A list of FeedEntry objects that round-trips through a JSON array string. fromString parses each
 * array element with FeedEntry.fromJSONObject. toString joins each entry's own JSON with commas
 * inside brackets.
 */
package com.lanlezo.rpolalert;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

class FeedEntryList extends ArrayList<FeedEntry> {
    static FeedEntryList fromString(String jsonString) {
        FeedEntryList list = new FeedEntryList();

        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(FeedEntry.fromJSONObject(jsonArray.getJSONObject(i)));
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Gives null, not an empty list, when the text is not a JSON array or an element is not an
        // object. Callers must handle null.
        return null;
    }

    @Override
    public String toString() {
        StringBuilder objectString = new StringBuilder("[");
        // The separator is empty for the first entry and a comma after it, so no comma comes
        // before the first item or after the last.
        String separator = "";
        for (FeedEntry entry : this) {
            objectString.append(separator).append(entry.toString());
            separator = ",";
        }
        objectString.append("]");
        return objectString.toString();
    }
}
