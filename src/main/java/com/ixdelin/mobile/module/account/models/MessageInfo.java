package com.ixdelin.mobile.module.account.models;

/** A notice to the member, shown as the message center's summary row. */
public class MessageInfo {

    /**
     * No setters: both fields stay null when the data leaves them out.
     */
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
