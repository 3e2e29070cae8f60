/*
 * Shows one configured module as a web page in a WebView, and keeps one root view per module name
 * in a static soft-reference cache so that a re-created fragment can reuse a page that is already
 * loaded. onCreateView reads the CustomModule from the arguments. When no cached view exists or a
 * fresh one is requested, it inflates the layout and runs initToolbar and initWebView. initWebView
 * picks the source: a "/ext/" path first gets a domain prefix from the API, asset or already
 * extracted files load directly, and a bundled module zip is extracted on a worker thread once
 * storage permission is granted. buildUrl adds identity and platform query parameters, onResume
 * reloads when the logged-in user changes, and bridge location requests get a one-shot AMap fix.
 */
package com.ixdelin.mobile.module.custom.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.ixdelin.mobile.module.common.CommonModule;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.api.ApiClient;
import com.ixdelin.mobile.module.common.fragment.BaseNetFragment;
import com.ixdelin.mobile.module.common.webbridge.LocationCallback;
import com.ixdelin.mobile.module.common.webbridge.WebJsBridge;
import com.ixdelin.mobile.module.common.utils.Constants;
import com.ixdelin.mobile.module.common.utils.CustomWebChromeClient;
import com.ixdelin.mobile.module.common.utils.FileUtils;
import com.ixdelin.mobile.module.common.utils.ModuleUtils;
import com.ixdelin.mobile.module.common.utils.PreferenceUtils;
import com.ixdelin.mobile.module.common.utils.ShareUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtils;
import com.ixdelin.mobile.module.common.utils.UrlHandler;
import com.ixdelin.mobile.module.common.utils.UrlUtils;
import com.ixdelin.mobile.module.common.utils.UserUtils;
import com.ixdelin.mobile.module.common.models.CustomModule;
import com.ixdelin.mobile.module.common.models.Domain;
import com.ixdelin.mobile.module.custom.R;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import io.reactivex.functions.Consumer;

/**
 * 自定义Fragment
 */
public class CustomFragment extends BaseNetFragment implements LocationCallback {
    private String url;
    private CustomModule module;
    private WebView webView;
    private WebJsBridge jsBridge;
    private Context context;
    private View rootView;
    private String moduleName;
    private String userId;
    /**
     * Set by onResume after a user switch, so that onPageFinished drops the previous user's back
     * history once the new page has loaded.
     */
    private boolean needClearHistory;
    /**
     * Set by onReceivedError and read by onVisibilityChanged, which reloads the page the next time
     * the fragment becomes visible.
     */
    private boolean pageError;
    private CustomWebChromeClient chromeClient;
    /**
     * Shared by all instances and keyed by module name; soft references let the VM reclaim idle
     * views under memory pressure, and onDestroy removes the entry.
     */
    private static HashMap<String, SoftReference<View>> viewCache;//按模块缓存已创建的根视图
    /**
     * Raw text from the "need_data" argument, appended as-is by buildUrl after an ampersand.
     */
    private String extraParams;
    /**
     * Created with the fragment on the main thread; unzipModule posts its delayed retries to it
     * from the worker thread.
     */
    private Handler handler = new Handler();

    private AMapLocationClientOption locationOption = null;
    private AMapLocationClient locationClient = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read only on the first creation; an empty string marks "no user" so that onResume can
        // compare it against later reads.
        if (userId == null) {
            userId = UserUtils.getInstance().getUserId(getActivity());
            if (userId == null) {
                userId = "";
            }
        }
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        context = getActivity();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        //判断这个fragment的view是否创建过了
        Bundle bundle = getArguments();
        if (bundle != null) {
            module = (CustomModule) bundle.getSerializable("module");
            url = module.getContent();
            moduleName = module.getModule();
            // The soft reference may already be cleared, so rootView can still be null after this
            // lookup.
            if (viewCache.get(module.getModule()) != null) {
                rootView = viewCache.get(moduleName).get();
            }
            extraParams = bundle.getString("need_data");
        }

        boolean needNewView = getArguments().getBoolean("intent_key_need_is_new", false);
        if (rootView == null || needNewView) {
            // Drops an entry whose view was garbage collected; otherwise the containsKey check
            // below would keep the new view from being cached.
            if (rootView == null && viewCache.containsKey(moduleName)) {
                viewCache.remove(moduleName);
            }
            rootView = inflater.inflate(R.layout.mcustom_fragment_custom, container, false);
            initToolbar(rootView);
            initWebView(rootView);
        }

