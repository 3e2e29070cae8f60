package com.mobile.auth.gatewayauth.widget;

import android.app.Dialog;
import android.content.Context;

/**
 * The dialog shown while a carrier request runs.
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        // Showing a Dialog needs an activity context, not an application one.
        super(context);
    }
}
