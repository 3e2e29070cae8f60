/*
 * Stand-in for the CMCC carrier sign-in SDK: receives a token result, its code and JSON body.
 */
package com.cmic.sso.sdk.auth;

import org.json.JSONObject;

public interface TokenListener {
    void onGetTokenComplete(int code, JSONObject result);
}
