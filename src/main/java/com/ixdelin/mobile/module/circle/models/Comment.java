package com.ixdelin.mobile.module.circle.models;

/**
 * A comment on a circle (shuo), with the text of that circle once it is labelled.
 */
public class Comment {

    /**
     * shuoId names the circle commented on.
     */
    private String shuoId;
    private long createdAt;
    private String circleContent;

    public String getShuoId() {
        return shuoId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * circleContent stays null until this labels the comment.
     */
    public void setCircleContent(String circleContent) {
        this.circleContent = circleContent;
    }
}
