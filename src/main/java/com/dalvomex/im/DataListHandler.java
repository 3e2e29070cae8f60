package com.dalvomex.im;

import java.util.List;

/** The answer of a list call of the IM client, on the main thread. */
public interface DataListHandler<T> {
    /**
     * Called on the main thread.
     */
    void onSuccess(List<T> list);

    /**
     * Carries the HTTP status and body, or the underlying exception.
     */
    void onError(ParrotException e);
}
