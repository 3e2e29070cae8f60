/*
 * Applies a user update response: the beforeResult hook runs first and does nothing unless
 * overridden, then onUpdateResult merges the response and the field operations into the user, and
 * the callback receives null.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLUser;
import com.dalvomex.exception.MLException;

import java.util.Map;

import org.json.JSONObject;

class UserUpdateTask extends JsonTask {

  private MLUser user;

  private Map<String, JsonConvertible> fieldOps;

  UserUpdateTask(MLUser user, Map<String, JsonConvertible> fieldOps, MLCallback callback) {
    super(callback);
    this.user = user;
    this.fieldOps = fieldOps;
  }

  @Override
  protected void onResult(JSONObject jsonObject) throws MLException {
    beforeResult(jsonObject);
    user.onUpdateResult(jsonObject, fieldOps);
    postSuccess(callback, null);
  }

  protected void beforeResult(JSONObject jsonObject) throws MLException {

  }
}
