package com.ixdelin.mobile.module.feed.view.viewpager;

import android.support.v4.view.PagerAdapter;

/**
 * The base of the feed's pager adapters.
 */
public abstract class ViewPagerAdapter extends PagerAdapter {
}
