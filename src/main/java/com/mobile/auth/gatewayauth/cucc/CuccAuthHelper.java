/*
 * Runs a second vendor's token flow on top of BaseAuthHelper. The private constructor fills the
 * inherited fields, gets a UniAuthHelper and calls a(). The static native a(...) factory takes the
 * same parameters, and the static instance field starts null. notifyTokenFailed records and
 * reports the failure. It then notifies the pre-login listener for request type 4, or sends the
 * token listener a JSON TokenRet.
 */
package com.mobile.auth.gatewayauth.cucc;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mobile.auth.gatewayauth.BaseAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.mobile.auth.gatewayauth.monitor.MonitorManager;
import com.mobile.auth.gatewayauth.utils.TimeUtils;
import com.unicom.xiaowo.login.UniAuthHelper;
import com.unicom.xiaowo.login.a_2;
import com.unicom.xiaowo.login.b_2;

public class CuccAuthHelper extends BaseAuthHelper {
    private static CuccAuthHelper instance = null;
    private UniAuthHelper authHelper;
    private b_2 authCallback;
    private a_2 loginListener;

    static {
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    private CuccAuthHelper(Context context, TokenResultListener listener, String appId, String appSecret, int authType) {
        this.context = context;
        this.listener = listener;
        this.appId = appId;
        this.appSecret = appSecret;
        // Unlike the other helper, this passes the given context directly rather than its
        // application context.
        this.authHelper = UniAuthHelper.getInstance(this.context);
        this.authType = authType;
        this.vendorName = "cu_xw";
        // a() runs only after every field above is assigned, vendorName included.
        a();
    }

    /**
     * Timing and outcome are written to monitorStruct and reported before any listener is called,
     * so a report is sent even on the pre-login path.
     */
    static void notifyTokenFailed(CuccAuthHelper helper, String failRet, String code, String msg) {
        helper.monitorStruct.setEndTime(TimeUtils.getCurrentTime());
        helper.monitorStruct.setWholeMS(String.valueOf(System.currentTimeMillis()
                - TimeUtils.parseTime(helper.monitorStruct.getStartTime())));
        helper.monitorStruct.setSuccess(false);
        helper.monitorStruct.setFailRet(failRet);
        MonitorManager.getInstance(helper.context).report(helper.monitorStruct);
        // For request type 4 only failRet reaches the pre-login listener, with a fixed tag. code
        // and msg are dropped there.
        if (helper.requestType == 4) {
            helper.preLoginListener.onTokenFailed("CUCC", failRet);
            return;
        }
        TokenRet ret = new TokenRet();
        ret.setVendorName(helper.vendorName);
        // The code is passed through unchanged, with no translation of carrier codes into other
        // values.
        ret.setCode(code);
        ret.setMsg(msg);
        helper.listener.onTokenFailed(JSON.toJSONString(ret));
    }

    public static native CuccAuthHelper a(Context context, TokenResultListener tokenResultListener, String appId, String appSecret, int authType);

    @Override
    public final native void a();

    @Override
    public final native void a(String code);

    @Override
    public final native void a(String code, int expires, PreLoginResultListener preLoginResultListener);

    @Override
    public final native void b(String phone);

    @Override
    public final native void c();

    @Override
    public final native void c(String phone);
}
