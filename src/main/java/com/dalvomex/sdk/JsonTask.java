/*
 * Runs a request that expects one JSON object, lets the file operation validate and possibly
 * replace it, then hands it to onResult. Any MLException from these steps, including one thrown by
 * an override of onResult, becomes postFailure.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

public class JsonTask extends RestTask {

  protected MLCallback callback;

  JsonTask(MLCallback<?> callback) {
    this.callback = callback;
  }

  @Override
  public void process() {
    try {
      JSONObject jsonObject = executeAsJsonObject();
      jsonObject = task.validateResponse(jsonObject);
      onResult(jsonObject);
    } catch (MLException e) {
      postFailure(callback, e);
    }
  }

  /**
   * Does nothing by default, so a plain JsonTask posts no success.
   */
  protected void onResult(JSONObject jsonObject) throws MLException {

  }
}
