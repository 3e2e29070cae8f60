/*
 * Implements b_2 with two native a overloads, one taking a result string and one taking a string
 * with a Throwable. It keeps the CuccAuthHelper it was built with.
 */
package com.mobile.auth.gatewayauth.cucc;

import com.unicom.xiaowo.login.b_2;

final class CuccLoginCallback implements b_2 {
    final CuccAuthHelper owner;

    static {
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    CuccLoginCallback(CuccAuthHelper owner) {
        this.owner = owner;
    }

    @Override
    public final native void a(String result);

    @Override
    public final native void a(String result, Throwable t);
}
