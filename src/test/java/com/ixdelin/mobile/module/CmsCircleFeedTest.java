package com.ixdelin.mobile.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixdelin.mobile.module.circle.data.CircleJsonParser;
import com.ixdelin.mobile.module.circle.data.CustomCircleLoader;
import com.ixdelin.mobile.module.circle.models.Circle;
import com.ixdelin.mobile.module.circle.models.Comment;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import backend.Backend;
@RunWith(RobolectricTestRunner.class)
public class CmsCircleFeedTest implements IMediaController.MediaPlayerControl { // the player the controller is handed

    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    private final Gson gson = new Gson();
    private final ArrayList<CmsType> types = new ArrayList<>(List.of(
            gson.fromJson("[{id:a,name:推荐},{id:b,name:体育,selected:true},{id:c,name:科技}]", CmsType[].class)));
    private final RecyclerView list = new RecyclerView(activity);

    private void host(View view) {
        activity.setContentView(view);
        idleMainLooper();
    }

    private View row(int position, int id) {
        idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private int textColor(int position) {
        return ((TextView) row(position, R.id.text)).getCurrentTextColor();
    }

    @Test
    public void bannerPagerLoopsOverBannersAndLoadsEachImageSized() throws Exception {
        Backend.start();
        List<CmsBanner> banners = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            String url = "http://localhost:" + Backend.PORT + "/images/banner" + i;
            HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            ImageIO.write(new BufferedImage(320 * i, 320, BufferedImage.TYPE_INT_RGB), "png", put.getOutputStream());
            assertEquals(201, put.getResponseCode());
            banners.add(gson.fromJson("{bannerImageUrl:'" + url + "'}", CmsBanner.class));
        }
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new BannerPagerAdapter(activity, banners));
        pager.setCurrentItem(4, false); // pages 3 to 5
        host(pager);
        Set<String> sizes = new TreeSet<>();
        for (int tries = 0; tries < 200 && sizes.size() < 3; tries++) {
            Thread.sleep(20);
            idleMainLooper();
            for (int i = 0; i < pager.getChildCount(); i++) {
                Drawable image = ((ImageView) pager.getChildAt(i)).getDrawable();
                if (image != null) sizes.add(image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight());
            }
        }
        assertEquals(Set.of("160x160", "320x160", "480x160"), sizes);
    }

    @Test
    public void categoriesShowHighlightFixFirstRowAndReportDeleteAndClick() {
        List<CmsType> reported = new ArrayList<>();
        CategoryMyAdapter adapter = new CategoryMyAdapter(types, reported::add, reported::add);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        host(list);
        assertEquals("体育", ((TextView) row(1, R.id.text)).getText().toString());
        assertEquals(activity.getColor(R.color.normal_hint_color), textColor(0));
        assertEquals(activity.getColor(R.color.text_color_high_light), textColor(1));
        assertEquals(View.GONE, row(2, R.id.delete).getVisibility());
        adapter.setEditMode(true);
        assertEquals(View.GONE, row(0, R.id.delete).getVisibility());
        assertEquals(View.VISIBLE, row(2, R.id.delete).getVisibility());
        row(2, R.id.delete).performClick();
        row(1, R.id.item_layout).performClick();
        list.setAdapter(new CategoryRecommendAdapter(types, reported::add));
        row(0, R.id.item_layout).performClick();
        assertEquals(List.of(types.get(2), types.get(1), types.get(0)), reported);
    }

    /** 32 comments on circles c0 to c2, with repeated times. */
    private static String comments(int step) {
        String json = "";
        for (int i = 0; i < 32; i++) json += ",{shuoId:c" + i % 3 + ",createdAt:" + step * i % 6 + "}";
        return "[" + json.substring(1) + "]";
    }

    @Test
    public void parseCirclesAndParseCircleAttachCommentsAndZansOldestFirst() {
        ArrayList<Circle> circles = CircleJsonParser.parseCircles("{results:[{objectId:c1},{objectId:c2}],comments:{c1:"
                + comments(2) + "},zans:{c2:[{createdAt:9},{createdAt:4}]}}");
        assertEquals(0, circles.get(0).getComments().get(0).getCreatedAt());
        assertEquals(4, circles.get(0).getComments().get(31).getCreatedAt());
        assertEquals(4, circles.get(1).getZans().get(0).getCreatedAt());
        assertNull(CircleJsonParser.parseCircles("{results:[{objectId:c1}]}"));
        Circle circle = CircleJsonParser.parseCircle("{results:{shuo:{},comments:[{createdAt:2},{createdAt:1}],zans:[{createdAt:5},{createdAt:3}]}}");
        assertEquals(1, circle.getComments().get(0).getCreatedAt());
        assertEquals(3, circle.getZans().get(0).getCreatedAt());
        assertNull(CircleJsonParser.parseCircle("{results:{shuo:{}}}"));
    }

    @Test
    public void parseCommentsLabelsWithCircleTextNewestFirst() {
        ArrayList<Comment> comments = CircleJsonParser.parseComments("{results:" + comments(3)
                + ",shuoMap:{c0:{content:hi},c1:{share:'http://s'},c2:{content:''}}}");
        assertEquals(3, comments.get(0).getCreatedAt());
        assertEquals(0, comments.get(31).getCreatedAt());
        String[] labels = {"hi", "［分享链接］", "［图片］"};
        for (Comment comment : comments) {
            assertEquals(labels[comment.getShuoId().charAt(1) - '0'], gson.toJsonTree(comment).getAsJsonObject().get("circleContent").getAsString());
        }
        assertNull(CircleJsonParser.parseComments("{results:5}"));
    }

    @Test
    public void customCirclesAreReadOnce() {
        assertEquals(3, CustomCircleLoader.loadCustomCircles(activity).size());
        assertSame(CustomCircleLoader.loadCustomCircles(activity), CustomCircleLoader.loadCustomCircles(activity));
    }

    @Test
    public void nicknameComparatorOrdersByPinyinInitial() {
        String json = "";
        for (String name : new String[]{"12", "张三", "3b", "Bob"}) json += ",{followerUser:{nickname:'" + name + "'}}";
        Relation[] relations = gson.fromJson("[" + json.substring(1) + "]", Relation[].class);
        Arrays.sort(relations, new NicknameComparator());
        json = "";
        for (Relation relation : relations) json += relation.getFollowerUser().getNickname();
        assertEquals("123bBob张三", json);
    }

    @Test
    public void viewCacheFindsAndKeepsChildViews() {
        FrameLayout parent = new FrameLayout(activity);
        View child = new View(activity);
        child.setId(5);
        parent.addView(child);
        assertSame(child, ViewCache.findCachedView(parent, 5));
        parent.removeView(child);
        assertSame(child, ViewCache.findCachedView(parent, 5));
    }

    @Test
    public void postDetailPagerAddsShowsAndRemovesOneFragmentPerPost() {
        ViewPager pager = new ViewPager(activity);
        pager.setId(7);
        ArrayList<PostDetail> posts = new ArrayList<>(List.of(new PostDetail(), new PostDetail(), new PostDetail()));
        pager.setAdapter(new PostDetailPagerAdapter(activity.getSupportFragmentManager(), posts));
        host(pager);
        assertFalse(fragment(1).getUserVisibleHint());
        pager.setCurrentItem(2, false);
        idleMainLooper();
        assertNull(fragment(0));
        assertTrue(fragment(2).getUserVisibleHint());
        assertSame(posts.get(2), fragment(2).getArguments().getSerializable("post"));
        assertEquals(2, pager.getChildCount());
    }

    private Fragment fragment(int position) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:7" + position);
    }

    private long duration = 60000, seekedTo;
    private int reads;

    public boolean isPlaying() { return true; }

    public long getCurrentPosition() { reads++; return 45000; }

    public long getDuration() { return duration; }

    public void seekTo(long position) { seekedTo = position; }

    private static void seek(SeekBar seekBar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onStopTrackingTouch(seekBar);
    }

    @Test
    public void playbackControllerShowsProgressSeeksAndStopsOnRelease() {
        SeekBar seekBar = new SeekBar(activity);
        TextView time = new TextView(activity);
        PlaybackController controller = new PlaybackController(seekBar, time);
        controller.setMediaPlayer(this);
        idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(45, seekBar.getProgress()); // seconds for media under 100 s
        assertEquals("00:45/01:00", time.getText().toString());
        seek(seekBar, 50);
        assertEquals(50000, seekedTo);
        controller.release();
        idleMainLooper(2, TimeUnit.SECONDS);
        int before = reads;
        idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(before, reads);

        duration = 3725000;
        new PlaybackController(seekBar = new SeekBar(activity), time).setMediaPlayer(this);
        seek(seekBar, 40); // percent from 100 s on
        assertEquals(1490000, seekedTo);
    }
}
