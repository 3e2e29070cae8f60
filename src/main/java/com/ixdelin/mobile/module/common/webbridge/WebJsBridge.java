/*
 * Exposes native actions to page scripts through JavascriptInterface methods: video playback,
 * image viewing, sharing, map and navigation apps, payment, QR scanning, audio recording and
 * account saving. Native results go back to the page as javascript: call strings run through
 * evaluateScript on the WebView. Two static helpers append style and script blocks to HTML, so
 * injected pages call back through window.android_bridge. Scanning and full-screen playback return
 * through the fragment's activity results, which must be passed to handleActivityResult. Recording
 * shares the recorder, file path and timing fields across startRecord, cancelRecord and endRecord.
 */
package com.ixdelin.mobile.module.common.webbridge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.ixdelin.mobile.module.common.CommonModule;
import com.ixdelin.mobile.module.common.activities.ImageSlideViewerActivity;
import com.ixdelin.mobile.module.common.activities.PayActivity;
import com.ixdelin.mobile.module.common.activities.ScannerActivity;
import com.ixdelin.mobile.module.common.activities.StoreMapActivity;
import com.ixdelin.mobile.module.common.activities.VideoPlayFullScreenActivity;
import com.ixdelin.mobile.module.common.activities.VideoPlayerActivity;
import com.ixdelin.mobile.module.common.models.ShareContent;
import com.ixdelin.mobile.module.common.utils.AccountManager;
import com.ixdelin.mobile.module.common.utils.NetworkUtils;
import com.ixdelin.mobile.module.common.utils.ShareUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import io.reactivex.functions.Consumer;

/**
 * web视图调用原生的接口
 * <p>
 * 用于在js中回调原生的方法
 */
public class WebJsBridge {

    /**
     * Used to start screens and show toasts. Recording and postToUi need it to be a
     * FragmentActivity.
     */
    private Context context;
    /**
     * Needed by the two-argument playUrl and by scanForResult, which start activities for result
     * through it. The single-argument constructor leaves it null.
     */
    private Fragment fragment;
    /**
     * Run on the main thread when a page asks for location; sendLocation is the matching reply
     * path.
     */
    private LocationCallback locationCallback;
    /**
     * Target of evaluateScript, so every reply to the page needs it.
     */
    private WebView webView;
    /**
     * Set by the page and consumed once by refreshIfNeeded.
     */
    private boolean needRefresh = false;

    /**
     * Non-null only while a recording is active. startRecord refuses a second one, and
     * cancelRecord and endRecord release and clear it.
     */
    private MediaRecorder recorder;

    private String recordFilePath;
    /**
     * Read from uptimeMillis, so the measured duration does not include time spent in deep sleep.
     */
    private long recordStartTime = 0;
    /**
     * Milliseconds of the last ended recording. It is also sent with the empty result after a
     * permission request.
     */
    private long recordDuration;

    /**
     * Captured once; evaluateScript uses it to choose between loadUrl and evaluateJavascript.
     */
    final int sdkVersion = Build.VERSION.SDK_INT;

    public WebJsBridge(Context context) {
        this.context = context;
    }

    /**
     * 构造方法
     *
     * @param fragment         需要用于返回结果的fragment实例
     * @param locationCallback js执行定位的回调
     */
    public WebJsBridge(Fragment fragment, LocationCallback locationCallback, WebView webView) {
        // The context is taken from the fragment's activity at construction, so the fragment must
        // already be attached.
        this.context = fragment.getActivity();
        this.fragment = fragment;
        this.locationCallback = locationCallback;
        this.webView = webView;
    }

    @JavascriptInterface
    public void playUrl(String url, long currentTime) {
        Intent intent = new Intent(context, VideoPlayFullScreenActivity.class);
        intent.putExtra("intent_key_video_path", url);
        intent.putExtra("intent_key_video_current", currentTime);
        // Request code 12 routes the returned playback position to handleActivityResult, which
        // passes it to the page's getCurrentTime.
        fragment.startActivityForResult(intent, 12);
    }

