/*
 * Holds the state of an agreement area: the context, text and title views, check box, root layout,
 * clause strings and UI config. Every behaviour is a native method. The constructor stores the
 * context and then runs d(), so each new instance starts its native setup at once. a(String, int)
 * returns a ClickableSpan for a URL and a position.
 */
package com.mobile.auth.gatewayauth.cmcc;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.auth.gatewayauth.AuthUIConfig;

public final class AgreementView {

    private Context context;
    private TextView protocolView;
    private String clauseText, clauseTitle, clauseUrl;
    private AuthUIConfig uiConfig;
    private TextView titleView;
    private CheckBox checkBox;
    private RelativeLayout rootView;
    private int style = 0;

    private native ClickableSpan a(String clauseUrl, int position);

    private native void d();

    public final native TextView a();

    public final native RelativeLayout b();

    public final native void c();

    static {
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    public AgreementView(Context context) {
        // The context is assigned before d() runs, so the field is already set when the native
        // setup starts.
        this.context = context;
        d();
    }
}
