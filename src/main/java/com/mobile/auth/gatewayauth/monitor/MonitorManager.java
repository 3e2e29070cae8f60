package com.mobile.auth.gatewayauth.monitor;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;

/**
 * Reports monitor records to the log, as JSON under the tag "MonitorManager".
 */
public class MonitorManager {
    private static MonitorManager instance;

    /**
     * synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized MonitorManager getInstance(Context context) {
        if (instance == null) {
            instance = new MonitorManager();
        }
        return instance;
    }

    public void report(MonitorStruct struct) {
        // fastjson writes the record's getter properties as keys.
        Log.i("MonitorManager", JSON.toJSONString(struct));
    }
}
