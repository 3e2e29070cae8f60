/*
 * Runs one vendor's token flow on top of BaseAuthHelper and reports failures. The private
 * constructor fills the inherited fields, gets an AuthnHelper and then calls a(). The static
 * native a(...) factory takes the same parameters, and the static instance field starts null. On
 * failure, notifyTokenFailed writes timing and outcome into monitorStruct and reports it. It then
 * notifies the pre-login listener for request type 4, or the token listener for any other request
 * type. postTimeoutTask runs a CmccTimeoutTask in the background.
 */
package com.mobile.auth.gatewayauth.cmcc;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.auth.TokenListener;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.BaseAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.mobile.auth.gatewayauth.monitor.MonitorManager;
import com.mobile.auth.gatewayauth.utils.ThreadUtils;
import com.mobile.auth.gatewayauth.utils.TimeUtils;
import com.mobile.auth.gatewayauth.widget.LoadingDialog;

public class CmccAuthHelper extends BaseAuthHelper {
    private static CmccAuthHelper instance = null;
    private AuthnHelper authnHelper;
    private LoadingDialog loadingView;
    private TokenListener tokenListener;
    private AgreementView fallbackHelper;
    private AuthUIConfig uiConfig;

    static {
        // Must run before any native member below is called. If the library cannot load, class
        // initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    private CmccAuthHelper(Context context, TokenResultListener listener, String appId, String appSecret, int authType) {
        this.context = context;
        this.listener = listener;
        this.appId = appId;
        this.appSecret = appSecret;
        // The application context is passed here, not the caller's context, so the helper obtained
        // does not depend on the lifetime of that context.
        this.authnHelper = AuthnHelper.getInstance(this.context.getApplicationContext());
        this.authType = authType;
        this.vendorName = "cm_zyhl";
        // a() is called last, once context, listener, credentials, authnHelper, authType and
        // vendorName are all assigned.
        a();
    }

    /**
     * The report goes out before any listener is told. For example, if parseTime gives a moment
     * 1,500 ms before now, wholeMS becomes "1500".
     */
    static void notifyTokenFailed(CmccAuthHelper helper, String failRet, String code, String msg) {
        helper.monitorStruct.setEndTime(TimeUtils.getCurrentTime());
        helper.monitorStruct.setWholeMS(String.valueOf(System.currentTimeMillis()
                - TimeUtils.parseTime(helper.monitorStruct.getStartTime())));
        helper.monitorStruct.setSuccess(false);
        helper.monitorStruct.setFailRet(failRet);
        MonitorManager.getInstance(helper.context).report(helper.monitorStruct);
        // For request type 4 only failRet goes to the pre-login listener, with a fixed tag. code
        // and msg are dropped, and the token listener is not called.
        if (helper.requestType == 4) {
            helper.preLoginListener.onTokenFailed("CMCC", failRet);
            return;
        }
        TokenRet ret = new TokenRet();
        // Translate the carrier codes 200020 and 200060 into the SDK's own codes
        if ("200020".equals(code)) {
            ret.setCode("-72931");
        } else if ("200060".equals(code)) {
            ret.setCode("-72932");
        } else {
            // Any other code, null included, passes through unchanged. Calling equals on the
            // literal keeps a null code from throwing.
            ret.setCode(code);
        }
        ret.setVendorName(helper.vendorName);
        ret.setMsg(msg);
        // The listener receives the TokenRet serialised to a JSON string by fastjson, not the
        // object itself.
        helper.listener.onTokenFailed(JSON.toJSONString(ret));
    }

    static void postTimeoutTask(CmccAuthHelper helper) {
        // Builds the task from this helper and its current listener, then hands it to
        // ThreadUtils.execute so it runs off the calling thread.
        ThreadUtils.execute(new CmccTimeoutTask(helper, helper.listener));
    }

    @Override
    public final native void a();

    public final native void a(Context context);

    @Override
    public final native void a(String code);

    public static native CmccAuthHelper a(Context context, TokenResultListener tokenResultListener, String appId, String appSecret, int authType);

    @Override
    public final native void a(String code, int expires, PreLoginResultListener preLoginResultListener);

    @Override
    public final native void b();

    @Override
    public final native void b(String phone);

    private native void i();

    public final native void g();

    @Override
    public final native void c();

    @Override
    public final native void e();

}
