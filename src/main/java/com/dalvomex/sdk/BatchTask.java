/*
 * Handles a response that is a JSON array with one entry per batched operation. process runs the
 * request, then calls the overridable hooks in a fixed order: validateArray on the whole array,
 * checkResultSize on its length, handleItem once per entry, and onSuccess only if no entry carried
 * an error. A failed validation, and any MLException raised while processing, both end in
 * postFailure on the same callback. The default hooks accept every array and size and ignore items
 * and success.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BatchTask extends RestTask {

  protected MLCallback callback;

  BatchTask(MLCallback callback) {
    this.callback = callback;
  }

  @Override
  public void process() {
    try {
      JSONArray jsonArray = executeAsJsonArray();
      try {
        validateArray(jsonArray);
      } catch (MLException e) {
        postFailure(callback, e);
        return;
      }
      int len = jsonArray.length();
      if (!checkResultSize(len)) {
        throw MLExceptionHandler.batchResultSizeNotMatch();
      }
      // Without a callback no item is handled and nothing is posted, even though validation and
      // the size check have already run.
      if (null == callback) {
        return;
      }
      boolean hasError = false;
      for (int i = 0; i < len; i++) {
        try {
          JSONObject result = jsonArray.isNull(i) ? null : jsonArray.getJSONObject(i);
          // An item carrying "error" is skipped, but one such item makes the whole batch fail.
          // handleItem has still run for the others. A JSON null item reaches it as null.
          if (result != null && result.has("error")) {
            hasError = true;
            continue;
          }
          handleItem(i, result);
        } catch (JSONException e) {
          throw MLExceptionHandler.parseJsonError(e);
        }
      }
      if (hasError) {
        postFailure(callback, MLExceptionHandler.batchFailed());
      } else {
        onSuccess(jsonArray);
      }
    } catch (MLException e) {
      postFailure(callback, e);
    }
  }

  void validateArray(JSONArray jsonArray) throws MLException {
  }

  boolean checkResultSize(int size) {
    return true;
  }

  void handleItem(int i, JSONObject jsonObject) {
  }

  void onSuccess(JSONArray jsonArray) {
  }
}
