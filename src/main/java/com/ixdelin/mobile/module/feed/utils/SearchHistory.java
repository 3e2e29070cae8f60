/*
 * Keeps search keywords in a private preferences file, with each keyword as a key and its last
 * search time in milliseconds as the value. Searching a keyword again overwrites its time, so each
 * keyword is stored once. getRecentSearches reads everything, sorts newest first and returns at
 * most ten keywords. It also deletes every older entry from the file, so reading also trims the
 * history. clearSearches empties the file.
 */
package com.ixdelin.mobile.module.feed.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

public class SearchHistory {

    /**
     * Pairs a keyword with its timestamp so entries can be sorted by time.
     */
    static class HistoryEntry {
        public String keyword;
        public Long timestamp;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("searchFeedHistory", Context.MODE_PRIVATE);
    }

    public static void recordSearch(Context context, String keyword) {
        SharedPreferences preferences = getPreferences(context);
        // commit writes synchronously, so a following read sees the new entry.
        preferences.edit().putLong(keyword, System.currentTimeMillis()).commit();
    }

    public static ArrayList<String> getRecentSearches(Context context) {
        ArrayList<String> results = new ArrayList<>();

        SharedPreferences preferences = getPreferences(context);
        Map<String, ?> store = preferences.getAll();
        if (store != null && !store.isEmpty()) {

            Set<? extends Map.Entry<String, ?>> entries = store.entrySet();

            if (!entries.isEmpty()) {
                ArrayList<HistoryEntry> history = new ArrayList<>();
                for (Map.Entry<String, ?> entry : entries) {
                    HistoryEntry historyEntry = new HistoryEntry();
                    historyEntry.keyword = entry.getKey();
                    // Relies on every stored value being a Long, as recordSearch writes.
                    historyEntry.timestamp = (Long) entry.getValue();
                    history.add(historyEntry);
                }

                // Sorts by timestamp descending, so the newest searches come first.
                Collections.sort(history, new Comparator<HistoryEntry>() {

                    @Override
                    public int compare(HistoryEntry lhs, HistoryEntry rhs) {
                        if (lhs.timestamp > rhs.timestamp) {    // recent first
                            return -1;
                        }
                        if (lhs.timestamp < rhs.timestamp) {    // older last
                            return 1;
                        }
                        return 0;
                    }
                });

                SharedPreferences.Editor editor = preferences.edit();
                for (HistoryEntry entry : history) {
                    // Keeps the ten newest; with 13 stored keywords, 10 are returned and the 3
                    // oldest are removed from the file.
                    if (results.size() < 10) {
                        results.add(entry.keyword);
                    } else {
                        editor.remove(entry.keyword);
                    }
                }
                // Committed even when nothing was removed, which leaves the file unchanged.
                editor.commit();
            }
        }

        return results;
    }

    public static void clearSearches(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Removes every key in this preferences file, which holds only search history.
        preferences.edit().clear().commit();
    }
}
