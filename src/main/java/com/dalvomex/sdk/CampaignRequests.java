package com.dalvomex.sdk;

import com.dalvomex.DalvoMex;
import com.dalvomex.MLCallback;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLInstallation;
import com.dalvomex.MLRequest;
import com.dalvomex.internal.marketing.Campaign;

import java.util.List;

public class CampaignRequests {

    /**
     * Lists the app's campaigns for this installation; none at all fails as not found.
     */
    public static FileOperation listCampaigns(MLCallback<List<Campaign>> callback) {
        // Create the request
        String url = String.format("%s/campaigns?installationId=%s", DalvoMex.apiUrl,
                MLInstallation.getCurrentInstallationId());
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(0)
                .headers(MLHeaders.defaultHeaders())
                .build();

        // Building the operation only pairs the request with its task.
        return FileOperation.create(request, new CampaignListTask(callback));
    }
}
