/*
 * Holds the state a carrier helper works with (context, both result listeners, app credentials,
 * vendor name, auth and request types, monitor record) for subclasses to fill and read; subclasses
 * implement five abstract requests, and the three concrete ones do nothing unless overridden.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;

import com.mobile.auth.gatewayauth.monitor.MonitorStruct;

/**
 * The state every carrier helper sets and reads, and the requests each helper implements.
 */
public abstract class BaseAuthHelper {
    protected Context context;
    protected TokenResultListener listener;
    protected PreLoginResultListener preLoginListener;
    protected String appId;
    protected String appSecret;
    protected String vendorName;
    protected int authType;
    protected int requestType;
    protected MonitorStruct monitorStruct;

    public abstract void a();

    public abstract void a(String code);

    public abstract void a(String code, int expires, PreLoginResultListener preLoginResultListener);

    public abstract void b(String phone);

    public abstract void c();

    public void b() {
    }

    public void c(String phone) {
    }

    public void e() {
    }
}
