/*
 * Checks CMS, circle and feed pieces inside a plain FragmentActivity that Robolectric builds for
 * each test instance. It covers the banner pager, the category adapters, circle JSON parsing and
 * the custom circle loader, nickname sorting and the view cache, the post detail pager and the
 * playback controller. The class itself serves as the media player control that PlaybackController
 * reads. duration, seekedTo and reads are the state those methods share with the assertions. host
 * puts a view on screen and idles the main looper, and row idles again before each holder lookup,
 * so layout has run first.
 */
package com.ixdelin.mobile.module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixdelin.mobile.module.circle.data.CircleJsonParser;
import com.ixdelin.mobile.module.circle.data.CustomCircleLoader;
import com.ixdelin.mobile.module.circle.models.Relation;
import com.ixdelin.mobile.module.circle.utils.NicknameComparator;
import com.ixdelin.mobile.module.circle.utils.ViewCache;
import com.ixdelin.mobile.module.cms.R;
import com.ixdelin.mobile.module.cms.adapters.BannerPagerAdapter;
import com.ixdelin.mobile.module.cms.adapters.CategoryMyAdapter;
import com.ixdelin.mobile.module.cms.adapters.CategoryRecommendAdapter;
import com.ixdelin.mobile.module.cms.models.CmsBanner;
import com.ixdelin.mobile.module.cms.models.CmsType;
import com.ixdelin.mobile.module.feed.adapters.PostDetailPagerAdapter;
import com.ixdelin.mobile.module.feed.models.PostDetail;
import com.ixdelin.mobile.module.feed.view.PlaybackController;
import com.pili.pldroid.player.IMediaController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import backend.Backend;
@RunWith(RobolectricTestRunner.class)
public class CmsCircleFeedTest implements IMediaController.MediaPlayerControl { // as the player

    /**
     * Built anew for each test because JUnit creates one instance per test method; list is used
     * only by the category test.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    private final Gson gson = new Gson();
    private final RecyclerView list = new RecyclerView(activity);
    /**
     * duration is what getDuration answers (60000 ms until the playback test changes it), and
     * seekedTo keeps the last seekTo position.
     */
    private long duration = 60000, seekedTo;
    private int reads;

    private void host(View view) {
        activity.setContentView(view);
        idleMainLooper();
    }

