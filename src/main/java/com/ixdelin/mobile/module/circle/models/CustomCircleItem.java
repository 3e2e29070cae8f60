/*
 * A record of one custom circle entry: its id, title, whether it is enabled, its index and its
 * filter strings, filled through the setters.
 */
package com.ixdelin.mobile.module.circle.models;

import java.util.ArrayList;

/**
 * One entry of the custom circle list (res/raw/custom).
 */
public class CustomCircleItem {

    private String id;
    private String title;
    private boolean enable;
    private int index;
    private ArrayList<String> circleFilter;

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCircleFilter(ArrayList<String> circleFilter) {
        // Keeps the given list itself, not a copy.
        this.circleFilter = circleFilter;
    }
}
