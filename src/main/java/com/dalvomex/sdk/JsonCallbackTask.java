/*
 * A public variant of the plain JSON task: the validated response object goes unchanged to a
 * JSONObject callback, and code outside the package can construct it.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

public class JsonCallbackTask extends JsonTask {

  public JsonCallbackTask(MLCallback<JSONObject> callback) {
    super(callback);
  }

  @Override
  protected void onResult(JSONObject jsonObject) throws MLException {
    postSuccess(callback, jsonObject);
  }

}
