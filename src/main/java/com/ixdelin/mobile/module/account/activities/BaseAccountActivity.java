package com.ixdelin.mobile.module.account.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the account module's screens: onVisibleChanged tells them when the screen becomes
 * visible or hidden, and needsRefresh turns true once it has been hidden, as its data may be stale.
 */
public class BaseAccountActivity extends AppCompatActivity {

    protected boolean needsRefresh;

    @Override
    protected void onStart() {
        super.onStart();
        onVisibleChanged(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Set before onVisibleChanged(false) so an override already sees it. Nothing in this class
        // sets it back to false.
        needsRefresh = true;
        onVisibleChanged(false);
    }

    /**
     * Does nothing by default; it is called after super.onStart and super.onStop.
     */
    public void onVisibleChanged(boolean visible) {
    }
}
