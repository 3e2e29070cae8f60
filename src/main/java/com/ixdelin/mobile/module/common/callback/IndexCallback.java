/*
 * Callback interface that reports a selected index position to a listener.
 */
package com.ixdelin.mobile.module.common.callback;

public interface IndexCallback {

    void onIndexSelected(int indexPosition);
}
