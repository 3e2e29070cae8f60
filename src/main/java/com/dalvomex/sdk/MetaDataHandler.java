/*
 * Copies the metadata in the validated response onto the given private file and returns that same
 * file object through the callback.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLPrivateFile;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class MetaDataHandler extends JsonTask {

  private MLPrivateFile file;

  MetaDataHandler(MLPrivateFile file, MLCallback callback) {
    super(callback);
    this.file = file;
  }

  @Override
  protected void onResult(JSONObject jsonObject) throws MLException {
    file.applyMetaData(jsonObject);
    postSuccess(callback, file);
  }
}
