/*
 * Delays a subclass's first data load until its view exists and it is visible to the user, then
 * calls onVisibleAgain on later returns to visibility. setUserVisibleHint, onCreateView and
 * onResume after a pause all feed into dispatchVisibility, which reads the shared visibility,
 * view-created and loaded flags. Subclasses supply the layout, the view setup, the load, and
 * whether the inflated root is kept across view destruction.
 */
package com.ixdelin.mobile.module.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 懒加载 Fragment：视图已创建且对用户可见时才加载数据，可选择缓存根视图
 */

public abstract class LazyFragment extends BaseNetFragment {

    private boolean isFirstLoad = true; // 是否第一次加载
    private View rootView;// 缓存的根视图
    private boolean isPaused = false;

    private boolean isVisibleToUser;
    private boolean isViewCreated;
    private boolean isLoaded = false;

    // =================== life cycle ======================
    /* 在这里实现Fragment数据的缓加载. */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        dispatchVisibility();
    }

    /**
     * Both flags are needed because the visibility hint can arrive before or after inflation. For
     * example, a true hint first does nothing; onCreateView later calls this again and loadData
     * runs. Going invisible clears isLoaded, so the next visible pass fires onVisibleAgain once.
     */
    private void dispatchVisibility() {
        if (isVisibleToUser && isViewCreated) {
            if (isFirstLoad) {
                loadData();
                isFirstLoad = false;
            } else if (!isLoaded) {
                onVisibleAgain();
                isLoaded = true;
            }
        } else if (!isVisibleToUser) {
            isLoaded = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing isLoaded lets the resume path report onVisibleAgain if the fragment is still
        // visible.
        isLoaded = false;
        isPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a resume that follows a pause re-dispatches, so the first resume does not repeat
        // the dispatch already done in onCreateView.
        if (isPaused) {
            dispatchVisibility();
            isPaused = false;
        }
    }

    /**
     * 非首次加载后再次可见时的回调
     */
    public void onVisibleAgain(){

    }

    /**
     * fragment加载时的调用
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (isViewCacheable()) {
            // A cached root is inflated once; later calls return it without running initView or
            // dispatch again.
            if (rootView == null) {
                rootView = inflater.inflate(getLayoutId(), container, false);
                isViewCreated = true;
                initView(rootView);
                dispatchVisibility();
            }
            return rootView;
        } else {
            View view = inflater.inflate(getLayoutId(), container, false);
            isViewCreated = true;
            initView(view);
            dispatchVisibility();
            return view;
        }
    }

    /**
     * 在这个回调方法中处理相关逻辑
     */
    public abstract void initView(View view);

    /**
     * init layout
     */
    public abstract int getLayoutId();

    public abstract void loadData();

    /**
     * 是否可以缓存
     */
    public abstract boolean isViewCacheable();

    /**
     * 缓存视图时从父视图中移除，否则重置加载状态
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A cached root is detached from its old container so the next onCreateView can attach it
        // again. Its flags are kept, so no second first load happens.
        if (isViewCacheable()) {
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        } else {
            // Resetting these flags makes the next created view trigger loadData again as a first
            // load.
            isVisibleToUser = false;
            isViewCreated = false;
            isFirstLoad = true;
        }
    }
}
