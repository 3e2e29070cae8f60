package com.dalvomex;

import com.dalvomex.exception.MLException;

/** A callback that is told only whether the call succeeded (a null error). */
public abstract class VoidCallback extends MLCallback<Void> {

    public abstract void done(MLException e);

    @Override
    public final void internalDone(Void result, MLException e) {
        // The result is dropped; only the error reaches done.
        done(e);
    }
}
