/*
 * Stand-in for the CMCC carrier sign-in SDK: a click hook on its sign-in page.
 */
package com.cmic.sso.sdk.utils.rglistener;

import android.content.Context;

public interface CustomInterface {
    void onClick(Context context);
}
