package com.ixdelin.mobile.module.common.models;

import com.ixdelin.mobile.module.common.CommonModule;

import java.io.Serializable;

/**
 * One entry of the app's module list (res/raw/modules.json): its title, its icon (a mipmap name),
 * the activity that shows it and its tag.
 */
public class Module implements Serializable {

    /**
     * Serializable so a module can travel as an intent extra, as WithdrawalCodeActivity reads
     * "module".
     */
    private String title;
    private String icon;
    private String activityClassFullName;
    private String tag;

    public String getTitle() {
        return title;
    }

    public int getDrawableResID() {
        CommonModule app = CommonModule.getInstance();
        // Looked up by name at run time; answers 0 when the app has no mipmap of that name.
        return app.getResources().getIdentifier(icon, "mipmap", app.getPackageName());
    }

    public String getActivityClassFullName() {
        return activityClassFullName;
    }

    public String getTag() {
        return tag;
    }
}
