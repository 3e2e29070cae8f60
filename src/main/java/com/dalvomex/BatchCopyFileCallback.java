package com.dalvomex;

/** Told whether every file of the batch was transferred. */
public abstract class BatchCopyFileCallback extends VoidCallback {
}
