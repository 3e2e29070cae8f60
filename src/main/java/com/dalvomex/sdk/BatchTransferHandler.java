package com.dalvomex.sdk;

import com.dalvomex.MLCallback;

/** Batch move and batch copy: the server moves or copies every pair, or answers the error. */
class BatchTransferHandler extends VoidRequestTask {

  BatchTransferHandler(MLCallback callback) {
    // Only the callback is passed on; all answer handling is VoidRequestTask's.
    super(callback);
  }
}
