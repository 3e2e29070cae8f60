/*
 * Opens CustomActivity with a CustomModule parsed from JSON, takes the WebJsBridge registered on
 * its WebView as android_bridge, and calls bridge methods as a page's scripts would. Results are
 * read back from ShadowWebView: the last loaded URL for page loads, and, after idling the main
 * looper, the last evaluated JavaScript for callbacks into the page. Screens the bridge starts are
 * taken from the shadow activity's started intents, built with Robolectric and checked; their
 * results come back through receiveResult. Tests that opt in through Config replace MediaRecorder
 * and AMapLocationClient with the shadows below, and two tests swap ApiClient's baseUrl and
 * restore it.
 */
package com.ixdelin.mobile.module.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.google.gson.Gson;
import com.ixdelin.mobile.appmaker.MainActivity;
import com.ixdelin.mobile.module.common.activities.ImageSlideViewerActivity;
import com.ixdelin.mobile.module.common.activities.PayActivity;
import com.ixdelin.mobile.module.common.activities.ScannerActivity;
import com.ixdelin.mobile.module.common.activities.StoreMapActivity;
import com.ixdelin.mobile.module.common.activities.VideoPlayFullScreenActivity;
import com.ixdelin.mobile.module.common.api.ApiClient;
import com.ixdelin.mobile.module.common.models.CustomModule;
import com.ixdelin.mobile.module.common.utils.BadgeUtils;
import com.ixdelin.mobile.module.common.utils.FileUtils;
import com.ixdelin.mobile.module.common.utils.ModuleUtils;
import com.ixdelin.mobile.module.common.utils.PreferenceUtils;
import com.ixdelin.mobile.module.common.webbridge.WebJsBridge;
import com.ixdelin.mobile.module.custom.activities.CustomActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;

import backend.Backend;
import okhttp3.HttpUrl;
import scanner.ScannerCamera;

/** Opens custom modules in their screen and calls the bridge as their page does. */
@RunWith(RobolectricTestRunner.class)
public class CustomModuleTest {

    /**
     * Where the backend serves the ext pages; expected URLs are this prefix, the page name and the
     * query the screen appends.
     */
    private static final String SITE = "http://localhost:" + Backend.PORT + "/sites/hzdh/ext/";
    /**
     * Written by Microphone on stop, so the recording test can predict the exact base64 the page
     * receives.
     */
    private static final byte[] AUDIO = {1, 2, 3};

    /** The microphone: the recorder records AUDIO. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Set by setOutputFile; stop writes to it, so a stop before setOutputFile would have no
         * path.
         */
        private String path;

        @Implementation
        protected void setOutputFile(String path) {
            this.path = path;
        }

