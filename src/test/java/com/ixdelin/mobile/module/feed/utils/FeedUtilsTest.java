/*
 * Robolectric tests for two feed helpers: the search history kept in the searchFeedHistory shared
 * preferences, and the short count formatter.
 */
package com.ixdelin.mobile.module.feed.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedUtilsTest {

    @Test
    public void searchHistoryKeepsTenNewestFirstAndClears() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 12; i++) {
            SearchHistory.recordSearch(context, "k" + i);
            // The 2 ms pause spaces consecutive records apart in time, so their recency order is
            // never a tie.
            Thread.sleep(2);
        }
        // Recording k0 again moves it to the front instead of adding a second copy. With twelve
        // distinct keys only the ten newest stay, so k1 and k2 drop out.
        SearchHistory.recordSearch(context, "k0");
        assertEquals(Arrays.asList("k0", "k11", "k10", "k9", "k8", "k7", "k6", "k5", "k4", "k3"),
                SearchHistory.getRecentSearches(context));
        // Exactly ten stored entries shows the dropped keys are gone from the preferences file,
        // not only from the returned list.
        assertEquals(10, context.getSharedPreferences("searchFeedHistory", 0).getAll().size());
        SearchHistory.clearSearches(context);
        assertEquals(0, SearchHistory.getRecentSearches(context).size());
    }

    @Test
    public void countFormatterGivesPlainKAndW() {
        assertEquals("999", CountFormatter.formatCount(999));
        // 1500 is 1.5 thousand, so it gives "1.5k". 25000 is 2.5 ten-thousands, so it gives
        // "2.5w". 999 stays plain.
        assertEquals("1.5k", CountFormatter.formatCount(1500));
        assertEquals("2.5w", CountFormatter.formatCount(25000));
    }
}
