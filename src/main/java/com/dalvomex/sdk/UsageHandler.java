/*
 * Reads storage usage from the response: fileNum and fileCap become a Pair for the callback, and
 * each defaults to 0 when it is absent or not numeric.
 */
package com.dalvomex.sdk;

import android.support.v4.util.Pair;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class UsageHandler extends JsonTask {

  UsageHandler(MLCallback<Pair<Integer, Long>> callback) {
    super(callback);
  }

  @Override
  protected void onResult(JSONObject result) throws MLException {
    int fileNum = result.optInt("fileNum");
    long fileCap = result.optLong("fileCap");
    postSuccess(callback, new Pair<>(fileNum, fileCap));
  }
}
