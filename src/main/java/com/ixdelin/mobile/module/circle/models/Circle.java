/*
 * Data of one circle post as parsed: its id and its comment and zan lists, which the setters
 * replace whole.
 */
package com.ixdelin.mobile.module.circle.models;

import java.util.ArrayList;

/**
 * A circle post (shuo) with its comments and zans.
 */
public class Circle {

    private String objectId;
    private ArrayList<Comment> comments;
    private ArrayList<Zan> zans;

    public String getObjectId() {
        return objectId;
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<Comment> comments) {
        // Stores the given list itself, so later changes to it show here.
        this.comments = comments;
    }

    public ArrayList<Zan> getZans() {
        return zans;
    }

    public void setZans(ArrayList<Zan> zans) {
        this.zans = zans;
    }
}
