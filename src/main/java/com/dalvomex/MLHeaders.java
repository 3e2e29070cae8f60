package com.dalvomex;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/** The headers every SDK request carries: the app's id and key, and a session token where needed. */
public final class MLHeaders {

    private MLHeaders() {
    }

    /** With the current user's session token, if someone is logged in. */
    public static Map<String, String> defaultHeaders() {
        return buildHeaders(true);
    }

    public static Map<String, String> buildHeaders(boolean withSession) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-ML-AppId", DalvoMex.getApplicationId());
        // Null until DalvoMex.initialize has run.
        headers.put("X-ML-APIKey", DalvoMex.clientKey);
        if (withSession) {
            MLUser user = MLUser.getCurrentUser();
            if (user != null) {
                putSessionToken(headers, user.getSessionToken());
            }
        }
        return headers;
    }

    /**
     * Uses only the given token and never looks at the current user's.
     */
    public static Map<String, String> sessionHeaders(String sessionToken) {
        Map<String, String> headers = buildHeaders(false);
        putSessionToken(headers, sessionToken);
        return headers;
    }

    /** An empty token leaves the headers as they are. */
    public static void putSessionToken(Map<String, String> headers, String sessionToken) {
        // A null or "" token adds no header, so a user without a token sends none.
        if (!TextUtils.isEmpty(sessionToken)) {
            headers.put("X-ML-Session-Token", sessionToken);
        }
    }
}
