/*
 * Stores one request's monitor values as plain mutable properties with no validation; the start
 * time, end time and duration are held as text rather than numbers, so any arithmetic on them
 * needs parsing first, and success stays false until a caller sets it.
 */
package com.mobile.auth.gatewayauth.monitor;

/**
 * The monitor record of one request: when it started and ended, how long it took and how it ended.
 */
public class MonitorStruct {
    private String startTime;
    private String endTime;
    private String wholeMS;
    private boolean success;
    private String failRet;

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getWholeMS() {
        return wholeMS;
    }

    public void setWholeMS(String wholeMS) {
        this.wholeMS = wholeMS;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getFailRet() {
        return failRet;
    }

    public void setFailRet(String failRet) {
        this.failRet = failRet;
    }
}
