/*
 * Receives a string code and a JSONObject through LoginPageInListener and handles them natively.
 * It keeps the CmccAuthHelper it was built with.
 */
package com.mobile.auth.gatewayauth.cmcc;

import com.cmic.sso.sdk.auth.LoginPageInListener;

import org.json.JSONObject;

final class CmccLoginPageListener implements LoginPageInListener {
    final CmccAuthHelper owner;

    static {
        // The library is loaded first so onLoginPageInComplete is bound before the callback can
        // fire.
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    CmccLoginPageListener(CmccAuthHelper owner) {
        this.owner = owner;
    }

    @Override
    public final native void onLoginPageInComplete(String code, JSONObject res);
}
