/*
 * Callback interface the bridge uses to tell its host that a page asked for location.
 */
package com.ixdelin.mobile.module.common.webbridge;

public interface LocationCallback {

    /**
     * 开始定位
     */
    void onLocationRequested();

}
