/*
 * Runs MainActivity under Robolectric, with the local backend started before each test, and checks
 * the list on the more tab. It covers the four module rows, the badge flags kept in the BadgeUtils
 * preferences, the member row that follows AccountManager's saved account, and the pick-up code
 * screen. launch must run before row or tap, since it stores the ListView those helpers read. tap
 * clicks a row and returns the intent it started, read from the shadow. The pick-up test registers
 * a code with the backend over HTTP and counts the CommunityOrderVerified events on the default
 * EventBus.
 */
package com.ixdelin.mobile.appmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdelin.mobile.module.account.activities.MessageCenterActivity;
import com.ixdelin.mobile.module.common.activities.WithdrawalCodeActivity;
import com.ixdelin.mobile.module.common.models.AMEvent;
import com.ixdelin.mobile.module.common.models.Module;
import com.ixdelin.mobile.module.common.utils.AccountManager;
import com.ixdelin.mobile.module.common.utils.BadgeUtils;
import com.xn.hzdh.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Starts the app from its launcher with the backend stand-in running (README "Start"). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private ListView listView;
    /**
     * Counts CommunityOrderVerified events while this instance is registered on the EventBus.
     */
    private int verified;

    @Before
    public void startBackend() throws Exception {
        Backend.start();
    }

    private Activity launch() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        listView = activity.findViewById(R.id.listview);
        return activity;
    }

    private View row(int position) {
        // Asks the adapter for a new row each time (no convertView), so the view reflects the
        // adapter's current data rather than a row on screen.
        return listView.getAdapter().getView(position, null, listView);
    }

    private Intent tap(Activity activity, int position) {
        // The position is passed as both position and id; the result is the next started intent,
        // or null if the click started nothing.
        listView.performItemClick(row(position), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void moreTabListsModulesWithIconsAndTitles() {
        launch();
        assertEquals(4, listView.getAdapter().getCount());
        String[] titles = {"消息", "客服", "提货码核销", "会员"};
        // Icons are compared by the resource id each drawable was created from.
        int[] icons = {R.mipmap.btn_im_normal, R.mipmap.btn_support_normal, R.mipmap.btn_pickup_normal, R.mipmap.btn_member_normal};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
            ImageView icon = row(i).findViewById(R.id.icon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void imRowGoesThroughAccountLauncherAndClearsItsBadge() {
        // Both the im and member flags are set before launch, so the tab badge starts visible.
        app.getSharedPreferences(BadgeUtils.PREFERENCES, 0).edit().putBoolean("im", true).putBoolean("member", true).commit();
        Activity activity = launch();
        View badge = activity.findViewById(R.id.more_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());

        Intent intent = tap(activity, 0);
        assertEquals("com.ixdelin.mobile.module.account.activities.MessageCenterActivity", intent.getComponent().getClassName());
        // The message center is opened without extras.
        assertNull(intent.getExtras());
        assertFalse(BadgeUtils.hasImBadge(app));
        // The im flag is cleared, but the tab badge stays visible because member is still set.
        assertEquals(View.VISIBLE, badge.getVisibility());

        // With only im set, the tap clears it and no flag is left, so the tab badge hides.
        app.getSharedPreferences(BadgeUtils.PREFERENCES, 0).edit().clear().putBoolean("im", true).commit();
        tap(activity, 0);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void tabBadgeIsWorkedOutAgainBackFromTheMessageCenter() {
        app.getSharedPreferences(BadgeUtils.PREFERENCES, 0).edit().putBoolean("im", true).putBoolean("member", true).commit();
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        listView = launcher.get().findViewById(R.id.listview);
        Intent intent = tap(launcher.get(), 0);
        // Runs the real lifecycle: the launcher stops, the message center goes through a full
        // cycle, and the launcher restarts. The badge is expected to be gone on return although
        // member was set at launch.
        launcher.pause().stop();
        Robolectric.buildActivity(MessageCenterActivity.class, intent).setup().pause().stop().destroy();
        launcher.restart().start().resume();
        assertEquals(View.GONE, launcher.get().findViewById(R.id.more_badge).getVisibility());
    }

    @Test
    public void memberRowFollowsTheSignedInMember() {
        launch();
        assertEquals(View.GONE, row(3).findViewById(R.id.module_row).getVisibility());
        // Account JSON with an id and token shows the member row once the main looper runs what
        // the save posted; saving {} goes back to guest and hides it again.
        AccountManager.getInstance().saveAccountInfo(app, "{\"id\":\"u1\",\"token\":\"t1\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, row(3).findViewById(R.id.module_row).getVisibility());
        assertEquals("t1", AccountManager.getInstance().getAccountToken(app));
        AccountManager.getInstance().saveAccountInfo(app, "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, row(3).findViewById(R.id.module_row).getVisibility());
        assertTrue(AccountManager.getInstance().isGuest(app));
    }

    /** Taps the pick-up code row, which opens its module's screen with the module as extra. */
    private Activity openPickUpCode() {
        Intent intent = tap(launch(), 2);
        assertEquals(WithdrawalCodeActivity.class.getName(), intent.getComponent().getClassName());
        // The extra is the serialized Module itself, and its tag marks the pick-up module.
        assertEquals("pickup", ((Module) intent.getSerializableExtra("module")).getTag());
        return Robolectric.buildActivity(WithdrawalCodeActivity.class, intent).setup().get();
    }

    private String submit(Activity activity, String code) throws InterruptedException {
        // Toast count before submitting, so the loop waits for a new toast instead of reading an
        // earlier one.
        int toasts = ShadowToast.shownToastCount();
        ((TextView) activity.findViewById(R.id.ed_withdrawal_code)).setText(code);
        activity.findViewById(R.id.btn_confirm).performClick();
        // Polls up to 200 times at 20 ms, about four seconds, idling the main looper so the
        // response can post its toast; the latest toast text is returned even if none arrived.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Subscribe
    public void onVerified(AMEvent.CommunityOrderVerified event) {
        verified++;
    }

    @Test
    public void pickUpCodeIsCheckedOffOnce() throws Exception {
        String code = "P" + System.nanoTime();
        // Registers the code with the backend over HTTP, so the screen has a code to check off.
        new OkHttpClient().newCall(new Request.Builder().url("http://localhost:" + Backend.PORT + "/app/pickUpCodes")
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"code\":\"" + code + "\"}")).build()).execute().close();
        Activity activity = openPickUpCode();
        // Registered only for the submissions and unregistered in finally, so a failed assertion
        // does not leave this instance on the shared bus.
        EventBus.getDefault().register(this);
        try {
            // A blank code gets the no-code toast and no verify event.
            assertEquals(app.getString(R.string.community_no_pick_up_code), submit(activity, " "));
            assertEquals(app.getString(R.string.community_toast_check_off_success), submit(activity, code));
            assertEquals(1, verified);
            assertTrue(activity.isFinishing());

            // A second screen with the same code gets the backend's error text and posts no
            // further event, so verified stays 1.
            assertEquals("Unknown pick-up code: " + code, submit(openPickUpCode(), code));
            assertEquals(1, verified);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
