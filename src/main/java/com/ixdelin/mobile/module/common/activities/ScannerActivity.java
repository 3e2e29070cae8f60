package com.ixdelin.mobile.module.common.activities;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.ixdelin.mobile.module.common.utils.ToastUtils;

import scanner.ScannerCamera;

/**
 * Scans a code with the camera; with "intent_key_need_result" it hands the code back as
 * "intent_key_result", else it shows it.
 */
public class ScannerActivity extends AppCompatActivity implements ScannerCamera.Listener {

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is held only while the screen is in front, and released in onPause.
        ScannerCamera.open(this);
    }

    @Override
    protected void onPause() {
        // Closed before super.onPause.
        ScannerCamera.close();
        super.onPause();
    }

    @Override
    public void onDecoded(String text) {
        // Only a caller that asked for a result gets one.
        if (getIntent().getBooleanExtra("intent_key_need_result", false)) {
            setResult(RESULT_OK, new Intent().putExtra("intent_key_result", text));
        } else {
            ToastUtils.showToast(this, text);
        }
        // Ends after the first decoded code either way.
        finish();
    }
}
