/*
 * One page of the post detail pager: newInstance packs the PostDetail into the arguments under
 * "post", and onCreateView returns an empty FrameLayout.
 */
package com.ixdelin.mobile.module.feed.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixdelin.mobile.module.feed.models.PostDetail;

/**
 * One page of the post detail pager: the post it shows is its "post" argument.
 */
public class PostDetailFragment extends Fragment {

    public static PostDetailFragment newInstance(PostDetail post) {
        PostDetailFragment fragment = new PostDetailFragment();
        Bundle args = new Bundle();
        // Arguments are kept when the system recreates the fragment, so the post survives;
        // putSerializable relies on PostDetail being Serializable.
        args.putSerializable("post", post);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
