package com.ixdelin.mobile.module.account.models;

import java.util.List;

/**
 * A mall with the ids of its customer services, and the latest message of its conversations with
 * the time and read state of that message.
 */
public class MallInfoByService implements Comparable<MallInfoByService> {

    private String name;
    private List<String> cuServiceIds;
    /**
     * The only field compareTo looks at.
     */
    private long time;
    private String message;
    private boolean read;

    public String getName() {
        return name;
    }

    public List<String> getCuServiceIds() {
        return cuServiceIds;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /** Newest first. */
    @Override
    public int compareTo(MallInfoByService other) {
        // The arguments are swapped so larger times sort first (200 before 100). Long.compare
        // avoids subtraction overflow, and equal times compare as 0.
        return Long.compare(other.time, time);
    }
}
