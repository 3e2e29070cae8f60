package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLPrivateFile;

/** A copy answers the copy's metadata, which the target takes; the source stays as it is. */
class CopyHandler extends CreateFolderHandler {

  CopyHandler(MLPrivateFile sourceFile, MLPrivateFile targetFile, MLCallback callback) {
    // Only the target is passed on. It takes the answered metadata as a new folder would.
    super(targetFile, callback);
  }
}
