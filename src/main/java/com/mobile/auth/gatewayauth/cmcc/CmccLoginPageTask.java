/*
 * A ThreadUtils.CallbackTask whose native a() is the work it runs. It carries a
 * CmccLoginPageListener and a page URL string, and the TokenResultListener goes to the base task.
 */
package com.mobile.auth.gatewayauth.cmcc;

import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.utils.ThreadUtils;

final class CmccLoginPageTask extends ThreadUtils.CallbackTask {
    final String pageUrl;
    final CmccLoginPageListener pageListener;

    static {
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    CmccLoginPageTask(CmccLoginPageListener pageListener, TokenResultListener listener, String pageUrl) {
        // Java requires super(listener) to come first, so the base task holds the listener before
        // pageListener and pageUrl are set.
        super(listener);
        this.pageListener = pageListener;
        this.pageUrl = pageUrl;
    }

    @Override
    protected final native void a();
}
