package com.ixdelin.mobile.module.cms.models;

/**
 * One banner of the cms pager, as the cms data gives it.
 */
public class CmsBanner {

    /**
     * Null when the banner data has no image url.
     */
    private String bannerImageUrl;

    public String getBannerImageUrl() {
        return bannerImageUrl;
    }
}
