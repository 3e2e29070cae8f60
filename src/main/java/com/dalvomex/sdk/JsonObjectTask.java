/*
 * Passes the validated JSON response object straight to the callback; only code in this package
 * can construct it.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class JsonObjectTask extends JsonTask {

  JsonObjectTask(MLCallback<JSONObject> callback) {
    super(callback);
  }

  @Override
  protected void onResult(JSONObject jsonObject) throws MLException {
    postSuccess(callback, jsonObject);
  }

}