    @JavascriptInterface
    public void playUrl(String url) {
        // This overload is the one the injected video click handler calls. It opens a plain player
        // screen and expects no result.
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("video_url", url);
        context.startActivity(intent);
    }

    /**
     * 给视频注入点击事件
     *
     * @param code 需要注入的视频标签html代码
     * @return 注入逻辑后的 html代码
     */
    public static String injectVideoPoster(String code) {
        // The style and script are appended after the given HTML, so the script runs once the
        // video elements exist. The script wraps each video in a container div that shows its
        // poster as the background plus a play icon overlay. It makes the video transparent and
        // sends clicks on it to playUrl with the current source.
        return code.concat("" +
                "<style>" +
                ".videoPoster{position:relative;background-color:#000;background-size:cover;background-position:center;background-repeat:no-repeat;min-height:150px;min-width:300px;margin-bottom:10px}" +
                ".videoPoster-play{position:absolute;width:100px;height:100px;z-index:99;margin-top:-50px;margin-left:-50px;left:50%;top:50%}" +
                ".videoPoster-play>svg{width:100px;height:100px;stroke:#EEE;fill:#EEE}" +
                "</style>" +
                "<script>" +
                "function vclick(e){" +
                "window.android_bridge&&window.android_bridge.playUrl(e.target.currentSrc)" +
                "}" +
                "!function(){" +
                "for(var e=window.document.getElementsByTagName(\"video\"),t=0;t<e.length;t++){" +
                "var i=e[t];" +
                "i.onclick=vclick;" +
                "var n=i.parentNode," +
                "c=window.document.createElement(\"div\")," +
                "o=n.replaceChild(c,i)," +
                "a=window.document.createElement(\"div\");" +
                "a.className=\"videoPoster-play\"," +
                "a.innerHTML=" +
                "'<svg version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" width=\"512\" height=\"512\" viewBox=\"0 0 512 512\">" +
                "<title></title>" +
                "<g id=\"icomoon-ignore\"></g>" +
                "<path d=\"M256 0c-141.385 0-256 114.615-256 256s114.615 256 256 256 256-114.615 256-256-114.615-256-256-256zM256 464c-114.875 0-208-93.125-208-208s93.125-208 208-208 208 93.125 208 208-93.125 208-208 208zM192 144l192 112-192 112z\"></path>" +
                "</svg>'," +
                "a.v=i," +
                "a.onclick=function(){" +
                "this.v.click()" +
                "}," +
                "c.appendChild(o)," +
                "c.appendChild(a)," +
                "c.className=\"videoPoster\"," +
                "c.style.backgroundImage=\"url(\"+i.poster+\")\"," +
                "c.style.height=i.height+\"px\"," +
                "c.style.width=i.width+\"px\"," +
                "i.style.opacity=\"0\"}}();" +
                "</script>"
        );
    }

    @JavascriptInterface
    public void showPic(String[] nodes, int position) {
        Intent intent = new Intent(context, ImageSlideViewerActivity.class);
        ArrayList<String> nodeList = new ArrayList<>();
        // Copied into an ArrayList because the intent extra requires one; position is an index
        // into this list.
        nodeList.addAll(Arrays.asList(nodes));
        intent.putStringArrayListExtra("pics", nodeList);
        intent.putExtra("position", position);
        context.startActivity(intent);
    }

