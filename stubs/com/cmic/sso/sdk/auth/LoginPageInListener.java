/*
 * Stand-in for the CMCC carrier sign-in SDK: receives the result of opening its sign-in page.
 */
package com.cmic.sso.sdk.auth;

import org.json.JSONObject;

public interface LoginPageInListener {
    void onLoginPageInComplete(String code, JSONObject result);
}
