/*
 * Base for service logic that keeps the application context; subclasses must implement
 * handleStart, while initialize and release do nothing unless overridden.
 */
package com.dalvomex.sdk;

import android.content.Context;
import android.content.Intent;

public abstract class BaseService {

    protected Context context;

    public BaseService(Context context) {
        this.context = context.getApplicationContext();
    }

    public void initialize() {
    }

    public abstract int handleStart(Intent intent, int flags, int startId);

    public void release() {
    }
}
