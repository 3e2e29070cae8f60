/*
 * Runs a request only for its outcome: once the JSON response passes validation the callback
 * receives null, and any request or validation error goes to postFailure.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class VoidRequestTask extends RestTask {

  private MLCallback callback;

  VoidRequestTask(MLCallback callback) {
    this.callback = callback;
  }

  @Override
  public void process() {
    try {
      JSONObject jsonObject = executeAsJsonObject();
      task.validateResponse(jsonObject);
      postSuccess(callback, null);
    } catch (MLException e) {
      postFailure(callback, e);
    }
  }
}
