/*
 * Counts a validated response as success only if success is true, or if success is absent and
 * number equals 1. Anything else, including success false, fails with MLUndefinedException, and
 * the callback receives null on success.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLUndefinedException;

import org.json.JSONObject;

class VerifyTask extends RestTask {

  private MLCallback callback;

  VerifyTask(MLCallback callback) {
    this.callback = callback;
  }

  @Override
  public void process() {
    try {
      JSONObject jsonObject = executeAsJsonObject();
      task.validateResponse(jsonObject);
      if(jsonObject.has("success")) {
        if(jsonObject.optBoolean("success")) {
          postSuccess(callback, null);
          return;
        }
      } else if(jsonObject.has("number")) {
        if(jsonObject.optInt("number") == 1) {
          postSuccess(callback, null);
          return;
        }
      }
      throw new MLUndefinedException();
    } catch (MLException e) {
      postFailure(callback, e);
    }
  }
}
