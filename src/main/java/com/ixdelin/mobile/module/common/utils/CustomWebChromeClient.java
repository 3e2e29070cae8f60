package com.ixdelin.mobile.module.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A web module's chrome client: opens an app that picks a file for the page's file chooser, and
 * hands the picked file to the page when the fragment passes on onActivityResult.
 */
public class CustomWebChromeClient extends WebChromeClient {

    /**
     * The fragment must pass this code through unchanged; results with other codes are ignored.
     */
    private static final int REQUEST_FILE = 13;

    private final Fragment fragment;
    /**
     * The page's pending answer, kept until onActivityResult delivers it.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public CustomWebChromeClient(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        this.filePathCallback = filePathCallback;
        fragment.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_FILE);
        // Returning true tells the WebView the app will answer filePathCallback itself.
        return true;
    }

    /**
     * The fragment must forward its onActivityResult here, since the picker was started from it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_FILE && filePathCallback != null) {
            // A cancel or an empty result answers null, which the page takes as no file chosen;
            // answering at all lets it open the chooser again.
            filePathCallback.onReceiveValue(resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{data.getData()} : null);
            // Cleared so that a repeated result is not delivered twice.
            filePathCallback = null;
        }
    }
}