        @Implementation
        protected void stop() {
            try {
                // Files.write creates or overwrites the file, so after stop it holds exactly
                // AUDIO; a write failure becomes an IllegalStateException that fails the test.
                Files.write(new File(path).toPath(), AUDIO);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** AMap's positioning, which cannot run here: it hands on the test's fix. */
    @Implements(AMapLocationClient.class)
    public static class Positioning {
        /**
         * Static so a test can set the location before the activity creates its client;
         * startLocation passes it on.
         */
        static AMapLocation fix;
        private AMapLocationListener listener;

        @Implementation
        protected void setLocationListener(AMapLocationListener listener) {
            this.listener = listener;
        }

        @Implementation
        protected void startLocation() {
            // Calls the listener at once on the calling thread, so the page callback is queued
            // before script() idles the looper.
            listener.onLocationChanged(fix);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<CustomActivity> controller;
    private Activity activity;
    private WebJsBridge bridge;

    /** Names must differ while a module is open: the fragment keeps views by module name. */
    private ShadowWebView open(String name, String content, boolean needIdentify) {
        // The module comes from JSON through Gson so it is built the way the app reads it; content
        // goes in unescaped and must not contain quotes, and needIdentify true adds the app id
        // and, once signed in, the user and session token to the URL.
        String json = "{\"module\":\"" + name + "\",\"content\":\"" + content + "\",\"needIdentify\":" + needIdentify + "}";
        show(new Intent().putExtra("module", new Gson().fromJson(json, CustomModule.class)));
        // Read after setup, once the WebView has the interface registered; kept for the tests'
        // direct bridge calls.
        bridge = (WebJsBridge) page().getJavascriptInterface("android_bridge");
        return page();
    }

    private void show(Intent intent) {
        controller = Robolectric.buildActivity(CustomActivity.class, intent).setup();
        activity = controller.get();
    }

    private WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    private ShadowWebView page() {
        return shadowOf(webView());
    }

    private String script() {
        // The looper is idled first so scripts posted by bridge callbacks are evaluated before the
        // last one is read; null means none ran.
        shadowOf(Looper.getMainLooper()).idle();
        return page().getLastEvaluatedJavascript();
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void result(IntentForResult request, Activity answering) {
        // Hands the answering activity's result intent back with RESULT_OK against the original
        // request, as the framework would once it finishes.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(answering).getResultIntent());
    }

    /** Waits for the page's load from a worker thread. */
    private String loaded() throws InterruptedException {
        // Up to 250 rounds 20 ms apart, about 5 s, because the URL is resolved off the main
        // thread; if nothing loaded it returns null for the caller's assert to report.
        for (int i = 0; i < 250 && page().getLastLoadedUrl() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return page().getLastLoadedUrl();
    }

    /** Taps the "客服" row of the more tab and shows the screen it opens. */
    private void openSupportFromTheMoreTab() throws Exception {
        Backend.start(); // here only: tests with a Config of their own run in another sandbox
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(com.xn.hzdh.R.id.listview);
        // Position 1 of the more tab's list is the support row; clicking the view getView builds
        // runs the list's click listener as a tap would.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The intent MainActivity started is reused so CustomActivity opens with the module the
        // tab passes.
        show(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void extModuleFromTheMoreTabFetchesTheDomainFirst() throws Exception {
        // A pending support badge is set first so the test can see that opening the support module
        // clears it.
        app.getSharedPreferences(BadgeUtils.PREFERENCES, 0).edit().putBoolean(BadgeUtils.SUPPORT, true).commit();
        openSupportFromTheMoreTab();
        assertFalse(BadgeUtils.hasSupportBadge(app));
        // The URL shows the domain came from the backend lookup, with the app id added.
        assertEquals(SITE + "support?dalvomex_appid=hzdh&platform=Android", loaded());
    }

    @Test
    public void aPageThatFailedReloadsWhenTheScreenIsBackInView() throws Exception {
        openSupportFromTheMoreTab();
        String url = loaded();
        // A stop and restart after a good load must not reload.
        controller.pause().stop().restart().start().resume();
        assertEquals("a loaded page stays", 0, page().getReloadInvocations());
        // The proxy answers getUrl with the loaded page's URL and every other call, isForMainFrame
        // among them, with true, so the error reads as a main-frame failure of that page.
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : true);
        page().getWebViewClient().onReceivedError(webView(), mainFrame, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        });
        // After a main-frame error, coming back into view reloads exactly once.
        controller.pause().stop().restart().start().resume();
        assertEquals(1, page().getReloadInvocations());
        controller.pause().stop().destroy();
    }

    @Test
    public void extModuleLoadsFromTheSetDomainWhenTheLookupFails() throws Exception {
        ApiClient api = ApiClient.getInstance();
        // Saved from the singleton and restored in finally so later tests keep the configured
        // address.
        HttpUrl set = ReflectionHelpers.getField(api, "baseUrl");
        ReflectionHelpers.setField(api, "baseUrl", HttpUrl.get("http://localhost:1/app/")); // nothing answers there
        try {
            open("lookup", "/ext/member", false);
            // With the lookup failing the page still loads from the configured site, and with
            // needIdentify false only the platform query is added.
            assertEquals(SITE + "member?platform=Android", loaded());
        } finally {
            ReflectionHelpers.setField(api, "baseUrl", set);
        }
    }

    @Test
    public void httpModuleCarriesTheUserAndReloadsWhenTheUserChanges() {
        // needIdentify adds the app id even before sign-in; user id and session token join only
        // once an account is saved.
        assertEquals(SITE + "member?dalvomex_appid=hzdh&platform=Android", open("member", SITE + "member", true).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView().getSettings().getMixedContentMode());
        bridge.saveAccountInfo("{\"id\":\"u1\",\"token\":\"t1\"}");
        // Pause and resume is what picks up the changed account and reloads with the new query.
        controller.pause().resume();
        assertEquals(SITE + "member?dalvomex_appid=hzdh&dalvomex_userid=u1&dalvomex_sessiontoken=t1&platform=Android", page().getLastLoadedUrl());
    }

    @Test
    public void fileModulesLoadFromAssetsTheAppOrTheUnzippedZipAndEmptyShowsTheEmptyPage() throws Exception {
        String asset = "file:///android_asset/help.html";
        // Asset and already unzipped file URLs load as given plus the platform query.
        assertEquals(asset + "?platform=Android", open("asset", asset, false).getLastLoadedUrl());
        String unzipped = "file://" + FileUtils.getDir(app, "custom") + "/help/index.html";
        assertEquals(unzipped + "?platform=Android", open("unzipped", unzipped, false).getLastLoadedUrl());
        // Empty content loads the empty string resource as inline data instead of a URL.
        assertEquals(app.getString(R.string.empty), open("empty", "", false).getLastLoadDataWithBaseURL().data);

        String zipped = "file://" + ModuleUtils.getModuleDir("help") + "/1/index.html";
        // Without storage permissions the zipped module does not load: no URL even after the
        // looper is idled.
        open("help", zipped, false);
        script();
        assertNull(page().getLastLoadedUrl());
        // Destroyed before reopening under the same name, since the fragment keeps views by module
        // name.
        controller.destroy();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open("help", zipped, false);
        // With permissions granted the archive is unzipped under the module dir, which the file
        // check confirms, and the page loads from there.
        assertEquals(zipped + "?platform=Android", loaded());
        assertTrue(new File(ModuleUtils.getModuleDir("help"), "1/index.html").isFile());

        open("nozip", "file://" + ModuleUtils.getModuleDir("nozip") + "/1/index.html", false);
        // Waits up to about 5 s for the "nozip" preference to read empty. It then stores "1" and
        // lets 4 s of looper time and more real time pass, so a second attempt that wrote the
        // preference would change the value.
        for (int i = 0; i < 250 && !PreferenceUtils.getString(app, "", "nozip", "").isEmpty(); i++) Thread.sleep(20);
        Thread.sleep(100);
        PreferenceUtils.putString(app, "", "nozip", "1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(300);
        assertEquals("an archive that is not there is not tried again", "1", PreferenceUtils.getString(app, "", "nozip", ""));
    }

    @Test
    public void sslErrorCancelsTheLoadWhicheverButton() {
        open("ssl", SITE + "member", false);
        StringBuilder answers = new StringBuilder();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.append("proceed ");
            }

            @Override
            public void cancel() {
                answers.append("cancel");
            }
        };
        // Each button gets its own dialog showing the ssl_error text, and the handler hears cancel
        // both times, never proceed, giving "cancelcancel".
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            page().getWebViewClient().onReceivedSslError(webView(), handler, null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.ssl_error), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(button).performClick();
            script();
        }
        assertEquals("cancelcancel", answers.toString());
    }

    /** The WebView's own key handling and history do not run here. */
    @Test
    public void backGoesBackInThePage() {
        open("back", SITE + "member", false).pushEntryToHistory(page().getLastLoadedUrl());
        page().pushEntryToHistory(SITE + "member/next");
        // The key listener is read from the view's private listener info by reflection and called
        // directly, since key dispatch does not reach it here.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(webView(), "getListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With two history entries back is consumed and calls goBack once; afterwards there is
        // nothing to go back to, so the next back returns false.
        assertTrue(keys.onKey(webView(), KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, page().getGoBackInvocations());
        assertFalse(keys.onKey(webView(), KeyEvent.KEYCODE_BACK, back));
    }

    @Test
    public void playUrlShowPicAndTheScriptsThatCallThem() {
        open("media", SITE + "member", false);
        bridge.playUrl("http://v.mp4");
        assertEquals("http://v.mp4", next().getStringExtra("video_url"));
        // Index 2 must open the viewer on the third image; the pager is the content view's first
        // child.
        bridge.showPic(new String[]{"http://localhost/0", "http://localhost/1", "http://localhost/2"}, 2);
        Activity viewer = Robolectric.buildActivity(ImageSlideViewerActivity.class, next()).setup().get();
        ViewPager pager = (ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, pager.getCurrentItem());
        // The static HTML rewriters must insert the calls pages use to reach playUrl and showPic.
        assertTrue(WebJsBridge.injectVideoPoster("<video>").contains("android_bridge.playUrl("));
        assertTrue(WebJsBridge.injectLinkHandler("<img>").contains("android_bridge.showPic("));
    }

    @Test
    public void scanAndVideoResultsGoBackToThePage() {
        open("results", SITE + "member", false);
        bridge.scanForResult();
        IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        Activity scanner = Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().get();
        // The scanned code holds a quote, so the script must carry it escaped inside the JS string
        // literal.
        ScannerCamera.scan("EQ\"1");
        result(scan, scanner);
        assertEquals("javascript:getEquipmentInfo(\"EQ\\\"1\");", script());

        // Playback starts at 5000 ms; after 2 s of looper time the page gets 7000, the start plus
        // the time played.
        bridge.playUrl("http://v.mp4", 5000);
        IntentForResult play = shadowOf(activity).getNextStartedActivityForResult();
        Activity player = Robolectric.buildActivity(VideoPlayFullScreenActivity.class, play.intent).create().start().resume().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        player.finish();
        result(play, player);
        assertEquals("javascript:getCurrentTime(\"7000\");", script());
    }

    @Test
    public void shareMapAndPayOpenTheirScreens() {
        open("screens", SITE + "member", false);
        bridge.toShare("http://s", "", "T", "D");
        // Sharing starts a chooser whose inner intent's text is the description, a newline and the
        // URL; the title "T" is not in it.
        assertEquals("D\nhttp://s", next().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        bridge.toMap("Store", "1 Road", 120.5, 30.25);
        Activity map = Robolectric.buildActivity(StoreMapActivity.class, next()).setup().get();
        // The marker's latitude is 30.25, the fourth argument, so toMap takes longitude before
        // latitude.
        Marker marker = ((MapView) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0)).getMap().getMapScreenMarkers().get(0);
        assertEquals("Store 1 Road 30.25", marker.getTitle() + " " + marker.getSnippet() + " " + marker.getPosition().latitude);

        // 1234 is in cents and shows as ¥12.34; paying then toasts pay_unpaid.
        bridge.toPayOrder("o1", "b1", 1234, "Order", 1, "", "");
        Activity pay = Robolectric.buildActivity(PayActivity.class, next()).setup().get();
        assertEquals("¥12.34", ((TextView) pay.findViewById(R.id.order_price)).getText().toString());
        pay.findViewById(R.id.pay).performClick();
        assertEquals(app.getString(R.string.pay_unpaid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openMapUsesTheInstalledMapApp() {
        open("maps", SITE + "member", false);
        // One toast per type before any map package is installed, with missing[type - 1] matching
        // types 1, 2 and 3.
        String[] missing = {"请先安装百度地图！", "请先安装高德地图！", "暂不支持其他地图！"};
        for (int type = 1; type <= 3; type++) {
            bridge.openMap(type, 30, 120, "A", 31, 121, "B");
            assertEquals(missing[type - 1], ShadowToast.getTextOfLatestToast());
        }
        // Installing the two packages makes types 1 and 2 start a route intent whose data URI
        // carries the coordinates as doubles, 30 becoming 30.0.
        for (String name : new String[]{"com.baidu.BaiduMap", "com.autonavi.minimap"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        bridge.openMap(1, 30, 120, "A", 31, 121, "B");
        assertTrue(next().getDataString().startsWith("bdapp://map/direction?origin=latlng:30.0,120.0|name:A&destination=latlng:31.0"));
        bridge.openMap(2, 30, 120, "A", 31, 121, "B");
        assertTrue(next().getDataString().startsWith("androidamap://route?sourceApplication=softname&slat=30.0"));
    }

    @Test
    public void needRefreshCallsBackRefreshWithTheSavedAccountOnResume() {
        open("refresh", SITE + "member", false);
        // setNeedRefresh plus a saved account makes the next resume call backRefresh with that
        // account's id and token.
        bridge.setNeedRefresh();
        bridge.saveAccountInfo("{\"id\":\"u2\",\"token\":\"t2\"}");
        controller.pause().resume();
        assertEquals("javascript:backRefresh(\"u2\",\"t2\");", script());
    }

    @Test
    @Config(shadows = Microphone.class)
    public void recordingHandsTheAudioAndItsDurationToThePage() {
        open("record", SITE + "member", false);
        bridge.startRecord();
        // Without permissions startRecord answers at once with an empty recording and a duration
        // of 0.
        assertEquals("javascript:getRecord(\"\",0);", script());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bridge.startRecord();
        // A cancelled recording ends with the same empty answer even though endRecord follows.
        bridge.cancelRecord();
        bridge.endRecord();
        assertEquals("javascript:getRecord(\"\",0);", script());

        bridge.startRecord();
        // 1500 ms of looper time between start and end reaches the page as the duration, with the
        // file's bytes as a base64 m4a data URI.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        bridge.endRecord();
        assertEquals("javascript:getRecord(\"data:audio/x-m4a;base64," + Base64.encodeToString(AUDIO, Base64.NO_WRAP) + "\",1500);", script());
    }

    @Test
    @Config(shadows = Positioning.class, instrumentedPackages = "com.amap.api.location")
    public void pageAsksForTheLocation() {
        open("location", SITE + "member", false);
        // Set after open so the shadow passes this location on when startLocation runs.
        Positioning.fix = new AMapLocation("gps");
        Positioning.fix.setLatitude(30.25);
        Positioning.fix.setLongitude(120.5);
        bridge.getLocation();
        // Without location permissions nothing is evaluated in the page.
        assertNull(script());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        bridge.getLocation();
        // The callback passes longitude first, then latitude.
        assertEquals("javascript:myCoordinate(120.5,30.25);", script());

        // A nonzero error code leads to a toast that begins with the code and the error info.
        Positioning.fix.setErrorCode(12);
        Positioning.fix.setErrorInfo("no permission");
        bridge.getLocation();
        script();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("定位失败,12: no permission"));
    }
}
