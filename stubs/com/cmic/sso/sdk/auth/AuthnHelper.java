/*
 * Stand-in for the CMCC carrier sign-in SDK. There is no carrier network here, so every token
 * and sign-in page request is answered with the carrier's failure.
 */
package com.cmic.sso.sdk.auth;

import android.content.Context;

import org.json.JSONObject;

import java.util.Map;

public class AuthnHelper {
    public static final String NO_NETWORK = "200027";

    private static AuthnHelper instance;

    public static synchronized AuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AuthnHelper();
        }
        return instance;
    }

    public void requestToken(String appId, String appKey, TokenListener listener) {
        listener.onGetTokenComplete(Integer.parseInt(NO_NETWORK), failure());
    }

    public void loginPage(String appId, String appKey, LoginPageInListener listener) {
        listener.onLoginPageInComplete(NO_NETWORK, failure());
    }

    private static JSONObject failure() {
        return new JSONObject(Map.of("resultCode", NO_NETWORK, "resultDesc", "no carrier network"));
    }
}
