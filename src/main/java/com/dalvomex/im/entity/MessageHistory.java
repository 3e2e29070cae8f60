package com.dalvomex.im.entity;

/** One message: when it was sent and its content. */
public class MessageHistory {

    private long ts;
    private Content content;

    /**
     * Stays 0 when the message carries no time.
     */
    public long getTs() {
        return ts;
    }

    /**
     * Null when no content was set.
     */
    public Content getContent() {
        return content;
    }

    /** The message body and its media code (0 text, 1 image, 2 audio, 4 file, 5 and 6 product). */
    public static class Content {

        private int media;
        private String body;

        public int getMedia() {
            return media;
        }

        public String getBody() {
            return body;
        }
    }
}
