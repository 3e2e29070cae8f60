package com.ixdelin.mobile.module.common.models;

/**
 * A module shown as a web page: its content (the page address), module name, navigation title,
 * whether the bar is hidden and whether the page needs the user's identity.
 */
public class CustomModule extends Module {

    /**
     * Nothing in this class sets these fields; they hold what the module entry was read with, and
     * the booleans are false unless set.
     */
    private String content;
    private String module;
    private String navTitle;
    private boolean hideBar;
    private boolean needIdentify;

    public String getContent() {
        return content;
    }

    public String getModule() {
        return module;
    }

    public String getNavTitle() {
        return navTitle;
    }

    public boolean isHideBar() {
        return hideBar;
    }

    public boolean isNeedIdentify() {
        return needIdentify;
    }
}
