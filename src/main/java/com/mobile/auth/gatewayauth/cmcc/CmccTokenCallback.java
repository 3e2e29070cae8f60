/*
 * Implements TokenListener. It takes an int code and a JSONObject in a native onGetTokenComplete
 * and keeps its CmccAuthHelper.
 */
package com.mobile.auth.gatewayauth.cmcc;

import com.cmic.sso.sdk.auth.TokenListener;

import org.json.JSONObject;

final class CmccTokenCallback implements TokenListener {
    final CmccAuthHelper owner;

    static {
        // The library is loaded first so the native callback is bound before a token result can
        // arrive.
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    CmccTokenCallback(CmccAuthHelper owner) {
        this.owner = owner;
    }

    @Override
    public final native void onGetTokenComplete(int code, JSONObject result);
}
