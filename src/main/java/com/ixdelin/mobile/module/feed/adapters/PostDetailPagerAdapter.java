/*
 * Shows one post detail per page of a pager, building a new PostDetailFragment for each page the
 * pager asks for. instantiateItem and destroyItem share one lazily opened fragment transaction
 * that queues adds, detaches and removes. finishUpdate commits that transaction at once and clears
 * it, so nothing queued takes effect until it runs. setPrimaryItem remembers the page on screen
 * and moves menu visibility and the user-visible hint onto it.
 */
package com.ixdelin.mobile.module.feed.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.ixdelin.mobile.module.feed.fragments.PostDetailFragment;
import com.ixdelin.mobile.module.feed.models.PostDetail;
import com.ixdelin.mobile.module.feed.view.viewpager.ViewPagerAdapter;

import java.util.ArrayList;

public class PostDetailPagerAdapter extends ViewPagerAdapter {

    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private ArrayList<PostDetail> posts;
    private Fragment currentFragment = null;

    public PostDetailPagerAdapter(FragmentManager fragmentManager, ArrayList<PostDetail> posts) {
        this.fragmentManager = fragmentManager;
        this.posts = posts;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Opened lazily so that all adds and removes from one pager pass go into a single
        // transaction.
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        String tag = makeFragmentTag(container.getId(), position);
        // A fresh fragment is built each time; the tag is only attached on add, and existing
        // fragments are not looked up by it.
        PostDetailFragment fragment = PostDetailFragment.newInstance(posts.get(position));
        transaction.add(container.getId(), fragment, tag);
        // Pages start hidden; setPrimaryItem sets the hint to true only for the page actually
        // shown.
        fragment.setUserVisibleHint(false);
        return fragment;
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        Fragment fragment = (Fragment) object;
        // Detach and remove go into the same transaction, so the fragment is dropped entirely
        // rather than kept for reuse.
        transaction.detach(fragment);
        transaction.remove(fragment);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page view belongs to a fragment only if it is that fragment's root view.
        return ((Fragment) object).getView() == view;
    }

    private String makeFragmentTag(int viewId, int position) {
        // Id and position are joined with no separator, e.g. container id 5 and position 12 give
        // "android:switcher:512".
        return "android:switcher:" + viewId + position;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Only acts when the primary page changes, so repeated calls for the same page change
        // nothing.
        if (fragment != currentFragment) {
            if (currentFragment != null) {
                currentFragment.setMenuVisibility(false);
                currentFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);

            }
            currentFragment = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // Runs synchronously and does not throw if state was already saved; clearing the field
            // makes the next pass open a new transaction.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }
}
