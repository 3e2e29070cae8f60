/*
 * Feeds the validated fetch response into the given MLObject through onFetchResult, then returns
 * that same instance to the callback; failures reach postFailure.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLObject;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class ObjectFetchTask extends JsonTask {

  private MLObject mlObject;

  ObjectFetchTask(MLObject object, MLCallback callback) {
    super(callback);
    mlObject = object;
  }

  @Override
  protected void onResult(JSONObject jsonObject) throws MLException {
    mlObject.onFetchResult(jsonObject);
    postSuccess(callback, mlObject);
  }
}
