/*
 * A full-screen pager of pictures. Its adapter builds one ImageView per page on demand, loads the
 * URL through ImageLoader and removes the view when the pager drops the page. The pager then opens
 * on the requested index.
 */
package com.ixdelin.mobile.module.common.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixdelin.mobile.module.common.utils.ImageLoader;

import java.util.List;

/**
 * Shows the pictures of "pics" one a page, from the one at "position".
 */
public class ImageSlideViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must pass "pics", since getCount reads its size.
        final List<String> pics = getIntent().getStringArrayListExtra("pics");
        ViewPager pager = new ViewPager(this);
        setContentView(pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pics.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its ImageView, so the check is identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                // Loading runs through ImageLoader, so the view may stay empty until the picture
                // arrives.
                ImageLoader.with(container.getContext()).load(pics.get(position)).into(image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The pager keeps only pages near the current one and calls this for the rest.
                container.removeView((View) object);
            }
        });
        // Set after the adapter so the index refers to its pages; without "position" the first
        // picture opens.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }
}
