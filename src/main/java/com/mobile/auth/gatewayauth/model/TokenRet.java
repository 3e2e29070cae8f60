/*
 * Carries a result code, a message and a vendor name through plain getters and setters with no
 * checks, so any of the three may still be null when the object is serialized.
 */
package com.mobile.auth.gatewayauth.model;

/**
 * The result handed to a TokenResultListener, written out as JSON.
 */
public class TokenRet {
    private String code;
    private String msg;
    private String vendorName;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }
}
