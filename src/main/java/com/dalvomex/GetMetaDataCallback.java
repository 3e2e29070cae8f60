package com.dalvomex;

/** Given the file with its metadata applied, or the error. */
public abstract class GetMetaDataCallback extends ResultCallback<MLPrivateFile> {
}
