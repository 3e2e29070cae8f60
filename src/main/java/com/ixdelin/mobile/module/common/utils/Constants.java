package com.ixdelin.mobile.module.common.utils;

import com.ixdelin.mobile.module.common.CommonModule;
import com.ixdelin.mobile.module.common.R;

/**
 * DOMAIN_URL_FORMAT is read once, at class load, so CommonModule must already be set up.
 */
public class Constants {

    /** The app's web domain when the domain lookup names none (%s: the app id), from the settings. */
    public static final String DOMAIN_URL_FORMAT = CommonModule.getInstance().getString(R.string.domain_url_format);
}
