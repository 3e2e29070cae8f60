/*
 * Drives MessageCenterActivity end to end under Robolectric. Each test seeds the local Backend
 * over HTTP with malls, customer services, messages or message infos, saves a signed-in account,
 * and opens the screen with the same intent AccountLauncher starts. It then polls the main looper
 * until the recycler rows, the progress view and the empty view settle. Rows are read by binding
 * every adapter position into a fresh holder, and each one is turned into a single
 * "title|message|state" string, so assertions compare plain lists.
 */
package com.ixdelin.mobile.module.account.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalvomex.im.MLParrot;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdelin.mobile.module.account.R;
import com.ixdelin.mobile.module.common.api.ApiClient;
import com.ixdelin.mobile.module.common.utils.AccountLauncher;
import com.ixdelin.mobile.module.common.utils.AccountManager;
import com.ixdelin.mobile.module.common.utils.BadgeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Opens the message center as the app does, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * nanoTime gives each test instance, and so every record it posts and the account it saves, an
     * id of its own in practice, since JUnit builds a new instance per test.
     */
    private final String user = "u" + System.nanoTime();
    /**
     * Kept so tests can drive pause, stop and resume on the screen opened last.
     */
    private ActivityController<MessageCenterActivity> controller;

    @Before
    public void startBackend() throws Exception {
        // Started before every test because post() and the tests' expected rows rely on it
        // answering at Backend.PORT.
        Backend.start();
    }

    /**
     * Posts synchronously on the calling thread and parses the reply body as a JSON object; a
     * reply that is not a JSON object throws and fails the test.
     */
    private static JsonObject post(String path, String json) throws Exception {
        Request request = new Request.Builder().url("http://localhost:" + Backend.PORT + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        return JsonParser.parseString(new OkHttpClient().newCall(request).execute().body().string()).getAsJsonObject();
    }

    /** Sends the user a message from the peer and answers its time. */
    private long message(String from, int media) throws Exception {
        // The JSON is built by concatenation, so peer ids must not contain quotes; the body is "hi
        // " plus the sender, which is what a media 0 row shows as its message.
        String json = "{\"from\":\"" + from + "\",\"to\":\"" + user + "\",\"content\":{\"media\":" + media + ",\"body\":\"hi " + from + "\"}}";
        // The backend answers with the message's ts, which callers pass to markRead to make that
        // message count as read.
        return post("/im/messages", json).get("ts").getAsLong();
    }

    private void signIn() {
        // Saving the account JSON with only an id is all the screen needs to treat the user as
        // signed in here.
        AccountManager.getInstance().saveAccountInfo(app, "{\"id\":\"" + user + "\"}");
    }

    private void markRead(String strangerId, long ts) {
        // The read mark is keyed "read_" plus the peer id; commit writes synchronously so it is in
        // place before the screen opens, and a mark equal to the message's ts is enough for its
        // row to show as read.
        app.getSharedPreferences(BadgeUtils.PREFERENCES, 0).edit().putLong("read_" + strangerId, ts).commit();
    }

    private MessageCenterActivity open(boolean mall) {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        // AccountLauncher runs from a plain activity and its started intent is reused, so the
        // screen gets the extras the app really passes.
        AccountLauncher.start(launcher);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Without the extra the screen lists malls; setting INTENT_KEY_IS_BBC to false makes it
        // list customer services, as the two tests show.
        if (!mall) intent.putExtra("INTENT_KEY_IS_BBC", false);
        controller = Robolectric.buildActivity(MessageCenterActivity.class, intent).setup();
        return controller.get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds 20 ms apart, about 4 s, idling the main looper each round so callbacks
        // posted from network threads run; the final assert fails the test if the condition never
        // held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Each row as "title|message|new" or "title|message|read". */
    private static List<String> rows(MessageCenterActivity activity) {
        RecyclerView list = activity.findViewById(R.id.commu_recycle);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Binds each position into a new holder of view type 0 instead of reading the laid-out
            // children, so rows not yet on screen are still read.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            View row = holder.itemView;
            // The unread dot maps to "new" only when VISIBLE; GONE or INVISIBLE both read as
            // "read".
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + "|" + ((TextView) row.findViewById(R.id.message)).getText()
                    + "|" + (row.findViewById(R.id.unread).getVisibility() == View.VISIBLE ? "new" : "read"));
        }
        return rows;
    }

    private static int visibility(MessageCenterActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void mallsShowTheirStrangersLatestMessagesNewestFirst() throws Exception {
        // Six mall peers with distinct media codes. Expected rows run newest first, the reverse of
        // creation. Codes 1, 2, 4, 5 and 6 show a bracketed label instead of the body, with 5 and
        // 6 sharing one label, while code 0 shows the body text.
        int[] media = {0, 1, 2, 4, 5, 6};
        for (int i = 0; i < media.length; i++) {
            String service = user + "-s" + i;
            post("/app/malls", "{\"name\":\"" + user + "-m" + i + "\",\"cuServiceIds\":[\"" + service + "\"]}");
            long ts = message(service, media[i]);
            // Only the first peer's message is marked read, at its own ts, which gives the single
            // "read" row at the bottom.
            if (i == 0) markRead(service, ts);
        }
        signIn();
        MessageCenterActivity activity = open(true);
        waitFor(() -> rows(activity).size() == 6);
        String m = user + "-m";
        assertEquals(Arrays.asList(m + "5|[商品]|new", m + "4|[商品]|new", m + "3|[文件]|new", m + "2|[语音]|new",
                m + "1|[图片]|new", m + "0|hi " + user + "-s0|read"), rows(activity));
        assertEquals(View.GONE, visibility(activity, R.id.progress));
        assertEquals(View.GONE, visibility(activity, R.id.empty));
    }

    @Test
    public void customerServicesShowTheirLatestMessages() throws Exception {
        // A customer service is created with an objectId, and that id is the peer messages are
        // sent from and read marks are keyed by.
        String audio = post("/app/customerServices", "{\"name\":\"" + user + "-audio\"}").get("objectId").getAsString();
        String file = post("/app/customerServices", "{\"name\":\"" + user + "-file\"}").get("objectId").getAsString();
        message(audio, 2);
        markRead(file, message(file, 4));
        signIn();
        MessageCenterActivity activity = open(false);
        waitFor(() -> rows(activity).contains(user + "-audio|[语音]|new"));
        assertTrue(rows(activity).contains(user + "-file|[文件]|read"));

        // A full stop and restart must still end with the unread row; waitFor allows the list to
        // be refilled asynchronously.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> rows(activity).contains(user + "-audio|[语音]|new"));
    }

    @Test
    public void oneMessageInfoGivesTheSummaryRow() throws Exception {
        // A single message info gives one row of its title and content, with no unread dot.
        post("/app/messageInfos", "{\"userId\":\"" + user + "\",\"title\":\"Notice\",\"content\":\"Welcome\"}");
        signIn();
        MessageCenterActivity activity = open(true);
        waitFor(() -> rows(activity).equals(Arrays.asList("Notice|Welcome|read")));
        assertEquals(View.GONE, visibility(activity, R.id.empty));
    }

    @Test
    public void emptyViewShowsWhenNothingLoaded() throws Exception {
        signIn();
        MessageCenterActivity activity = open(true);
        // With no records for this user, loading must end with the empty view shown and progress
        // hidden.
        waitFor(() -> visibility(activity, R.id.empty) == View.VISIBLE);
        assertEquals(0, rows(activity).size());
        assertEquals(View.GONE, visibility(activity, R.id.progress));
    }

    @Test
    public void loadingEndsWithoutOrWithFailingImClient() throws Exception {
        // Opened before signIn, so no account is saved; the checks run without waiting, so this
        // path must settle during setup.
        MessageCenterActivity guest = open(true);
        assertEquals(View.VISIBLE, visibility(guest, R.id.empty));
        assertEquals(View.GONE, visibility(guest, R.id.progress));

        signIn();
        // Points the IM client at a path the backend does not serve; even with its load failing,
        // progress must end and the empty view show.
        MLParrot.getInstance().init("http://localhost:" + Backend.PORT + "/none/", user);
        MessageCenterActivity failing = open(true);
        waitFor(() -> visibility(failing, R.id.empty) == View.VISIBLE);
        assertEquals(View.GONE, visibility(failing, R.id.progress));
    }

    @Test
    public void failedMallFetchClearsTheRows() throws Exception {
        post("/app/malls", "{\"name\":\"" + user + "-m\",\"cuServiceIds\":[\"" + user + "-s\"]}");
        message(user + "-s", 0);
        signIn();
        MessageCenterActivity activity = open(true);
        waitFor(() -> rows(activity).size() == 1);

        // ApiClient's private baseUrl is swapped by reflection so the next mall fetch gets a 404;
        // finally restores it because the singleton outlives this test.
        Field baseUrl = ApiClient.class.getDeclaredField("baseUrl");
        baseUrl.setAccessible(true);
        Object address = baseUrl.get(ApiClient.getInstance());
        baseUrl.set(ApiClient.getInstance(), HttpUrl.get("http://localhost:" + Backend.PORT + "/none/"));
        try {
            // Pause then resume triggers the refetch, and its failure must empty the rows already
            // shown rather than keep them.
            controller.pause().resume();
            waitFor(() -> rows(activity).isEmpty());
        } finally {
            baseUrl.set(ApiClient.getInstance(), address);
        }
        // The toast carries the failing fetch and the HTTP status.
        assertEquals("fetchMallData throwable : HTTP 404", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(activity, R.id.empty));
    }
}
