/*
 * Loads campaigns from a batch array response. A missing or empty array fails as not found, each
 * non-null entry is converted with Campaign.fromJSON, and the accumulated list goes to the
 * callback once no entry reported an error.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.internal.marketing.Campaign;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class CampaignListTask extends BatchTask {

  private List<Campaign> campaigns = new ArrayList<>();

  CampaignListTask(MLCallback<List<Campaign>> callback) {
    super(callback);
  }

  @Override
  void validateArray(JSONArray array) throws MLException {
    if(array == null || array.length() == 0) {
      throw MLExceptionHandler.notFound();
    }
  }

  @Override
  void handleItem(int index, JSONObject result) {
    if (result == null) return;
    Campaign campaign = Campaign.fromJSON(result);
    campaigns.add(campaign);
  }

  @Override
  void onSuccess(JSONArray array) {
    postSuccess(callback, campaigns);
  }
}