        // A cached view can still be attached to the container of an earlier fragment instance,
        // and Android refuses to add a view that already has a parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        // An existing entry is never overwritten, so the first view built for a module stays the
        // cached one until onDestroy.
        if (!needNewView && !viewCache.containsKey(moduleName)) {
            viewCache.put(moduleName, new SoftReference<>(rootView));
        }
        return rootView;
    }

    /**
     * Runs asynchronously and then calls initWebView again; because url no longer starts with
     * "/ext/", the second pass configures and loads the page. Example: cName "H" and url "/ext/p"
     * give "H/ext/p".
     */
    public void fetchDomain(final Context context) {
        ApiClient.getInstance().getDomain(new ApiCallbacks.Callback<Domain>() {
            @Override
            public void onSuccess(Domain result) {
                if (result != null && !TextUtils.isEmpty(result.getcName())) {
                    ShareUtils.saveDomain(context, result.getcName());
                    url = result.getcName().concat(url);
                } else {
                    // With no usable domain, the prefix comes from Constants.DOMAIN_URL_FORMAT
                    // filled with the app_id string resource.
                    url = String.format(Constants.DOMAIN_URL_FORMAT, CustomFragment.this.context.getString(R.string.app_id)).concat(url);
                }
                initWebView(rootView);
            }

            @Override
            public void onFail(Throwable e) {
                // A failed request takes the same fallback branch as an empty result.
                onSuccess(null);
            }
        });
    }

    private void initWebView(View rootView) {
        webView = rootView.findViewById(R.id.webview);
        // Leaves the WebView unconfigured and jsBridge null until fetchDomain has rewritten url.
        if (url.startsWith("/ext/")) {
            fetchDomain(context);
            return;
        }
        final ProgressBar progressBar = rootView.findViewById(R.id.progress_bar);
        jsBridge = new WebJsBridge(this, this, webView);
        // Scripts in the page reach the bridge under the global name "android_bridge".
        webView.addJavascriptInterface(jsBridge, "android_bridge");
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content control exists only from API 21, so older devices keep the WebView
            // default.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.getSettings().setAllowFileAccess(true);
        // Private app directory used below as the geolocation database path.
        String cacheDirPath = context.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabaseEnabled(true);   //开启 database storage API 功能
        webView.getSettings().setGeolocationEnabled(true);
        //设置定位的数据库路径
        webView.getSettings().setGeolocationDatabasePath(cacheDirPath);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setBlockNetworkLoads(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                pageError = true;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(webView, url, bitmap);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                progressBar.setVisibility(View.GONE);
                // Clearing only after the load finishes keeps the new page while dropping the
                // entries before it, and resetting the flag makes this happen once per user
                // switch.
                if (needClearHistory) {
                    CustomFragment.this.webView.clearHistory();
                    needClearHistory = false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the address itself; UrlHandler
                // decides, and receives true when the after_login_goto_url resource is non-empty.
                return UrlHandler.handleUrl(context, url, !TextUtils.isEmpty(context.getString(R.string.after_login_goto_url)));
            }

            @Override
            public void onReceivedSslError(WebView webView, final SslErrorHandler sslErrorHandler, SslError sslError) {
                // Both buttons cancel the handler, so a page with a certificate error is never
                // loaded; the dialog only tells the user.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(context.getString(R.string.ssl_error));
                builder.setPositiveButton(context.getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sslErrorHandler.cancel();
                    }
                });
                builder.setNegativeButton(context.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sslErrorHandler.cancel();
                    }
                });
                builder.create().show();
            }
        });
        progressBar.setVisibility(View.VISIBLE);
        // An empty url shows the HTML held in the R.string.empty resource.
        if (TextUtils.isEmpty(url)) {
            webView.loadDataWithBaseURL("", context.getResources().getString(R.string.empty), "text/html", "UTF-8", "");
        } else if (url.startsWith("file:///")) {
            if (url.startsWith("file:///android_asset/")) {
                webView.loadUrl(buildUrl(url));
            } else if (url.contains(FileUtils.getDir(context, "custom").getAbsolutePath())) {
                webView.loadUrl(buildUrl(url));
            } else {
                // Any other file URL is taken as an extracted module: part 0 must match this
                // module's name, and part 1 is both stored in preferences under the module name
                // and used as the extraction subdirectory.
                String unzipPath = url.replace("file:///", "");
                String[] urlDetail = ModuleUtils.parseModuleUrl(url);
                if (moduleName.equals(urlDetail[0])) {
                    File file = new File(unzipPath);
                    // Loads directly only when the file exists and the stored part-1 value
                    // matches; otherwise the value is stored first and extraction runs, and a
                    // failed extraction removes it again so the next attempt re-extracts.
                    if (file.exists() && PreferenceUtils.getString(context, "", moduleName, "").equals(urlDetail[1])) {
                        webView.loadUrl(buildUrl(url));
                    } else {
                        PreferenceUtils.putString(context, "", moduleName, urlDetail[1]);
                        requestUnzip(ModuleUtils.getModuleDir(moduleName).concat("/").concat(urlDetail[1]));
                    }
                } else {
                    // A file URL that belongs to a different module shows the empty page.
                    webView.loadDataWithBaseURL("", context.getResources().getString(R.string.empty), "text/html", "UTF-8", "");
                }
            }
        } else {
            // Remote addresses get the query parameters first and are then passed through
            // UrlUtils.formatUrl.
            webView.loadUrl(UrlUtils.formatUrl(buildUrl(url)));
        }

        webView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                ToastUtils.log("event.getAction() : " + event.getAction());
                // Only ACTION_DOWN is handled; every other action, including the matching
                // ACTION_UP, returns false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            // Back steps through the WebView history while there is some; with
                            // none left, returning false lets the host handle the key.
                            if (webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }
                            break;
                    }
                }
                return false;
            }
        });
        // The chrome client is set up last; onActivityResult also forwards results to it.
        initChromeClient();
    }

    private void initChromeClient() {
        chromeClient = new CustomWebChromeClient(this);
        webView.setWebChromeClient(chromeClient);
    }

    @Override
    public void onVisibilityChanged(boolean isVisibleToUser) {
        // The flag is cleared before the reload so that a new error during the reload can set it
        // again.
        if (isVisibleToUser && pageError) {
            pageError = false;
            webView.reload();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the bridge and the chrome client receive every result together with its request
        // code.
        jsBridge.handleActivityResult(requestCode, resultCode, data);
        chromeClient.onActivityResult(requestCode, resultCode, data);
    }

    private void initToolbar(View rootView) {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(module.getNavTitle());
        // Modules that ask for a hidden bar get no toolbar at all, only the WebView area.
        if (module.isHideBar()) {
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Removing the cache entry afterwards means the next onCreateView for this module inflates
        // a fresh view instead of reusing one whose WebView is destroyed.
        webView.destroy();
        webView = null;
        super.onDestroy();
        rootView = null;
        viewCache.remove(moduleName);
    }

    /**
     * Example with isNeedIdentify, main "p", app id A, user u and token T:
     * "p?dalvomex_appid=A&dalvomex_userid=u&dalvomex_sessiontoken=T&" followed by
     * "&platform=Android". An address that already contains "dalvomex_appid" gets no second
     * identity block.
     */
    private String buildUrl(String main) {
        if (module.isNeedIdentify() && !main.equals("about:blank") && !main.contains("dalvomex_appid")) {
            if (main.contains("?")) {
                main = main.concat("&dalvomex_appid=").concat(context.getString(R.string.app_id));
            } else {
                main = main.concat("?dalvomex_appid=").concat(context.getString(R.string.app_id));
            }
            if (!TextUtils.isEmpty(userId)) {
                main = main.concat("&dalvomex_userid=")
                        .concat(userId)
                        .concat("&dalvomex_sessiontoken=")
                        .concat(UserUtils.getInstance().getSessionToken(context));
            }
            // This trailing ampersand is added even when no user parameters follow it.
            main = main.concat("&");
        }
        // Runs for every address, including "about:blank", which is excluded only from the
        // identity and extra parameters.
        if (main.contains("?")) {
            main = main.concat("&platform=Android");
        } else {
            main = main.concat("?platform=Android");
        }
        if (!TextUtils.isEmpty(extraParams) && !main.equals("about:blank")) {
            main = main.concat("&").concat(extraParams);
        }

        return main;
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        // jsBridge stays null while initWebView is waiting on fetchDomain, so the user check is
        // skipped until setup completes.
        if(jsBridge == null) {
            return;
        }
        // When the bridge reports that it handled a refresh itself, no reload is done here.
        if (jsBridge.refreshIfNeeded()) {
            return;
        }
        String userId = UserUtils.getInstance().getUserId(context);
        // Returns when the user is unchanged: both empty or null, or both the same non-empty id.
        // "a" to "b", "" to "a" and "a" to null all go on to reload.
        if (TextUtils.isEmpty(this.userId) == TextUtils.isEmpty(userId) && (this.userId == null || userId == null || this.userId.equals(userId))) {
            return;
        }
        this.userId = UserUtils.getInstance().getUserId(context);
        needClearHistory = true;
        if (TextUtils.isEmpty(url)) {
            try {
                // For modules without a url, a bundled asset named after the module is used when
                // one exists; a failed asset listing also shows the empty page.
                if (Arrays.asList(getResources().getAssets().list("")).contains(moduleName + ".html")) {
                    webView.loadUrl(buildUrl("file:///android_asset/" + moduleName + ".html"));
                } else {
                    webView.loadDataWithBaseURL("", context.getResources().getString(R.string.empty), "text/html", "UTF-8", "");
                }
            } catch (Exception e) {
                webView.loadDataWithBaseURL("", context.getResources().getString(R.string.empty), "text/html", "UTF-8", "");
            }


        } else {
            webView.loadUrl(UrlUtils.formatUrl(buildUrl(url)));
        }
    }

    @SuppressLint("CheckResult")
    public void requestUnzip(final String unzipPath) {
        RxPermissions rxPermission = new RxPermissions(this);
        rxPermission
                .request(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            unzipModule(unzipPath);
                        }
                    }
                });
    }

    private void unzipModule(final String unzipPath) {
        // Runs on its own thread because reading the asset "<moduleName>.zip" and writing every
        // entry under unzipPath is blocking file I/O.
        new Thread() {
            @Override
            public void run() {
                File targetFile = new File(ModuleUtils.getModuleDir(moduleName));
                if (targetFile.exists()) {
                    // File.delete removes a directory only when it is empty; when the directory
                    // does not exist yet, it is created instead.
                    targetFile.delete();
                } else {
                    targetFile.mkdirs();
                }
                FileOutputStream fos = null;
                ZipInputStream zis = null;
                try {
                    zis = new ZipInputStream(new BufferedInputStream(context.getAssets().open(moduleName.concat(".zip"))));
                    // loop for each entry
                    byte[] buffer = new byte[8192];
                    // getNextEntry returns null after the last entry, and each read returns -1 at
                    // the end of the current entry, so each inner loop copies one file in 8 KB
                    // chunks.
                    for (ZipEntry ze; (ze = zis.getNextEntry()) != null; ) {
                        // path to save entry
                        File base = new File(unzipPath, ze.getName()).getParentFile();
                        // check for the whole path already extracted
                        // or create
                        if (ze.isDirectory()) {
                            // For a directory entry, the entry itself is the directory to ensure;
                            // it is then skipped, because it has no data to copy.
                            base = new File(unzipPath, ze.getName());
                        }
                        if (!base.isDirectory() && !base.mkdirs()) {
                            throw new FileNotFoundException("Failed to ensure directory: " +
                                    base.getAbsolutePath());
                        }
                        if (ze.isDirectory()) {
                            continue;
                        }
                        // open os for entry file
                        File entryFile = new File(unzipPath, ze.getName());
                        fos = new FileOutputStream(entryFile);
                        for (int count; (count = zis.read(buffer)) != -1; ) {
                            fos.write(buffer, 0, count);
                        }
                        fos.close();
                    }
                    zis.close();
                    // The WebView may only be touched on the UI thread, so the load is posted back
                    // to it.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(buildUrl(url));
                        }
                    });
                } catch (Exception e) {
                    // Removing the stored version makes the next initWebView check fail and
                    // extraction run again.
                    PreferenceUtils.remove(context, "", moduleName);
                    // A null stream means the zip asset could not be opened, so the method gives
                    // up without retrying.
                    if (zis == null) {
                        return; // 没有这个压缩包, 重试也无用
                    }
                    // Close errors are ignored, and the finally block schedules a new attempt
                    // after 3000 ms on the main-thread handler; each retry starts a new thread,
                    // and attempts continue until one succeeds.
                    try {
                        zis.close();
                        fos.close();
                    } catch (Exception ex) {
                        // 关闭失败时忽略, 下面仍会重试
                    } finally {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                unzipModule(unzipPath);
                            }
                        }, 3000);
                    }
                }
            }
        }.start();
    }

    @Override
    public void onPause() {
        // The WebView is paused before the fragment's own pause processing runs.
        webView.onPause();
        super.onPause();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onLocationRequested() {
        // Requested by the JS bridge through LocationCallback; both location permissions must be
        // granted before a fix is attempted.
        RxPermissions rxPermission = new RxPermissions(this);
        rxPermission
                .request(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) {
                        if (granted) {
                            // The client and its option are built only once and reused by later
                            // requests.
                            if (locationClient == null) {
                                locationClient = new AMapLocationClient(context);
                                locationOption = new AMapLocationClientOption();

                                locationClient.setLocationListener(new AMapLocationListener() {
                                    @Override
                                    public void onLocationChanged(AMapLocation aMapLocation) {
                                        // Error code 0 marks success: the position is stored in
                                        // CommonModule and the bridge then pushes it to the page;
                                        // any other code is logged and shown as a toast.
                                        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                                            CommonModule.getInstance().setLocation(new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()));
                                            jsBridge.sendLocation();
                                        } else {
                                            String errText = "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo();
                                            ToastUtils.log("=====LocationService=====" + errText);
                                            ToastUtils.show(context, errText);
                                        }
                                    }
                                });

                                locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                                //设置单次定位
                                locationOption.setOnceLocation(true);
                                locationClient.setLocationOption(locationOption);
                            }
                            // Called on every granted request, including those that reuse the
                            // existing client.
                            locationClient.startLocation();
                        }
                    }
                });
    }


}
