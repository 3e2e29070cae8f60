/*
 * A ThreadUtils.CallbackTask, created by CmccAuthHelper.postTimeoutTask, whose native a() is its
 * work. It carries the helper, and the base task carries the helper's listener.
 */
package com.mobile.auth.gatewayauth.cmcc;

import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.utils.ThreadUtils;

final class CmccTimeoutTask extends ThreadUtils.CallbackTask {
    final CmccAuthHelper owner;

    static {
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    CmccTimeoutTask(CmccAuthHelper owner, TokenResultListener listener) {
        super(listener);
        this.owner = owner;
    }

    @Override
    protected final native void a();
}
