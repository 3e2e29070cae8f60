/*
 * A CustomInterface click callback with a native onClick. It keeps the CmccAuthHelper it was built
 * with.
 */
package com.mobile.auth.gatewayauth.cmcc;

import android.content.Context;

import com.cmic.sso.sdk.utils.rglistener.CustomInterface;

final class CmccProtocolClickListener implements CustomInterface {
    final CmccAuthHelper owner;

    static {
        // The library is loaded first so the native onClick is bound before any click arrives.
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    CmccProtocolClickListener(CmccAuthHelper owner) {
        this.owner = owner;
    }

    @Override
    public final native void onClick(Context context);
}
