/*
 * A single shared object that builds GET requests under the app API through ApiClient. Answers are
 * parsed by ApiClient into the generic types given here.
 */
package com.ixdelin.mobile.module.account.api;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.ixdelin.mobile.module.account.models.MallInfoByService;
import com.ixdelin.mobile.module.account.models.MessageInfo;
import com.ixdelin.mobile.module.common.CommonModule;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.api.ApiClient;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.utils.AccountManager;

import java.util.ArrayList;
import java.util.List;

/** The account module's calls to the app API. */
public class AccountApiManager {

    /**
     * Created eagerly when the class loads; it holds no state.
     */
    private static final AccountApiManager instance = new AccountApiManager();

    public static AccountApiManager getInstance() {
        return instance;
    }

    /** The malls whose customer services include any of the given ids. */
    public void fetchMallInfoByService(List<String> serviceIds, ApiCallbacks.Callback<ArrayList<MallInfoByService>> callback) {
        ApiClient api = ApiClient.getInstance();
        // The ids are joined with commas, e.g. ["a", "b"] gives "serviceIds=a,b"; an empty list
        // sends an empty value. The anonymous TypeToken subclass keeps the generic list type for
        // Gson.
        api.get(api.url("malls/byService").addQueryParameter("serviceIds", TextUtils.join(",", serviceIds)).build(),
                new TypeToken<ArrayList<MallInfoByService>>() {
                }.getType(), callback);
    }

    /** A page of the signed-in member's message infos, newest first. */
    public void fetchMessageInfos(int limit, int skip, ApiCallbacks.Callback<MaxResponse<MessageInfo>> callback) {
        ApiClient api = ApiClient.getInstance();
        // The user id is read from AccountManager on each call. limit and skip page the results,
        // e.g. limit 20, skip 40 asks for the third page of 20.
        api.get(api.url("messageInfos")
                        .addQueryParameter("userId", AccountManager.getInstance().getAccountId(CommonModule.getInstance()))
                        .addQueryParameter("limit", String.valueOf(limit))
                        .addQueryParameter("skip", String.valueOf(skip)).build(),
                new TypeToken<MaxResponse<MessageInfo>>() {
                }.getType(), callback);
    }
}
