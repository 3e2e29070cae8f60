/*
 * Fragment base class that checks connectivity before network work and shows an error toast when
 * the device is offline. checkNetwork returns whether a network is available. When asked to, it
 * shows the toast on every failed check; otherwise it shows it only once per fragment, using the
 * netErrorShown flag. onVisibilityChanged and onRetry are empty hooks for subclasses.
 */
package com.ixdelin.mobile.module.common.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.utils.NetworkUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtils;

public class BaseNetFragment extends Fragment {

    /**
     * Set after the first silent-mode offline toast; nothing in this class resets it.
     */
    protected boolean netErrorShown;

    protected boolean checkNetworkOnce() {
        return checkNetwork(false);
    }

    protected boolean checkNetwork(boolean showToast) {
        FragmentActivity activity = getActivity();
        // A detached fragment reports true, so callers go ahead without a toast.
        if (null == activity) return true;

        if (!NetworkUtils.isNetworkAvailable(activity)) {
            if (showToast) {
                ToastUtils.showToast(activity,
                        activity.getResources().getString(R.string.mcommon_error_net));
            } else if (!netErrorShown) {
                netErrorShown = true;
                ToastUtils.showToast(activity,
                        activity.getResources().getString(R.string.mcommon_error_net));
            }
            return false;
        }
        return true;
    }

    /**
     * 当前 fragment可见性发生改变的回调
     */
    public void onVisibilityChanged(boolean visible) {
    }

    /**
     * 通知fragment重新请求数据
     */
    public void onRetry() {
    }

}
