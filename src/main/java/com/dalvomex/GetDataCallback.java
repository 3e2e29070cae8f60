package com.dalvomex;

/** Given the file's bytes, or the error. */
public abstract class GetDataCallback extends ResultCallback<byte[]> {
}
