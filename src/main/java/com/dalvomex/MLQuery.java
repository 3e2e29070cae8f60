package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.sdk.JsonEncodeContext;
import com.dalvomex.sdk.ObjectEncoder;
import com.dalvomex.sdk.ValueEncoder;
import com.dalvomex.utils.JSONBuilder;
import com.dalvomex.utils.Md5;
import com.dalvomex.utils.PreferencesUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * A query for the objects of one class. Its last answer is cached in the SDK's preferences under
 * the query's own JSON, for the cache policies.
 */
public class MLQuery<T extends MLObject> {

    public enum CachePolicy {
        IGNORE_CACHE, CACHE_ONLY, NETWORK_ONLY, CACHE_ELSE_NETWORK, NETWORK_ELSE_CACHE, CACHE_THEN_NETWORK
    }

    private final String className;
    private final Map<String, Object> where = new HashMap<>();
    private Set<String> selectedKeys;
    /**
     * Without a policy set, the cache is ignored.
     */
    private CachePolicy cachePolicy = CachePolicy.IGNORE_CACHE;
    private QueryStat queryStat;

    public MLQuery(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public MLQuery<T> whereGreaterThan(String key, Object value) {
        Object constraint = where.get(key);
        // A plain value already stored for the key is replaced. Repeated calls share one
        // constraint, and a second $gt overwrites the first.
        if (!(constraint instanceof QueryConstraint)) {
            constraint = new QueryConstraint();
            where.put(key, constraint);
        }
        ((QueryConstraint) constraint).operators.put("$gt", value);
        return this;
    }

    /** Only these fields come back; the objects are then partial. */
    public MLQuery<T> selectKeys(Collection<String> keys) {
        // Copied into a set: duplicates are dropped, and later changes to the caller's collection
        // don't reach the query.
        selectedKeys = new HashSet<>(keys);
        return this;
    }

    public Set<String> getSelectedKeys() {
        return selectedKeys;
    }

    public CachePolicy getCachePolicy() {
        return cachePolicy;
    }

    public void setCachePolicy(CachePolicy cachePolicy) {
        this.cachePolicy = cachePolicy;
    }

    public QueryStat getQueryStat() {
        return queryStat;
    }

    public void setQueryStat(QueryStat queryStat) {
        this.queryStat = queryStat;
    }

    /** {"className": ..., "where": {...}} and, with selected keys, "keys": "a,b". */
    public JSONObject toJson() {
        JSONBuilder builder = new JSONBuilder()
                .putAlways("className", className)
                .putAlways("where", ValueEncoder.encodeValue(where, ObjectEncoder.getInstance()));
        if (selectedKeys != null) {
            // {"a", "b"} gives "a,b", in the set's iteration order.
            builder.putAlways("keys", TextUtils.join(",", selectedKeys));
        }
        return builder.build();
    }

    /** A run starts. */
    public void prepare() {
        // Timing happens only when a QueryStat is set; every step checks for null.
        if (queryStat != null) queryStat.startTime = System.currentTimeMillis();
    }

    public void onNetworkResponse() {
        // Measured from the start: started at 1000, answered at 1300 gives 300.
        if (queryStat != null) queryStat.networkTime = System.currentTimeMillis() - queryStat.startTime;
    }

    public void onResultsParsed() {
        if (queryStat != null) {
            // Network time is subtracted: parsed at 1450 gives 1450 - 1000 - 300 = 150. Needs
            // prepare and onNetworkResponse to have run first.
            queryStat.parseTime = System.currentTimeMillis() - queryStat.startTime - queryStat.networkTime;
        }
    }

    private String cacheKey() {
        // Same class, constraints and keys give the same entry; any change to the query gives a
        // different one.
        return "query." + Md5.encode(toJson().toString());
    }

    public String loadCache() {
        // Null when nothing is cached for this query.
        return PreferencesUtils.getString(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(),
                cacheKey(), null);
    }

    /** Null clears the cache. */
    public void saveCache(JSONObject answer) {
        PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(),
                cacheKey(), answer == null ? null : answer.toString());
    }

    /** The operators on one field, e.g. {"$gt": 5}. */
    public static class QueryConstraint {

        /**
         * Operator to operand; one entry per operator.
         */
        private final Map<String, Object> operators = new HashMap<>();

        public JSONObject encode(JsonEncodeContext context) {
            // The cast assumes a map encodes as a JSONObject.
            return (JSONObject) ValueEncoder.encodeValue(operators, context);
        }
    }

    /** The times of a run, and a listener told of each object as it is parsed. */
    public static class QueryStat {

        public interface Listener {
            void onObjectParsed(MLObject object);
        }

        private final Listener listener;
        /**
         * All three stay 0 until a run sets them.
         */
        private long startTime;
        private long networkTime;
        private long parseTime;

        public QueryStat(Listener listener) {
            this.listener = listener;
        }

        public Listener getListener() {
            return listener;
        }

        /** Milliseconds from the start to the server's answer. */
        public long getNetworkTime() {
            return networkTime;
        }

        /** Milliseconds from the answer to the parsed objects. */
        public long getParseTime() {
            return parseTime;
        }
    }
}
