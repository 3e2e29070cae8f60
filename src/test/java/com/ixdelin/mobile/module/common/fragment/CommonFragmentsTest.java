/*
 * Exercises BaseNetFragment and LazyFragment inside a MainActivity's container under Robolectric.
 * Network checks are driven by clearing the shadow ConnectivityManager's active network and
 * counting toasts. The Lazy subclass counts its initView, loadData and onVisibleAgain calls. That
 * lets the tests assert when the base class fires each one as the user-visible hint and the attach
 * state change, and whether a view survives a detach and attach.
 */
package com.ixdelin.mobile.module.common.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.ixdelin.mobile.appmaker.MainActivity;
import com.xn.hzdh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommonFragmentsTest {

    /**
     * Each test instance builds its own MainActivity, so fragments added here land in a fresh
     * R.id.container.
     */
    private FragmentManager manager = Robolectric.buildActivity(MainActivity.class).setup().get().getSupportFragmentManager();

    private Lazy lazy(boolean cacheable) {
        Lazy fragment = new Lazy();
        fragment.cacheable = cacheable;
        return fragment;
    }

    private <T extends Fragment> T add(T fragment) {
        // commitNow runs the transaction synchronously, so the fragment has its view when add
        // returns.
        manager.beginTransaction().add(R.id.container, fragment).commitNow();
        return fragment;
    }

    @Test
    public void networkCheckToastsOnceOrEachTimeAsked() {
        BaseNetFragment fragment = add(new BaseNetFragment());
        // Robolectric reports a connected network by default, so the first check passes with no
        // toast.
        assertTrue(fragment.checkNetworkOnce());
        assertEquals(0, ShadowToast.shownToastCount());

        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // checkNetworkOnce toasts only on its first failure: two failures give one toast.
        assertFalse(fragment.checkNetworkOnce());
        assertFalse(fragment.checkNetworkOnce());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.mcommon_error_net), ShadowToast.getTextOfLatestToast());
        // checkNetwork(true) toasts on every failure, taking the count from 1 to 3.
        assertFalse(fragment.checkNetwork(true));
        assertFalse(fragment.checkNetwork(true));
        assertEquals(3, ShadowToast.shownToastCount());
    }

    /**
     * Records how often LazyFragment calls each hook; isViewCacheable returns the cacheable flag,
     * which decides whether the view is kept or rebuilt.
     */
    public static class Lazy extends LazyFragment {
        boolean cacheable;
        int inits, loads, visibleAgain;

        @Override
        public void initView(View view) {
            inits++;
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_module;
        }

        @Override
        public void loadData() {
            loads++;
        }

        @Override
        public void onVisibleAgain() {
            visibleAgain++;
        }

        @Override
        public boolean isViewCacheable() {
            return cacheable;
        }
    }

    private void recreateView(Fragment fragment) {
        // Detaching then attaching drops and recreates the fragment's view while keeping the
        // instance, which is where the cache choice shows.
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
    }

    @Test
    public void lazyFragmentLoadsOnFirstVisibilityThenCallsVisibleAgain() {
        Lazy fragment = lazy(true);
        // A hint set before the fragment is added must not load, as there is no view yet; adding
        // it brings the first load.
        fragment.setUserVisibleHint(true);
        assertEquals(0, fragment.loads);
        add(fragment);
        assertEquals(1, fragment.loads);
        // Hidden then shown gives one onVisibleAgain; a second true with no false between adds
        // nothing, and loadData is not repeated.
        fragment.setUserVisibleHint(false);
        fragment.setUserVisibleHint(true);
        fragment.setUserVisibleHint(true);
        assertEquals(1, fragment.loads);
        assertEquals(1, fragment.visibleAgain);
    }

    @Test
    public void lazyFragmentKeepsOrResetsItsViewAsCacheableSays() {
        Lazy cached = add(lazy(true));
        cached.setUserVisibleHint(true);
        View view = cached.getView();
        // A cacheable fragment keeps the same view object across detach and attach, so initView
        // and loadData both stay at one.
        recreateView(cached);
        assertSame(view, cached.getView());
        assertEquals(1, cached.inits);
        assertEquals(1, cached.loads);

        Lazy fresh = add(lazy(false));
        fresh.setUserVisibleHint(true);
        view = fresh.getView();
        // A non-cacheable fragment gets a new view and a second initView, but loads again only
        // when next made visible.
        recreateView(fresh);
        assertNotSame(view, fresh.getView());
        assertEquals(2, fresh.inits);
        assertEquals(1, fresh.loads);
        fresh.setUserVisibleHint(true);
        assertEquals(2, fresh.loads);
    }
}
