/*
 * Builds a user from an authentication response via fromAuthResult with the fields that were sent,
 * after the beforeResult hook, which does nothing by default. If the response has no session token
 * but the existing user had one, the token is copied over and the new user persisted.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLUser;
import com.dalvomex.exception.MLException;

import java.util.Map;

import org.json.JSONObject;

class UserAuthTask extends JsonTask {

  protected MLUser user;

  private Map<String, JsonConvertible> userFields;

  UserAuthTask(MLUser user, Map<String, JsonConvertible> fields, MLCallback callback) {
    super(callback);
    this.user = user;
    userFields = fields;
  }

  @Override
  protected void onResult(JSONObject jsonObject) throws MLException {
    beforeResult(jsonObject);
    MLUser newUser = user.fromAuthResult(jsonObject, userFields);
    if (user != null && user.getSessionToken() != null && newUser != null && newUser.getSessionToken() == null) {
      newUser.setSessionToken(user.getSessionToken());
      newUser.persist();
    }
    postSuccess(callback, newUser);
  }

  protected void beforeResult(JSONObject jsonObject) throws MLException {

  }
}
