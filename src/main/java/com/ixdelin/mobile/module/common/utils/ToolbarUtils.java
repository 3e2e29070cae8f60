package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

public class ToolbarUtils {

    /**
     * Titles the toolbar with the navigation title, or the tab title when that is empty, and hides
     * the toolbar when the bool resource says the navigation title is hidden.
     */
    public static void setupTitle(Context context, Toolbar toolbar, int hiddenResId, int tabTitleResId, int navTitleResId) {
        // An empty navigation title string falls back to the tab title.
        String title = context.getString(navTitleResId);
        toolbar.setTitle(TextUtils.isEmpty(title) ? context.getString(tabTitleResId) : title);
        // GONE also frees the toolbar's space in the layout.
        toolbar.setVisibility(context.getResources().getBoolean(hiddenResId) ? View.GONE : View.VISIBLE);
    }
}
