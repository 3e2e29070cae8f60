package com.dalvomex;

import org.json.JSONObject;

public final class MLAnonymousUtils {

    private MLAnonymousUtils() {
    }

    /** Whether the user is an anonymous one: its auth data names the provider "anonymous". */
    public static boolean isLinked(MLUser user) {
        JSONObject authData = user.getAuthData();
        // A user without auth data is never anonymous.
        return authData != null && authData.has("anonymous");
    }
}
