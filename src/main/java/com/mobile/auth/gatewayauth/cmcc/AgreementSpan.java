/*
 * A clickable text span whose click handling and draw-state styling are both native. Each span
 * keeps its owning AgreementView, a URL string and an integer position, all fixed when it is
 * constructed.
 */
package com.mobile.auth.gatewayauth.cmcc;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

final class AgreementSpan extends ClickableSpan {
    final int position;
    final String url;
    final AgreementView owner;

    static {
        // Loaded in the static block so both native overrides are bound before any click or draw
        // reaches this span.
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    AgreementSpan(AgreementView owner, String url, int position) {
        this.owner = owner;
        this.url = url;
        this.position = position;
    }

    @Override
    native public final void onClick(View widget);

    @Override
    public final native void updateDrawState(TextPaint ds);
}
