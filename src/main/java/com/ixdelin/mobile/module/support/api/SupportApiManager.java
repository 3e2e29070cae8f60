package com.ixdelin.mobile.module.support.api;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.api.ApiClient;
import com.ixdelin.mobile.module.support.models.CustomerServiceList;

/** The support module's calls to the app API. */
public class SupportApiManager {

    /** The answer of one support call, on the main thread. */
    public interface Callback<T> extends ApiCallbacks.Callback<T> {
    }

    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final SupportApiManager instance = new SupportApiManager();

    public static SupportApiManager getInstance() {
        return instance;
    }

    /** A page of the customer services whose name contains the keyword (all for an empty one). */
    public void fetchCustomerServices(int skip, int limit, String keyword, Callback<CustomerServiceList> callback) {
        ApiClient api = ApiClient.getInstance();
        // skip and limit page the results. For example, skip 20 with limit 10 asks for the third
        // page of ten. The answer is parsed as a CustomerServiceList.
        api.get(api.url("customerServices")
                .addQueryParameter("skip", String.valueOf(skip))
                .addQueryParameter("limit", String.valueOf(limit))
                .addQueryParameter("keyword", keyword).build(), CustomerServiceList.class, callback);
    }
}
