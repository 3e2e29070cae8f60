/*
 * Keeps a user's fields and session token, and the app-wide current user: getCurrentUser loads it
 * once from the SDK preferences, persist writes it back and makes it current, and onDeleteResult
 * clears both. Server answers pass through onSaveResult and applyServerData, which lifts the
 * session token out of the field data. The object's lock guards its own data; MLUser.class guards
 * the current user and its stored copy.
 */
package com.dalvomex;

import com.dalvomex.sdk.JsonConvertible;
import com.dalvomex.sdk.ObjectEncoder;
import com.dalvomex.sdk.ValueEncoder;
import com.dalvomex.utils.PreferencesUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user (class _User). The current user, with the session token of its log-in, is kept in the
 * SDK's preferences.
 */
public class MLUser extends MLObject {

    private static final String CURRENT_USER_KEY = "currentUser";

    /**
     * Written only under the MLUser.class lock, by getCurrentUser, persist and onDeleteResult.
     */
    static MLUser currentUser;

    private String sessionToken;

    public MLUser() {
        super("_User");
    }

    public static synchronized MLUser getCurrentUser() {
        // Only a call that finds no user reads storage; a missing entry keeps it null, so the next
        // call reads again.
        if (currentUser == null) {
            String stored = PreferencesUtils.getString(DalvoMex.getApplicationContext(),
                    DalvoMex.getPreferencesName(), CURRENT_USER_KEY, null);
            try {
                currentUser = stored == null ? null : MLObject.<MLUser>fromJson(new JSONObject(stored), "_User", true);
            } catch (JSONException e) {
                // A stored value that is not valid JSON counts as no current user.
                currentUser = null;
            }
        }
        return currentUser;
    }

    public String getUserName() {
        return (String) get("username");
    }

    public void setUserName(String username) {
        put("username", username);
    }

    public String getPassword() {
        return (String) get("password");
    }

    public void setPassword(String password) {
        put("password", password);
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public boolean isAuthenticated() {
        return sessionToken != null;
    }

    /** The accounts linked to this user by provider, e.g. {"anonymous": {"id": "..."}}; null if none. */
    public JSONObject getAuthData() {
        return (JSONObject) get("authData");
    }

    public void setAuthData(JSONObject authData) {
        put("authData", authData);
    }

    public Map<String, Object> getLinkedAuthData() {
        Map<String, Object> linked = new HashMap<>();
        JSONObject authData = getAuthData();
        if (authData != null) {
            Iterator<String> providers = authData.keys();
            while (providers.hasNext()) {
                String provider = providers.next();
                linked.put(provider, authData.opt(provider));
            }
        }
        return linked;
    }

    /**
     * Written straight into the server data, not queued as a change, so no save sends it; the
     * current user's stored copy is rewritten to match.
     */
    public void setEmailVerified(boolean emailVerified) {
        synchronized (lock) {
            serverData.put("emailVerified", emailVerified);
        }
        if (this == currentUser) persist();
    }

    /** Takes the other user's fields as changes of this one. */
    public void copyFrom(MLUser user) {
        // Each field goes through put, so it counts as an unsaved change of this user, not as
        // server data.
        for (String key : user.keySet()) {
            put(key, user.get(key));
        }
    }

    /** Forgets the object id, the data and the changes. */
    public void resetState() {
        // The session token is left as it is.
        synchronized (lock) {
            objectId = null;
            serverData.clear();
        }
        markClean();
    }

    /** Becomes the other user: its id, its fields as server data, its session. */
    public void mergeFrom(MLUser user) {
        synchronized (lock) {
            objectId = user.getObjectId();
            // Fields land in the server data, not as changes, and nothing is persisted here.
            for (String key : user.keySet()) {
                serverData.put(key, user.get(key));
            }
            sessionToken = user.getSessionToken();
        }
    }

    /** Drops the changes not yet saved. */
    public void markClean() {
        synchronized (lock) {
            // The queue is left holding one empty map rather than none.
            operationSetQueue.clear();
            operationSetQueue.add(new HashMap<String, JsonConvertible>());
        }
    }

    /** A log-in answered: the user it names becomes the current user. */
    public MLUser fromAuthResult(JSONObject result, Map<String, JsonConvertible> fields) {
        MLUser user = new MLUser();
        // A null field map becomes an empty one; the new user is not current during onSaveResult,
        // so the persist below is what stores it.
        user.onSaveResult(result, fields == null ? new HashMap<String, JsonConvertible>() : fields);
        user.persist();
        return user;
    }

    /** A sign-up answered: this user is now saved and logged in. */
    public void onUpdateResult(JSONObject result, Map<String, JsonConvertible> fields) {
        // If this is already the current user, onSaveResult has persisted it once; persist then
        // stores it again and makes it current either way.
        onSaveResult(result, fields);
        persist();
    }

    @Override
    public void onSaveResult(JSONObject result, Map<String, JsonConvertible> operations) {
        super.onSaveResult(result, operations);
        if (this == currentUser) persist();
    }

    @Override
    public void onDeleteResult() {
        super.onDeleteResult();
        // Checked under the class lock so it cannot race persist or getCurrentUser setting the
        // user.
        synchronized (MLUser.class) {
            if (this == currentUser) {
                currentUser = null;
                PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(),
                        CURRENT_USER_KEY, null);
            }
        }
    }

    @Override
    protected void applyServerData(JSONObject json) {
        super.applyServerData(json);
        if (json.has("sessionToken")) {
            // The token moves into its own field for getSessionToken and isAuthenticated, and the
            // field data keeps no copy.
            sessionToken = json.optString("sessionToken");
            serverData.remove("sessionToken");
        }
    }

    /** Makes this the current user and stores it, without its password. */
    public void persist() {
        JSONObject json;
        synchronized (lock) {
            // A copy, so removing the password and adding objectId and sessionToken leave the live
            // server data untouched.
            Map<String, Object> data = new HashMap<>(serverData);
            data.remove("password");
            data.put("objectId", objectId);
            data.put("sessionToken", sessionToken);
            json = (JSONObject) ValueEncoder.encodeValue(data, ObjectEncoder.getInstance());
        }
        // The object lock is released before the class lock is taken, so the two are never held
        // together here.
        synchronized (MLUser.class) {
            currentUser = this;
            PreferencesUtils.putString(DalvoMex.getApplicationContext(), DalvoMex.getPreferencesName(),
                    CURRENT_USER_KEY, json.toString());
        }
    }
}
