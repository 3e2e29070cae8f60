/*
 * Relays a compound button's checked-state changes to a native handler and keeps the AgreementView
 * passed at construction.
 */
package com.mobile.auth.gatewayauth.cmcc;

import android.widget.CompoundButton;

final class AgreementCheckListener implements CompoundButton.OnCheckedChangeListener {
    final AgreementView owner;

    static {
        // The library must be loaded before onCheckedChanged can be called; if loading fails,
        // class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    AgreementCheckListener(AgreementView owner) {
        this.owner = owner;
    }

    @Override
    public final native void onCheckedChanged(CompoundButton buttonView, boolean isChecked);
}
