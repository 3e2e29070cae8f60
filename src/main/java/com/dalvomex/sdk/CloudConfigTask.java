/*
 * Fetches the cloud configuration as a JSON array and hands it to the callback wrapped in an
 * MLCloudConfig. A missing or empty array is reported as not found for MLCloudConfig, and request
 * errors go to postFailure.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLCloudConfig;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import org.json.JSONArray;

class CloudConfigTask extends RestTask {

  private MLCallback<MLCloudConfig> callback;

  CloudConfigTask(MLCallback<MLCloudConfig> callback) {
    this.callback = callback;
  }

  @Override
  public void process() {
    try {
      JSONArray jsonArray = executeAsJsonArray();
      if(jsonArray == null || jsonArray.length() == 0) {
        postFailure(callback, MLExceptionHandler.notFound("MLCloudConfig"));
        return;
      }
      MLCloudConfig cloudConfig = new MLCloudConfig(jsonArray);
      postSuccess(callback, cloudConfig);
    } catch (MLException e) {
      postFailure(callback, e);
    }
  }
}
