package com.dalvomex;

/** Given the absolute path of the downloaded file, or the error. */
public abstract class DownloadCallback extends ResultCallback<String> {
}
