/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions2, not served): there is no user here to
 * answer a permission dialog, so request answers at once whether every permission asked for is
 * granted already.
 */
package com.tbruyelle.rxpermissions2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import io.reactivex.Observable;

public class RxPermissions {

    private final Context context;

    public RxPermissions(FragmentActivity activity) {
        context = activity;
    }

    public RxPermissions(Fragment fragment) {
        context = fragment.getActivity();
    }

    public Observable<Boolean> request(String... permissions) {
        // Checks when called; RxPermissions waits until its result is subscribed.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return Observable.just(false);
            }
        }
        return Observable.just(true);
    }
}
