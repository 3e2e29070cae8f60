package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLPrivateFile;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

/** Applies the metadata that the server answers to the file (the new folder), then reports success. */
class CreateFolderHandler extends JsonTask {

  private MLPrivateFile file;

  CreateFolderHandler(MLPrivateFile file, MLCallback callback) {
    super(callback);
    this.file = file;
  }

  @Override
  protected void onResult(JSONObject jsonObject) throws MLException {
    // The metadata is applied on the worker thread before success is posted, so the callback sees
    // the updated file.
    file.applyMetaData(jsonObject);
    postSuccess(callback, null);
  }
}
