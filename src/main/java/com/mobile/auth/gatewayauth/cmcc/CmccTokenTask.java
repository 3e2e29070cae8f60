/*
 * A ThreadUtils.CallbackTask whose native a() is its work. It holds a token response JSONObject
 * and the CmccTokenCallback it belongs to, and the TokenResultListener goes to the base task.
 */
package com.mobile.auth.gatewayauth.cmcc;

import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.utils.ThreadUtils;

import org.json.JSONObject;

final class CmccTokenTask extends ThreadUtils.CallbackTask {
    final JSONObject response;
    final CmccTokenCallback tokenCallback;

    static {
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    CmccTokenTask(CmccTokenCallback tokenCallback, TokenResultListener listener, JSONObject response) {
        // Java requires super(listener) to come first, so tokenCallback and response are set only
        // after the base task holds the listener.
        super(listener);
        this.tokenCallback = tokenCallback;
        this.response = response;
    }

    @Override
    protected final native void a();
}
