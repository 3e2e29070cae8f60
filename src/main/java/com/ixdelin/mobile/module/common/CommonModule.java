package com.ixdelin.mobile.module.common;

import android.app.Application;
import android.view.View;

import com.amap.api.maps2d.model.LatLng;
import com.dalvomex.DalvoMex;
import com.ixdelin.mobile.module.common.utils.AccountManager;
import com.ixdelin.mobile.module.common.utils.BadgeUtils;
import com.ixdelin.mobile.module.common.utils.PreferenceUtils;

/**
 * The app's Application: holds the badge state, the "more" tab's badge view and the last known
 * location; starts the com.dalvomex SDK (and its push) and the IM client for a signed-in account.
 */
public class CommonModule extends Application {

    private static CommonModule instance;

    private View moreBadgeView;
    private LatLng currentLatLng;

    public static CommonModule getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the SDK starts, so code run during initialize can call getInstance. Before
        // onCreate, getInstance returns null.
        instance = this;
        DalvoMex.initialize(this, getString(R.string.app_id), getString(R.string.client_key));
        AccountManager.getInstance().initMessaging(this);
    }

    public void clearImBadge() {
        clearBadge(BadgeUtils.IM);
    }

    public void clearSupportBadge() {
        clearBadge(BadgeUtils.SUPPORT);
    }

    /** Message center notices are shown on the member module. */
    public void clearMessageBadge() {
        clearBadge(BadgeUtils.MEMBER);
    }

    private void clearBadge(String key) {
        // Removes the key from the badge preferences file.
        PreferenceUtils.remove(this, BadgeUtils.PREFERENCES, key);
    }

    public View getMoreBadgeView() {
        return moreBadgeView;
    }

    public void setMoreBadgeView(View moreBadgeView) {
        // Set again by each new MainActivity.
        this.moreBadgeView = moreBadgeView;
    }

    public LatLng getCurrentLatLng() {
        // Null until setLocation is first called.
        return currentLatLng;
    }

    public void setLocation(LatLng latLng) {
        currentLatLng = latLng;
    }
}