    /**
     * 补全相对链接地址，并给不在链接内的图片注入点击查看事件
     *
     * @param code 需要注入的html代码
     * @return 注入逻辑后的 html代码
     */
    public static String injectLinkHandler(String code) {
        // The appended script first rewrites each anchor href that does not match the http, https,
        // tel or market patterns by adding a fixed base prefix. It then collects every image
        // source, including images inside links, into one array. Only images with no anchor
        // ancestor get a click handler, which calls showPic with the array and the clicked image's
        // index. Because indexOf returns the first match, a repeated image source always opens at
        // its first occurrence.
        return code.concat("" +
                "<script>" +
                "!(function(){" +
                "for(var k=window.document.getElementsByTagName(\"a\"),j=[],d=0;d<k.length;d++){" +
                "var f=k[d];" +
                "var b=f.getAttribute(\"href\");" +
                "if(b&&!/^http:\\/\\/|https:\\/\\/|tel:|market:\\/\\//.test(b)){" +
                "f.setAttribute(\"href\",\"http://test/\"+b)" +
                "}" +
                "}" +
                "for(var k=window.document.getElementsByTagName(\"img\"),j=[],d=0;d<k.length;d++){" +
                "var f=k[d];" +
                "var a=f.parentNode;" +
                "var g=true;" +
                "while(a){" +
                "if(/^a$/i.test(a.tagName)){g=false;break}" +
                "a=a.parentNode" +
                "}" +
                "var h=f.src;" +
                "j.push(h);" +
                "if(g){" +
                "f.onclick=function(){" +
                "window.android_bridge&&window.android_bridge.showPic(j,j.indexOf(this.src))" +
                "}" +
                "}" +
                "}" +
                "})();" +
                "</script>"
        );
    }

