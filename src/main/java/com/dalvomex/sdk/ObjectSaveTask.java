/*
 * Saves an object: the validated response and the field operations that were sent go to
 * onSaveResult, and the callback receives null. On any MLException, including one thrown by
 * onSaveResult itself, the object is told through onSaveFailed before the callback hears of it.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLObject;
import com.dalvomex.exception.MLException;

import java.util.Map;

import org.json.JSONObject;

class ObjectSaveTask extends RestTask {

  private MLObject mlObject;

  Map<String, JsonConvertible> fieldOps;

  private MLCallback callback;

  ObjectSaveTask(MLObject object, Map<String, JsonConvertible> fieldOps, MLCallback callback) {
    mlObject = object;
    this.callback = callback;
    this.fieldOps = fieldOps;
  }

  @Override
  public void process() {
    try {
      JSONObject jsonObject = executeAsJsonObject();
      jsonObject = task.validateResponse(jsonObject);
      if (mlObject != null) {
        mlObject.onSaveResult(jsonObject, fieldOps);
      }
      postSuccess(callback, null);
    } catch (MLException e) {
      if (mlObject != null) {
        mlObject.onSaveFailed(e);
      }
      postFailure(callback, e);
    }
  }
}
