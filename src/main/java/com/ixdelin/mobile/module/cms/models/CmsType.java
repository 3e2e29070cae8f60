package com.ixdelin.mobile.module.cms.models;

/**
 * One cms category: its id, its name and whether it is the selected one.
 */
public class CmsType {

    private String id;
    private String name;
    /**
     * Comes with the data, and nothing here changes it.
     */
    private boolean selected;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }
}
