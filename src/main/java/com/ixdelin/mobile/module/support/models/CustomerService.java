package com.ixdelin.mobile.module.support.models;

/**
 * A customer service; its id is its IM id, and its description shows the latest message of the
 * conversation with it.
 */
public class CustomerService {

    /**
     * objectId and name have no setters, so nothing in this class changes them. Only description,
     * the timestamp and the unread flag are updated from outside.
     */
    private String objectId;
    private String name;
    private String description;
    private long lastMessageTs;
    private boolean hasUnreadMessage;

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLastMessageTs(long lastMessageTs) {
        this.lastMessageTs = lastMessageTs;
    }

    public boolean hasUnreadMessage() {
        return hasUnreadMessage;
    }

    public void setHasUnreadMessage(boolean hasUnreadMessage) {
        this.hasUnreadMessage = hasUnreadMessage;
    }
}
