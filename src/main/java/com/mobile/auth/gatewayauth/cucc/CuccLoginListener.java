/*
 * Implements a_2 through one native a(String) and keeps the CuccAuthHelper passed at construction.
 */
package com.mobile.auth.gatewayauth.cucc;

import com.unicom.xiaowo.login.a_2;

final class CuccLoginListener implements a_2 {
    final CuccAuthHelper owner;

    static {
        // The library is loaded first so the native a(String) is bound before it is called.
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    CuccLoginListener(CuccAuthHelper owner) {
        this.owner = owner;
    }

    @Override
    public final native void a(String param);
}