    @JavascriptInterface
    public void getLocation() {
        // Bridge methods run on a WebView background thread, so the callback is posted to the main
        // looper before it touches the UI.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                locationCallback.onLocationRequested();
            }
        });
    }

    /**
     * @see #getLocation()
     */
    public void sendLocation() {
        // Longitude is passed first, then latitude. For example, latitude 31.2 and longitude 121.5
        // produce javascript:myCoordinate(121.5,31.2);
        String code = "javascript:myCoordinate(".concat(String.valueOf(CommonModule.getInstance().getCurrentLatLng().longitude))
                .concat(",").concat(String.valueOf(CommonModule.getInstance().getCurrentLatLng().latitude)).concat(");");
        evaluateScript(code);
    }

    /**
     * 分享请求
     */
    @JavascriptInterface
    public void toShare(String url, String imgUrl, String title, String content) {
        // The circle-share and copy-to-share options are both turned off for shares that come from
        // a page.
        ShareContent shareContent = new ShareContent.Builder()
                .shareUrl(url)
                .picUrl(imgUrl)
                .title(title)
                .desc(content)
                .circleShare(false)
                .copyToShare(false)
                .build();
        ShareUtils.share(context, shareContent, true);
    }

    @JavascriptInterface
    public void toMap(String name, String address, double longitude, double latitude) {
        Intent intent = new Intent(context, StoreMapActivity.class);
        intent.putExtra("intent_key_name", name);
        intent.putExtra("intent_key_address", address);
        intent.putExtra("intent_key_longitude", longitude);
        intent.putExtra("intent_key_latitude", latitude);
        context.startActivity(intent);
    }

    /**
     * @param orderId    支付id
     * @param billNum    支付单号
     * @param totalFee   订单总额
     * @param orderTitle 支付标题
     * @param payType    支付方式
     * @param mallId     商家id
     * @param url        回调地址
     */
    @JavascriptInterface
    public void toPayOrder(String orderId, String billNum, long totalFee, String orderTitle, int payType, String mallId, String url) {
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra("orderId", orderId);
        intent.putExtra("bilNum", billNum);
        intent.putExtra("order_price", totalFee);
        intent.putExtra("order_subject", orderTitle);
        intent.putExtra("payType", payType);
        // mall_id is added only when present, so the pay screen gets no extra at all instead of an
        // empty string.
        if (!TextUtils.isEmpty(mallId))
            intent.putExtra("mall_id", mallId);
        intent.putExtra("callback_url", url);
        context.startActivity(intent);
    }

    /**
     * @param type    地图类型
     * @param fromLat 我的纬度
     * @param fromLng 我的经度
     * @param fromAdr 我的地址
     * @param toLat   终点纬度
     * @param toLng   终点经度
     * @param toAdr   终点地址
     */
    @JavascriptInterface
    public void openMap(int type, double fromLat, double fromLng, String fromAdr,
                        double toLat, double toLng, String toAdr) {
        // Types 1 and 2 each open a different navigation app, checked by package name. Any other
        // type, or a missing app, only shows a toast.
        if (type == 1) {//百度地图
            if (NetworkUtils.isAppInstalled(context, "com.baidu.BaiduMap")) {
                try {
                    // Builds a driving route from the caller's point to the destination as an
                    // intent: URI. parseUri turns its trailing Intent section into the target
                    // scheme and package.
                    Intent intent = Intent.parseUri("intent://map/direction?origin=latlng:" + fromLat + "," + fromLng +
                            "|name:" + fromAdr +
                            "&destination=latlng:" + toLat + "," + toLng + "|name:" + toAdr +
                            "&mode=driving&src=Name|AppName#" +
                            "Intent;scheme=bdapp;package=com.baidu.BaiduMap;end", 0);
                    context.startActivity(intent);
                } catch (Exception e) {
                    // 打开失败时忽略
                }
            } else {
                ToastUtils.showToast(context, "请先安装百度地图！");
            }
        } else if (type == 2) {//高德地图
            if (NetworkUtils.isAppInstalled(context, "com.autonavi.minimap")) {
                try {
                    Intent intent = new Intent();
                    // Route URI for the second app, built from the source coordinates and name to
                    // the destination coordinates and name.
                    intent.setData(Uri.parse("androidamap://route?sourceApplication=softname&slat="
                            + fromLat + "&slon=" + fromLng + "&sname=" + fromAdr + "&dlat=" + toLat + "&dlon=" + toLng
                            + "&dname=" + toAdr + "&dev=0&m=0&t=2"));
                    context.startActivity(intent);
                } catch (Exception e) {
                    // 打开失败时忽略
                }
            } else {
                ToastUtils.showToast(context, "请先安装高德地图！");
            }
        } else {
            ToastUtils.showToast(context, "暂不支持其他地图！");
        }
    }

    /**
     * 标记需要刷新用户信息
     */
    @JavascriptInterface
    public void setNeedRefresh() {
        needRefresh = true;
    }

    /**
     * 检查是否需要刷新，如果需要则调用相应js方法
     */
    public boolean refreshIfNeeded() {
        if (needRefresh) {
            // The flag is cleared before the script is built, so each setNeedRefresh produces
            // exactly one backRefresh call.
            needRefresh = false;

            String accountId = AccountManager.getInstance().getAccountId(context);
            String accountToken = AccountManager.getInstance().getAccountToken(context);
            // An empty or missing id or token becomes an empty JS string. For example, id 42 with
            // no token gives javascript:backRefresh("42","");
            String code = "javascript:backRefresh("
                    .concat(TextUtils.isEmpty(accountId) ? "\"\"" : "\"" + accountId + "\"")
                    .concat(",")
                    .concat(TextUtils.isEmpty(accountToken) ? "\"\"" : "\"" + accountToken + "\"")
                    .concat(");");
            evaluateScript(code);
            // The return value tells the caller whether a refresh script was sent.
            return true;
        } else {
            return false;
        }
    }

    /**
     * 启动二维码扫描，并保存回调信息
     */
    @JavascriptInterface
    public void scanForResult() {
        // Request code 11 marks the scan for handleActivityResult. The extra asks the scanner
        // screen to return a result.
        fragment.startActivityForResult(new Intent(fragment.getContext(), ScannerActivity.class)
                .putExtra("intent_key_need_result", true), 11);
    }

    /**
     * 处理扫码和全屏播放返回的结果，并回传给js
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not OK are ignored, so the page gets no callback for a cancelled scan
        // or playback.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 11: {
                    // The scanned text is escaped so that quotes or line breaks in it cannot end
                    // the JS string literal early.
                    String equipment = data.getStringExtra("intent_key_result");
                    String code = "javascript:getEquipmentInfo("
                            .concat("\"" + escapeJs(equipment) + "\"")
                            .concat(");");
                    evaluateScript(code);
                    break;
                }
                case 12: {
                    long current = data.getLongExtra("intent_key_video_current", 0);
                    // The position is sent in quotes, so the page receives it as a string, for
                    // example getCurrentTime("5300").
                    String code = "javascript:getCurrentTime("
                            .concat("\"" + current + "\"")
                            .concat(");");
                    evaluateScript(code);
                    break;
                }
            }
        }
    }

    /**
     * 转义字符串，使其可以安全放入js双引号字符串中
     */
    private static String escapeJs(String value) {
        // Backslashes are doubled first so the escapes added afterwards are not escaped again; for
        // example, a"b becomes a\"b. String.valueOf turns a null value into the text null.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * 调用js方法
     */
    public void evaluateScript(final String script) {
        // Posting to the WebView runs every script on its UI thread, because callers include
        // bridge threads and permission callbacks.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Before KitKat, evaluateJavascript does not exist, so the javascript: URL is
                // loaded instead. On newer versions the script's return value is only logged.
                if (sdkVersion < Build.VERSION_CODES.KITKAT) {
                    webView.loadUrl(script);
                } else {
                    webView.evaluateJavascript(script, new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object value) {
                            logValue((String) value);
                        }

                        public void logValue(String value) {
                            ToastUtils.log(value);
                        }
                    });
                }
            }
        });
    }

    /**
     * 生成录音文件路径，必要时创建目录
     */
    private String createRecordFile() {
        // The file is named from the current time with the yyyyMMdd_HHmmss pattern, so a name is
        // unique only to the second.
        String fileName = DateFormat.format("yyyyMMdd_HHmmss",
                Calendar.getInstance(Locale.CHINA))
                .toString() + ".m4a";
        String rootPath = Environment.getExternalStorageDirectory().getPath() + "/AudioRecord/";
        File rootFile = new File(rootPath);
        // Creates the folder under external storage when it is absent.
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }
        return rootPath + fileName;
    }

    /**
     * 在主线程执行
     */
    private void postToUi(Runnable run) {
        // Runs the task on the activity's UI thread. Without a FragmentActivity the task is
        // dropped and only a toast appears.
        if (context instanceof FragmentActivity) {
            ((FragmentActivity) context).runOnUiThread(run);
        } else {
            ToastUtils.showToast(context, "需要传入的 context为 FragmentActivity实例");
        }
    }

    /**
     * 开始录音，没有权限时先申请权限
     */
    @SuppressLint("CheckResult")
    @JavascriptInterface
    public void startRecord() {
        // Checked here as well because the permission request below needs the activity itself.
        if (context instanceof FragmentActivity) {
            final FragmentActivity activity = (FragmentActivity) context;
            postToUi(new Runnable() {
                @Override
                public void run() {
                    // Recording starts directly below Jelly Bean, or when both microphone and
                    // storage write permissions are granted; otherwise the permissions are
                    // requested.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                            || (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                            && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        // 启动录音
                        if (null != recorder) {
                            ToastUtils.log("already startRecord");
                            return;
                        }
                        // MediaRecorder setters must follow this order: source, output format,
                        // encoder settings and file, then prepare and start. A different order
                        // throws IllegalStateException.
                        recorder = new MediaRecorder();
                        try {
                            recorder.setAudioSource(MediaRecorder.AudioSource.MIC); // 设置录音的声音来源
                            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); // 设置录制的声音的输出格式
                            recorder.setAudioEncodingBitRate(8000);
                            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                            recordFilePath = createRecordFile();
                            recorder.setOutputFile(recordFilePath);
                            recorder.prepare();
                            // Marks the start time that endRecord subtracts to get the duration.
                            recordStartTime = SystemClock.uptimeMillis();
                            ToastUtils.log("startRecord");
                            ToastUtils.log("mRecordFilePath: " + recordFilePath);
                            recorder.start();
                        } catch (IllegalStateException e) {
                            // Either failure releases and clears the recorder, so a later
                            // startRecord can try again from a clean state.
                            ToastUtils.showToast(context, e.getMessage());
                            e.printStackTrace();
                            recorder.release();
                            recorder = null;
                        } catch (IOException e) {
                            ToastUtils.showToast(context, e.getMessage());
                            e.printStackTrace();
                            recorder.release();
                            recorder = null;
                        }
                    } else {
                        // After the request, the page receives getRecord with an empty data string
                        // and the last stored duration, whatever the grant result. Recording does
                        // not start here, so the page has to call startRecord again.
                        ToastUtils.log("RxPermissions");
                        RxPermissions rxPermissions = new RxPermissions(activity);
                        rxPermissions.request(Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .subscribe(new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean grant) throws Exception {
                                        ToastUtils.log("accept grant " + grant);
                                        String code = "javascript:getRecord("
                                                .concat("\"" + "\"")
                                                .concat(",")
                                                .concat(String.valueOf(recordDuration))
                                                .concat(");");
                                        ToastUtils.log("call jsMethod: " + code);
                                        evaluateScript(code);
                                    }
                                });
                    }
                }
            });
        } else {
            ToastUtils.showToast(context, "需要传入的 context为 FragmentActivity实例");
        }
    }

    /**
     * 取消录音
     */
    @JavascriptInterface
    public void cancelRecord() {
        postToUi(new Runnable() {
            @Override
            public void run() {
                ToastUtils.log("cancelRecord");
                ToastUtils.log("mMediaRecorder " + String.valueOf(recorder));
                if (recorder == null) {
                    return;
                }
                try {
                    // stop throws a RuntimeException when no valid audio was captured, for example
                    // when it is called right after start. The catch below still releases the
                    // recorder.
                    recorder.stop();
                    recorder.release();
                    recorder = null;
                } catch (RuntimeException e) {
                    ToastUtils.showToast(context, e.getMessage());
                    e.printStackTrace();
                    if (null != recorder) {
                        recorder.release();
                        recorder = null;
                    }
                }
            }
        });
    }

    /**
     * 结束录音，返回 base64数据
     */
    @JavascriptInterface
    public void endRecord() {
        postToUi(new Runnable() {
            @Override
            public void run() {
                ToastUtils.log("endRecord");
                ToastUtils.log("mMediaRecorder " + String.valueOf(recorder));
                if (recorder == null) {
                    return;
                }
                try {
                    // The duration is measured before stop. For example, a start at uptime 10000
                    // and an end at 13500 gives 3500.
                    recordDuration = SystemClock.uptimeMillis() - recordStartTime;
                    recorder.stop();
                    recorder.release();
                    recorder = null;
                    // The whole file is read, encoded and prefixed with an m4a data-URI header,
                    // then quoted into the getRecord call.
                    String data = "data:audio/x-m4a;base64," + encodeFileToBase64(recordFilePath);
                    String code = "javascript:getRecord("
                            .concat("\"" + data + "\"")
                            .concat(",")
                            .concat(String.valueOf(recordDuration))
                            .concat(");");
                    ToastUtils.log("call jsMethod: " + code);
                    evaluateScript(code);
                } catch (RuntimeException e) {
                    // A stop failure releases the recorder and sends nothing to the page.
                    ToastUtils.showToast(context, e.getMessage());
                    e.printStackTrace();
                    if (null != recorder) {
                        recorder.release();
                        recorder = null;
                    }
                } catch (Exception e) {
                    // Errors from reading the file are only logged, and the page gets no getRecord
                    // call.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 把文件内容转成 base64 字符串
     */
    private static String encodeFileToBase64(String filePath) throws Exception {
        File file = new File(filePath);
        FileInputStream stream = new FileInputStream(file);
        // The buffer is sized to the file length, so a file is read into one array in memory.
        byte fileBytes[] = new byte[(int) file.length()];
        stream.read(fileBytes);
        stream.close();

        // NO_WRAP keeps the output on a single line, so it fits inside a JS string literal without
        // breaks.
        return Base64.encodeToString(fileBytes, Base64.NO_WRAP);
    }

    /**
     * 保存网页传入的用户信息
     */
    @JavascriptInterface
    public void saveAccountInfo(String userInfo) {
        // Stores the raw string from the page through the module-wide instance instead of the
        // bridge's context.
        AccountManager.getInstance().saveAccountInfo(CommonModule.getInstance(), userInfo);
    }
}
