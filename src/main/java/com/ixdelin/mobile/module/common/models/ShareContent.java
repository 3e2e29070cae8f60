/*
 * Holds what a page shares, built through a fluent Builder whose setters each write one field and
 * return the builder so calls chain. ShareUtils.share reads the title, text and link to build its
 * text intent.
 */
package com.ixdelin.mobile.module.common.models;

/**
 * What a page shares: its link, picture, title and text, and whether it goes to the circle or is
 * copied.
 */
public class ShareContent {

    private String shareUrl;
    private String picUrl;
    private String title;
    private String desc;
    private boolean circleShare;
    private boolean copyToShare;

    public String getShareUrl() {
        return shareUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public static class Builder {

        /**
         * The builder fills this one instance in place, so build() hands back the same object
         * every time, and setters called after build() still change it.
         */
        private final ShareContent content = new ShareContent();

        public Builder shareUrl(String shareUrl) {
            content.shareUrl = shareUrl;
            return this;
        }

        public Builder picUrl(String picUrl) {
            content.picUrl = picUrl;
            return this;
        }

        public Builder title(String title) {
            content.title = title;
            return this;
        }

        public Builder desc(String desc) {
            content.desc = desc;
            return this;
        }

        public Builder circleShare(boolean circleShare) {
            content.circleShare = circleShare;
            return this;
        }

        public Builder copyToShare(boolean copyToShare) {
            content.copyToShare = copyToShare;
            return this;
        }

        public ShareContent build() {
            return content;
        }
    }
}
