package com.dalvomex;

/** Told whether every file of the batch was transferred. */
public abstract class BatchMoveFileCallback extends VoidCallback {
}
