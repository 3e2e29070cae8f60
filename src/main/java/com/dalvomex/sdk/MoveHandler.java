/*
 * Completes a move: the validated response is applied to the target file together with the source,
 * then the callback receives null. With a null target nothing is applied, but success is still
 * posted.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLPrivateFile;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class MoveHandler extends JsonTask {

  private MLPrivateFile sourceFile;

  private MLPrivateFile targetFile;

  MoveHandler(MLPrivateFile sourceFile, MLPrivateFile targetFile, MLCallback callback) {
    super(callback);
    this.sourceFile = sourceFile;
    this.targetFile = targetFile;
  }

  @Override
  protected void onResult(JSONObject jsonObject) throws MLException {
    if(targetFile != null) {
      targetFile.applyMove(sourceFile, jsonObject);
    }
    postSuccess(callback, null);
  }
}
