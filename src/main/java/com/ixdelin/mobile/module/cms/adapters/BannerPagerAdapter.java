/*
 * Shows each CmsBanner as a center-cropped ImageView in a ViewPager and cycles through the list.
 * Pages are created on demand by instantiateItem and removed in destroyItem, and the ImageView
 * itself serves as the page key.
 */
package com.ixdelin.mobile.module.cms.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixdelin.mobile.module.cms.models.CmsBanner;
import com.ixdelin.mobile.module.common.utils.ImageLoader;
import com.ixdelin.mobile.module.common.utils.ImageUrlBuilder;

import java.util.List;

/**
 * Banner图适配器
 */
public class BannerPagerAdapter extends PagerAdapter {
    /**
     * Stored as the caller's list reference, so changes to that list show up after
     * notifyDataSetChanged.
     */
    private List<CmsBanner> banners;
    private Context context;

    public BannerPagerAdapter(Context context, List<CmsBanner> banners) {
        this.context = context;
        this.banners = banners;
    }

    @Override
    public int getCount() {
        // The count is effectively unbounded so the pager can swipe through the banners endlessly.
        // The position is wrapped with a modulo. No banners give no pages.
        return banners.isEmpty() ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // For example, with 3 banners, position 7 maps to index 1.
        int index = position % banners.size();
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String imageUrl = banners.get(index).getBannerImageUrl();
        ImageLoader.with(context)
                .load(ImageUrlBuilder.buildSizedUrl(context, imageUrl, -1, 160))
                .cacheable(true)
                .into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so a
        // changed banner list is redrawn.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView as its key object, so identity comparison matches
        // a page to its view.
        return view == object;
    }
}
