/*
 * Stand-in for the CUCC carrier sign-in SDK. There is no carrier network here, so every token and
 * pre-login request is answered with the carrier's failure.
 */
package com.unicom.xiaowo.login;

import android.content.Context;

import org.json.JSONObject;

import java.util.Map;

public class UniAuthHelper {
    public static final String NO_NETWORK = "1";

    private static UniAuthHelper instance;

    public static synchronized UniAuthHelper getInstance(Context context) {
        if (instance == null) {
            instance = new UniAuthHelper();
        }
        return instance;
    }

    public void requestToken(String appId, String appSecret, b_2 callback) {
        callback.a(failure());
    }

    public void preLogin(String appId, String appSecret, a_2 listener) {
        listener.a(failure());
    }

    private static String failure() {
        return new JSONObject(Map.of("resultCode", NO_NETWORK, "resultMsg", "no carrier network")).toString();
    }
}
