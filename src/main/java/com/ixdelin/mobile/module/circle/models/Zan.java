package com.ixdelin.mobile.module.circle.models;

/**
 * A like (zan) on a circle.
 */
public class Zan {

    /**
     * Comes only from the data, since there is no setter.
     */
    private long createdAt;

    public long getCreatedAt() {
        return createdAt;
    }
}
