package com.ixdelin.mobile.module.cms.utils;

import com.ixdelin.mobile.module.cms.R;
import com.ixdelin.mobile.module.common.CommonModule;

/**
 * The cms settings of res/values/mcms_settings.xml.
 */
public class CmsConfig {

    /** Whether the first of the user's categories stays in place and cannot be deleted. */
    public static boolean isFirstCategoryFixed() {
        // Read from resources on each call, so it follows the current configuration. It needs
        // CommonModule to have been created already.
        return CommonModule.getInstance().getResources().getBoolean(R.bool.mcms_first_category_fixed);
    }
}
