/*
 * Reads the custom circle definitions once from the raw resource R.raw.custom and keeps them in a
 * static list that later calls return directly. Each element of the "customCircles" array becomes
 * a CustomCircleItem, and absent fields fall back to the opt* defaults: empty string, false or 0.
 * A parse failure returns null.
 */
package com.ixdelin.mobile.module.circle.data;

import android.content.Context;

import com.ixdelin.mobile.module.circle.R;
import com.ixdelin.mobile.module.circle.models.CustomCircleItem;
import com.ixdelin.mobile.module.common.utils.StreamUtils;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomCircleLoader {
    /**
     * Static and shared by every caller, and the same list instance is returned each time, so a
     * caller that changes it changes what later calls get.
     */
    private static ArrayList<CustomCircleItem> cachedCustomCircles;

    public static ArrayList<CustomCircleItem> loadCustomCircles(Context context) {
        if (cachedCustomCircles == null) {
            cachedCustomCircles = new ArrayList<>();
            InputStream inputStream = context.getResources().openRawResource(R.raw.custom);
            String json = StreamUtils.readToString(inputStream);
            try {
                JSONObject jObj = new JSONObject(json);
                JSONArray customs = jObj.getJSONArray("customCircles");
                for (int i = 0; i < customs.length(); i++) {
                    CustomCircleItem item = new CustomCircleItem();
                    item.setId(customs.getJSONObject(i).optString("id"));
                    item.setTitle(customs.getJSONObject(i).optString("title"));
                    item.setEnable(customs.getJSONObject(i).optBoolean("enable"));
                    item.setIndex(customs.getJSONObject(i).optInt("index"));
                    // The filter is set only when "circleFilter" is present and non-empty; for
                    // example, an empty array leaves the item's filter at its default.
                    if (customs.getJSONObject(i).has("circleFilter")) {
                        JSONArray array = customs.getJSONObject(i).getJSONArray("circleFilter");
                        if (array.length() > 0) {
                            ArrayList<String> circleFilter = new ArrayList<>();
                            for (int j = 0; j < array.length(); j++) {
                                // optString turns a non-string element into its string form, so 5
                                // becomes "5".
                                circleFilter.add(array.optString(j));
                            }
                            item.setCircleFilter(circleFilter);
                        }

                    }
                    cachedCustomCircles.add(item);
                }
                return cachedCustomCircles;
            } catch (Exception e) {
                return null;
            }
        }

        return cachedCustomCircles;
    }
}
