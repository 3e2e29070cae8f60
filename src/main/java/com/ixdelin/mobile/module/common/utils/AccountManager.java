package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.dalvomex.im.MLParrot;
import com.ixdelin.mobile.module.common.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account (id and token) that web pages hand over; with no account id the user is a
 * guest.
 */
public class AccountManager {

    private static final AccountManager instance = new AccountManager();

    public static AccountManager getInstance() {
        return instance;
    }

    public boolean isGuest(Context context) {
        // Both a null id (nothing saved) and an empty one (saved after a sign-out) count as guest.
        return TextUtils.isEmpty(getAccountId(context));
    }

    public String getAccountId(Context context) {
        return PreferenceUtils.getString(context, "account", "id", null);
    }

    public String getAccountToken(Context context) {
        return PreferenceUtils.getString(context, "account", "token", null);
    }

    /** Initialises the IM client for the signed-in account (uninitialised for a guest). */
    public void initMessaging(Context context) {
        MLParrot.getInstance().init(context.getString(R.string.im_api_url), getAccountId(context));
    }

    /**
     * Saves the account of the page's user JSON ({"id": ..., "token": ...}; no id signs out) and
     * tells StateObserver whether a member is signed in; the IM client follows the account.
     */
    public void saveAccountInfo(Context context, String userInfo) {
        try {
            // On invalid JSON nothing is saved and no one is told; the failure is only logged.
            JSONObject json = new JSONObject(userInfo);
            // optString gives "" for a missing id, which isGuest then reads as signed out.
            String id = json.optString("id");
            PreferenceUtils.putString(context, "account", "id", id);
            PreferenceUtils.putString(context, "account", "token", json.optString("token"));
            // The preferences are written first, because apply() updates them in memory at once,
            // so the listener and the IM client see the new account.
            StateObserver.setEnabled(!TextUtils.isEmpty(id));
            initMessaging(context);
        } catch (JSONException e) {
            ToastUtils.log("saveAccountInfo: " + e.getMessage());
        }
    }
}
