package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * The callback of one SDK call. Tasks hand it the result or the error through internalDone,
 * which each kind of callback turns into its own done(...).
 */
public abstract class MLCallback<T> {

    /**
     * Called with the result, or with the error in e.
     */
    public abstract void internalDone(T result, MLException e);
}
