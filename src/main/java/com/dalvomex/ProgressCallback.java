package com.dalvomex;

import com.dalvomex.exception.MLException;

/** Given the percent done of an upload or download, on the main thread. */
public abstract class ProgressCallback extends MLCallback<Integer> {

    public abstract void done(int percentDone);

    @Override
    public final void internalDone(Integer percentDone, MLException e) {
        // The error is ignored. A null percent would throw when unboxed.
        done(percentDone);
    }
}
