package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLPrivateFile;
import com.dalvomex.exception.MLException;

import java.util.List;

import org.json.JSONObject;

/** Marks the files that were sent for deletion as deleted once the server has deleted them. */
class BatchDeleteHandler extends JsonTask {

  private List<MLPrivateFile> files;

  BatchDeleteHandler(List<MLPrivateFile> files, MLCallback callback) {
    super(callback);
    this.files = files;
  }

  @Override
  protected void onResult(JSONObject jsonObject) throws MLException {
    // The answer's content is not read. Every file in the list is marked deleted before success is
    // posted with a null value.
    for (MLPrivateFile file : files) {
      file.setDeleted(true);
    }
    postSuccess(callback, null);
  }
}
