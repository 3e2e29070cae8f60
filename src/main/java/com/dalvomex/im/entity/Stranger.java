package com.dalvomex.im.entity;

/** A peer the client has exchanged messages with, and the latest of those messages. */
public class Stranger {

    private String id;
    /**
     * Only the latest message is held here, not the whole exchange.
     */
    private MessageHistory messageHistory;

    public String getId() {
        return id;
    }

    public MessageHistory getMessageHistory() {
        return messageHistory;
    }
}
