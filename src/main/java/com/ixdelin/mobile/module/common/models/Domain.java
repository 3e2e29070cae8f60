package com.ixdelin.mobile.module.common.models;

/**
 * The app's web domain, as the domain lookup answers it.
 */
public class Domain {

    /**
     * When the lookup names no domain, Constants.DOMAIN_URL_FORMAT gives the fallback.
     */
    private String cName;

    public String getcName() {
        return cName;
    }
}
