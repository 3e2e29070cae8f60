/*
 * Turns server JSON responses into Circle and Comment models with Gson, using org.json only to
 * pick out sub-objects and re-serialise them as strings for Gson. parseCircles and parseCircle
 * attach comments and zans to circles and sort both oldest first, while parseComments gives each
 * comment a preview of its circle and sorts the comments newest first. Each parse method catches
 * every exception and returns null, so callers must treat null as a failed parse.
 */
package com.ixdelin.mobile.module.circle.data;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ixdelin.mobile.module.circle.models.Circle;
import com.ixdelin.mobile.module.circle.models.Comment;
import com.ixdelin.mobile.module.circle.models.Zan;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * circle json解析
 */
public class CircleJsonParser {
    /**
     * Orders comments by descending createdAt, and equal timestamps compare as 0, so
     * Collections.sort (which is stable) keeps their input order; for example, createdAt 100, 300,
     * 200 sorts to 300, 200, 100.
     */
    private static Comparator commentsNewestFirst = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            if (((Comment) o1).getCreatedAt() > ((Comment) o2).getCreatedAt()) {
                return -1;
            }

            return ((Comment) o1).getCreatedAt() == ((Comment) o2).getCreatedAt() ? 0 : 1;
        }
    };
    /**
     * Ascending counterpart of commentsNewestFirst; for example, 300, 100, 200 sorts to 100, 200,
     * 300.
     */
    private static Comparator commentsOldestFirst = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            if (((Comment) o1).getCreatedAt() > ((Comment) o2).getCreatedAt()) {
                return 1;
            }

            return ((Comment) o1).getCreatedAt() == ((Comment) o2).getCreatedAt() ? 0 : -1;
        }
    };
    /**
     * Same ascending createdAt order as commentsOldestFirst, applied to Zan objects.
     */
    private static Comparator zansOldestFirst = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            if (((Zan) o1).getCreatedAt() > ((Zan) o2).getCreatedAt()) {
                return 1;
            }

            return ((Zan) o1).getCreatedAt() == ((Zan) o2).getCreatedAt() ? 0 : -1;
        }
    };

    /**
     * Expects a "results" array of circles, plus "comments" and "zans" objects keyed by circle
     * objectId, each value being an array; a circle with no entry under a key has that list left
     * as Gson produced it.
     */
    public static ArrayList<Circle> parseCircles(String json) {
        Gson gson = new GsonBuilder().create();
        try {
            JSONObject jObj = new JSONObject(json);

            Type shuoListType = new TypeToken<ArrayList<Circle>>() {
            }.getType();
            // getString returns the array as JSON text, which Gson then parses; a missing
            // "results" throws and the method returns null.
            ArrayList<Circle> shuoList = gson.fromJson(jObj.getString("results"), shuoListType);

            Type commentsType = new TypeToken<ArrayList<Comment>>() {
            }.getType();
            Type zanType = new TypeToken<ArrayList<Zan>>() {
            }.getType();
            for (int i = 0; i < shuoList.size(); i++) {
                // When "results" is non-empty, both "comments" and "zans" must exist as objects,
                // even if empty, or getJSONObject throws and the whole call returns null.
                if (jObj.getJSONObject("comments").has(shuoList.get(i).getObjectId())) {
                    shuoList.get(i).setComments(gson.fromJson(jObj.getJSONObject("comments").getString(shuoList.get(i).getObjectId()), commentsType));
                    Collections.sort(shuoList.get(i).getComments(), commentsOldestFirst);
                }
                if (jObj.getJSONObject("zans").has(shuoList.get(i).getObjectId())) {
                    shuoList.get(i).setZans(gson.fromJson(jObj.getJSONObject("zans").getString(shuoList.get(i).getObjectId()), zanType));
                    Collections.sort(shuoList.get(i).getZans(), zansOldestFirst);
                }
            }

            return shuoList;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Expects a "results" array of comments and a "shuoMap" object keyed by each comment's shuoId;
     * comments whose shuoId is absent get no circle preview.
     */
    public static ArrayList<Comment> parseComments(String json) {
        Gson gson = new GsonBuilder().create();
        try {
            JSONObject jObj = new JSONObject(json);

            Type commentListType = new TypeToken<ArrayList<Comment>>() {
            }.getType();
            ArrayList<Comment> comments = gson.fromJson(jObj.getString("results"), commentListType);

            for (int i = 0; i < comments.size(); i++) {
                if (jObj.getJSONObject("shuoMap").has(comments.get(i).getShuoId())) {
                    JSONObject shuoObj = jObj.getJSONObject("shuoMap").getJSONObject(comments.get(i).getShuoId());
                    // Picks the preview in priority order: the circle's non-empty content, then a
                    // share-link placeholder if "share" is non-empty, otherwise an image
                    // placeholder.
                    if (!TextUtils.isEmpty(shuoObj.optString("content"))) {
                        comments.get(i).setCircleContent(shuoObj.getString("content"));
                    } else if (!TextUtils.isEmpty(shuoObj.optString("share"))) {
                        comments.get(i).setCircleContent("［分享链接］");
                    } else {
                        comments.get(i).setCircleContent("［图片］");
                    }
                }
            }

            // Sorting runs after the previews are set, and the newest comment comes first.
            Collections.sort(comments, commentsNewestFirst);

            return comments;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Requires a "results" object holding "shuo", "comments" and "zans"; if any of them is
     * missing, or the lists deserialise to null, the sort or setter throws and the method returns
     * null.
     */
    public static Circle parseCircle(String json) {
        Gson gson = new GsonBuilder().create();
        try {
            JSONObject jObj = new JSONObject(json);

            Type shuoType = new TypeToken<Circle>() {
            }.getType();
            Circle shuo = gson.fromJson(jObj.getJSONObject("results").getString("shuo"), shuoType);

            Type commentsType = new TypeToken<ArrayList<Comment>>() {
            }.getType();
            Type zanType = new TypeToken<ArrayList<Zan>>() {
            }.getType();
            shuo.setComments(gson.fromJson(jObj.getJSONObject("results").getString("comments"), commentsType));
            Collections.sort(shuo.getComments(), commentsOldestFirst);
            shuo.setZans(gson.fromJson(jObj.getJSONObject("results").getString("zans"), zanType));
            Collections.sort(shuo.getZans(), zansOldestFirst);

            return shuo;
        } catch (Exception e) {
            return null;
        }
    }
}
