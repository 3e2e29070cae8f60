/*
 * A CustomInterface click callback with a native onClick. It carries its CmccAuthHelper, a raw
 * HashMap of parameters and a string key, all fixed at construction.
 */
package com.mobile.auth.gatewayauth.cmcc;

import android.content.Context;

import com.cmic.sso.sdk.utils.rglistener.CustomInterface;

import java.util.HashMap;

final class CmccLogClickListener implements CustomInterface {
    final CmccAuthHelper owner;
    final String key;
    /**
     * This is a raw HashMap, so nothing here checks the types of its keys or values.
     */
    final HashMap params;

    static {
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    CmccLogClickListener(CmccAuthHelper owner, HashMap params, String key) {
        this.owner = owner;
        this.params = params;
        this.key = key;
    }

    @Override
    public final native void onClick(Context context);
}