    private View row(int position, int id) {
        idleMainLooper();
        // findViewHolderForAdapterPosition gives null for a row not laid out, which would throw
        // here.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void bannerPagerLoopsOverBannersAndLoadsEachImageSized() throws Exception {
        Backend.start();
        List<CmsBanner> banners = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            String url = "http://localhost:" + Backend.PORT + "/images/" + i;
            // POSTs a png of 320*i by 320 pixels to /images/i, so each banner URL serves a known
            // size: 320x320, 640x320 and 960x320.
            URLConnection post = new URL(url).openConnection();
            post.setDoOutput(true);
            ImageIO.write(new BufferedImage(320 * i, 320, BufferedImage.TYPE_INT_RGB), "png", post.getOutputStream());
            post.getInputStream().close();
            banners.add(gson.fromJson("{bannerImageUrl:'" + url + "'}", CmsBanner.class));
        }
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new BannerPagerAdapter(activity, banners));
        pager.setCurrentItem(4, false); // pages 3 to 5
        host(pager);
        var sizes = new TreeSet<String>();
        // Images load asynchronously, so this polls up to 200 times at 20 ms until three distinct
        // drawable sizes have been seen.
        for (int tries = 0; tries < 200 && sizes.size() < 3; tries++) {
            Thread.sleep(20);
            idleMainLooper();
            for (int i = 0; i < pager.getChildCount(); i++) {
                var image = ((ImageView) pager.getChildAt(i)).getDrawable();
                if (image != null) sizes.add(image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight());
            }
        }
        // Each size comes back halved: 320x320 gives 160x160, 640x320 gives 320x160 and 960x320
        // gives 480x160; the TreeSet orders them as strings.
        assertEquals("[160x160, 320x160, 480x160]", sizes.toString());
        // An empty banner list leaves the pager with no child views.
        pager.setAdapter(new BannerPagerAdapter(activity, new ArrayList<>()));
        idleMainLooper();
        assertEquals(0, pager.getChildCount());
    }

    @Test
    public void categoriesShowHighlightFixFirstRowAndReportDeleteAndClick() {
        // Three categories; only b has a name and is selected.
        ArrayList<CmsType> types = new ArrayList<>(List.of(gson.fromJson("[{id:a},{id:b,name:Sport,selected:true},{id:c}]", CmsType[].class)));
        List<CmsType> reported = new ArrayList<>();
        CategoryMyAdapter adapter = new CategoryMyAdapter(types, reported::add, reported::add);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        host(list);
        TextView selected = (TextView) row(1, R.id.text);
        assertEquals("Sport", selected.getText().toString());
        assertEquals(activity.getColor(R.color.text_color_high_light), selected.getCurrentTextColor());
        assertEquals(activity.getColor(R.color.normal_hint_color), ((TextView) row(0, R.id.text)).getCurrentTextColor());
        // Outside edit mode no row shows delete; in edit mode the first row stays fixed without
        // one while the others show it.
        assertEquals(View.GONE, row(2, R.id.delete).getVisibility());
        adapter.setEditMode(true);
        assertEquals(View.GONE, row(0, R.id.delete).getVisibility());
        assertEquals(View.VISIBLE, row(2, R.id.delete).getVisibility());
        row(2, R.id.delete).performClick();
        row(1, R.id.item_layout).performClick();
        list.setAdapter(new CategoryRecommendAdapter(types, reported::add));
        row(0, R.id.item_layout).performClick();
        // The delete on c, the click on b, then the recommend adapter's click on a reach the
        // shared list in that order.
        assertEquals(List.of(types.get(2), types.get(1), types.get(0)), reported);
    }

    /**
     * Builds 32 comments whose shuoId cycles c0, c1, c2 and whose createdAt is step*i mod 6; for
     * step 2 the values are 0, 2 and 4, and for step 3 they are 0 and 3.
     */
    private static String comments(int step) { // many at one time
        String json = "";
        for (int i = 0; i < 32; i++) json += ",{shuoId:c" + i % 3 + ",createdAt:" + step * i % 6 + "}";
        return "[" + json.substring(1) + "]";
    }

    @Test
    public void circleDataIsParsedSortedAndLabelledAndCustomCirclesReadOnce() {
        var circles = CircleJsonParser.parseCircles("{results:[{objectId:c1},{objectId:c2}],comments:{c1:"
                + comments(2) + "},zans:{c2:[{createdAt:9},{createdAt:4}]}}");
        // c1's 32 comments come back in ascending createdAt order, so the last is the largest
        // value, 4; c2's zans 9 and 4 come back with 4 first.
        assertEquals(4, circles.get(0).getComments().get(31).getCreatedAt());
        assertEquals(4, circles.get(1).getZans().get(0).getCreatedAt());
        var circle = CircleJsonParser.parseCircle("{results:{shuo:{},comments:[{createdAt:2},{createdAt:1}],zans:[{createdAt:5},{createdAt:3}]}}");
        // parseCircle sorts the same way: comments 2 and 1 become 1 first.
        assertEquals(1, circle.getComments().get(0).getCreatedAt());
        var comments = CircleJsonParser.parseComments("{results:" + comments(3)
                + ",shuoMap:{c0:{content:hi},c1:{share:'http://s'},c2:{content:''}}}");
        // With step 3 the values are 0 and 3, and the last entry is 0, so parseComments orders
        // them descending.
        assertEquals(0, comments.get(31).getCreatedAt());
        // Labels indexed by the digit after c in shuoId: c0's shuo has content, c1's has a share
        // link and c2's has empty content.
        String[] labels = {"hi", "［分享链接］", "［图片］"};
        for (var comment : comments) {
            assertTrue(gson.toJson(comment).endsWith("\"circleContent\":\"" + labels[comment.getShuoId().charAt(1) - '0'] + "\"}"));
        }
        // A circle without comments or zans, or results that is not an array, parses to null.
        assertNull(CircleJsonParser.parseCircles("{results:[{objectId:c1}]}"));
        assertNull(CircleJsonParser.parseCircle("{results:{shuo:{}}}"));
        assertNull(CircleJsonParser.parseComments("{results:5}"));
        assertEquals(3, CustomCircleLoader.loadCustomCircles(activity).size());
        // The custom circles are read once; later calls return the same list object.
        assertSame(CustomCircleLoader.loadCustomCircles(activity), CustomCircleLoader.loadCustomCircles(activity));
    }

    @Test
    public void nicknamesSortByPinyinInitialAndViewCacheKeepsChildViews() {
        Relation[] relations = gson.fromJson("[{followerUser:{nickname:'12'}},{followerUser:{nickname:张三}},{followerUser:{nickname:3b}},{followerUser:{nickname:王}},{followerUser:{nickname:'\uD83D\uDE00'}},{followerUser:{}}]",
                Relation[].class);
        Arrays.sort(relations, new NicknameComparator());
        String names = "";
        for (var relation : relations) names += relation.getFollowerUser().getNickname();
        // Expected order: the user without a nickname (null) first, then the digits, letters and
        // emoji, and the two Chinese names last.
        assertEquals("null123b\uD83D\uDE00王张三", names);

        ViewPager parent = new ViewPager(activity);
        View child = new View(activity);
        child.setId(5);
        parent.addView(child);
        assertSame(child, ViewCache.findCachedView(parent, 5));
        parent.removeView(child);
        // After removal from the parent, findCachedView still returns the same child for id 5.
        assertSame(child, ViewCache.findCachedView(parent, 5));
    }

    @Test
    public void postDetailPagerAddsShowsAndRemovesOneFragmentPerPost() {
        ViewPager pager = new ViewPager(activity);
        pager.setId(7);
        PostDetail post = new PostDetail();
        pager.setAdapter(new PostDetailPagerAdapter(activity.getSupportFragmentManager(), new ArrayList<>(List.of(post, post, post))));
        host(pager);
        pager.setCurrentItem(2, false);
        idleMainLooper();
        // Tags are android:switcher: followed by the pager id 7 and the position; after the jump
        // to page 2 the page 0 fragment is gone and page 2's fragment is the visible one.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:70"));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:72").getUserVisibleHint());
    }

    public boolean isPlaying() { return true; }

    /**
     * Always 45 s into the playback; reads counts the polls, so the test can tell when the
     * controller stops reading.
     */
    public long getCurrentPosition() { reads++; return 45000; }

    public long getDuration() { return duration; }

    public void seekTo(long position) { seekedTo = position; }

    private static void seek(SeekBar seekBar, int progress) {
        // Calls the listener's touch start, progress change and touch stop in the order a drag
        // would.
        var listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onStopTrackingTouch(seekBar);
    }

    @Test
    public void playbackControllerShowsProgressSeeksAndStopsOnRelease() {
        SeekBar seekBar = new SeekBar(activity);
        TextView time = new TextView(activity);
        var controller = new PlaybackController(seekBar, time);
        controller.setMediaPlayer(this);
        // After one second of looper time the controller has read the position: 45000 of 60000 ms
        // shows as progress 45 and the text 00:45/01:00.
        idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(45, seekBar.getProgress());
        assertEquals("00:45/01:00", time.getText().toString());
        // With the 60000 ms duration, progress 50 seeks to 50000 ms.
        seek(seekBar, 50);
        assertEquals(50000, seekedTo);
        // After release, two seconds of looper time let any pending update run; the next five
        // seconds must bring no further position reads.
        controller.release();
        idleMainLooper(2, TimeUnit.SECONDS);
        int before = reads;
        idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(before, reads);

        duration = 3725000;
        // A new controller on a new bar, with a duration of 3725000 ms, that is 1:02:05.
        new PlaybackController(seekBar = new SeekBar(activity), time).setMediaPlayer(this);
        seek(seekBar, 40);
        // With this duration, progress 40 seeks to 1490000 ms, 40 percent of 3725000.
        assertEquals(1490000, seekedTo);
    }
}
