package com.dalvomex;

import com.dalvomex.exception.MLException;

/** A callback that is given the call's result, or its error. */
public abstract class ResultCallback<T> extends MLCallback<T> {

    public abstract void done(T result, MLException e);

    @Override
    public final void internalDone(T result, MLException e) {
        // Final: subclasses implement done, which gets both values unchanged.
        done(result, e);
    }
}
