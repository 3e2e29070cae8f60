package com.dalvomex.utils;

/** What a Source transfer hands back while it runs. */
public interface SourceHandle {

    /**
     * Called on the uploading thread after each chunk is written, with 0 to 100.
     */
    interface ProgressCallback {
        /** Given the percent sent so far; false stops the transfer. */
        boolean onProgress(int progress);
    }
}
