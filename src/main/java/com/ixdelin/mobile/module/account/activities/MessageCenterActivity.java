/*
 * Builds the message center list in one of two modes chosen by the "INTENT_KEY_IS_BBC" extra: mall
 * rows or customer-service rows. Each resume lists the messaging SDK's strangers and, from them,
 * fetches the mode's rows. In parallel it fetches a single MessageInfo. The latest message history
 * of each stranger is then merged into the matching rows. Three loaded flags, set by every
 * success, failure or skip path, decide in updateEmptyState when the empty view may appear.
 */
package com.ixdelin.mobile.module.account.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import com.dalvomex.im.DataListHandler;
import com.dalvomex.im.MLParrot;
import com.dalvomex.im.ParrotException;
import com.dalvomex.im.entity.MessageHistory;
import com.dalvomex.im.entity.Stranger;
import com.ixdelin.mobile.module.account.R;
import com.ixdelin.mobile.module.account.adapters.MessageCenterAdapter;
import com.ixdelin.mobile.module.account.api.AccountApiManager;
import com.ixdelin.mobile.module.account.models.MallInfoByService;
import com.ixdelin.mobile.module.account.models.MessageInfo;
import com.ixdelin.mobile.module.common.CommonModule;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.utils.AccountManager;
import com.ixdelin.mobile.module.common.utils.ActivityUtils;
import com.ixdelin.mobile.module.common.utils.BadgeUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtils;
import com.ixdelin.mobile.module.support.api.SupportApiManager;
import com.ixdelin.mobile.module.support.models.CustomerService;
import com.ixdelin.mobile.module.support.models.CustomerServiceList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageCenterActivity extends BaseAccountActivity {
    private View emptyView;
    private ProgressBar progressBar;
    private MessageCenterAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * These flags record that a request finished, whether it succeeded or failed. They are never
     * reset to false, so after the first load the empty-view check uses only the list contents and
     * messageInfo.
     */
    private boolean mallLoaded, serviceLoaded, messageInfoLoaded;
    private boolean fromBbc;

    private MLParrot parrot;
    private ArrayList<Stranger> strangers = new ArrayList<>();
    private ArrayList<MallInfoByService> mallInfos;
    /**
     * Filled only in mall mode with the ids of strangers that have a message history. It is sent
     * to fetchMallInfoByService.
     */
    private ArrayList<String> strangerIds;
    private ArrayList<CustomerService> customerServices;
    private MessageInfo messageInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.maccount_activity_message_overview);

        // The extra defaults to true, so an intent without it opens the mall mode.
        fromBbc = getIntent().getBooleanExtra("INTENT_KEY_IS_BBC", true);

        initMessaging();
    }

    private void initMessaging() {
        parrot = MLParrot.getInstance();
        initViews();
        ActivityUtils.init(this);
    }

    private void initViews() {
        emptyView = findViewById(R.id.empty);
        progressBar = findViewById(R.id.progress);
        setupToolbar();
        setupRecyclerView();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshMessages();
    }

    private void refreshMessages() {
        // The spinner shows only when the active list was already allocated and is still empty; a
        // screen with rows refreshes without it.
        if ((mallInfos != null && mallInfos.isEmpty()) || (customerServices != null && customerServices.isEmpty())) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // The message badge is cleared on every refresh, before any data arrives.
        CommonModule.getInstance().clearMessageBadge();
        // These two calls start independent asynchronous loads. Their callbacks may finish in
        // either order, which is why each one updates the empty state itself.
        loadStrangers();
        fetchMessageInfo();
    }

    @Override
    public void onVisibleChanged(boolean visible) {
        super.onVisibleChanged(visible);
        // mallInfos is null when fromBbc is false, so only the mall list refreshes here.
        if (visible && needsRefresh && !AccountManager.getInstance().isGuest(this) && fromBbc && mallInfos.isEmpty()) {
            // fromBbc is checked before mallInfos.isEmpty(), so the short-circuit never
            // dereferences the null list in service mode.
            refreshMessages();
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.maccount_message_center);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.commu_recycle);

        // Only the list for the active mode is allocated. The other stays null, and the adapter
        // receives both.
        if (fromBbc && mallInfos == null) {
            mallInfos = new ArrayList<>();
            strangerIds = new ArrayList<>();
        } else if (!fromBbc && customerServices == null) {
            customerServices = new ArrayList<>();
        }
        if (adapter == null) {
            adapter = new MessageCenterAdapter(this, mallInfos, customerServices);
        }
        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void fetchMallData() {
        AccountApiManager.getInstance().fetchMallInfoByService(strangerIds, new ApiCallbacks.Callback<ArrayList<MallInfoByService>>() {
            @Override
            public void onSuccess(ArrayList<MallInfoByService> data) {
                mallLoaded = true;
                progressBar.setVisibility(View.GONE);
                // A null reply leaves the old rows in place and skips merging.
                if (data != null) {
                    // The rows are replaced in place rather than reassigned, because the adapter
                    // was built with this same list object.
                    mallInfos.clear();
                    mallInfos.addAll(data);
                    mergeMallHistory();
                }
                updateEmptyState();
            }

            @Override
            public void onFail(Throwable e) {
                // A failure empties the rows and still marks the load finished, so the empty view
                // can appear.
                mallLoaded = true;
                ToastUtils.show("fetchMallData throwable : " + e.getMessage());
                mallInfos.clear();
                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                updateEmptyState();
            }
        });
    }

    private void fetchCustomerServices() {
        // A null, empty or result-less reply keeps the existing services and skips merging.
        // updateEmptyState still runs.
        SupportApiManager.getInstance().fetchCustomerServices(0, 1000, "", new SupportApiManager.Callback<CustomerServiceList>() {
            @Override
            public void onSuccess(CustomerServiceList data) {
                serviceLoaded = true;
                progressBar.setVisibility(View.GONE);
                if (data != null && data.getResults() != null && data.getResults().size() > 0) {
                    customerServices.clear();
                    customerServices.addAll(data.getResults());
                    mergeServiceHistory();
                }
                updateEmptyState();
            }

            @Override
            public void onFail(Throwable e) {
                serviceLoaded = true;
                customerServices.clear();
                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                updateEmptyState();
            }
        });
    }

    private void fetchMessageInfo() {
        AccountApiManager.getInstance().fetchMessageInfos(1, 0, new ApiCallbacks.Callback<MaxResponse<MessageInfo>>() {
            @Override
            public void onSuccess(MaxResponse<MessageInfo> data) {
                messageInfoLoaded = true;
                // Only a reply with exactly one result is stored. Any other reply leaves
                // messageInfo as it was, possibly from an earlier refresh.
                if (data.getResults() != null && data.getResults().size() == 1) {
                    messageInfo = data.getResults().get(0);
                    adapter.setMessageInfo(messageInfo);
                    adapter.notifyDataSetChanged();
                } else {
                    updateEmptyState();
                }
            }

            @Override
            public void onFail(Throwable e) {
                messageInfoLoaded = true;
                updateEmptyState();
            }
        });
    }

    private void updateEmptyState() {
        // The empty view needs all of these: the active mode's list is empty and loaded, the
        // message info request has finished, and no message info is held. For example, in mall
        // mode with no malls, both loads done and messageInfo null, it is shown; a stored
        // messageInfo hides it.
        if (((fromBbc && mallInfos.isEmpty() && mallLoaded) || (!fromBbc && customerServices.isEmpty() && serviceLoaded)) && messageInfoLoaded && messageInfo == null) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void loadStrangers() {
        // If the SDK is not initialised, nothing can be fetched. Every flag the current mode
        // depends on is marked done, so the screen settles into its empty state instead of
        // waiting.
        if (!parrot.isInited()) {
            progressBar.setVisibility(View.GONE);
            messageInfoLoaded = true;
            if (fromBbc) {
                mallLoaded = true;
            } else {
                serviceLoaded = true;
            }
            updateEmptyState();
            return;
        }
        // Strangers are loaded first because mall mode needs their ids for the request, and both
        // merge steps read this list.
        parrot.listStrangers(new DataListHandler<Stranger>() {
            @Override
            public void onSuccess(List<Stranger> list) {
                strangers.clear();
                strangers.addAll(list);
                if (fromBbc) {
                    // strangerIds is appended to here and not cleared, so ids from earlier
                    // refreshes remain in the request.
                    for (Stranger stranger : list) {
                        if (stranger.getMessageHistory() == null) continue;
                        strangerIds.add(stranger.getId());
                    }
                    fetchMallData();
                } else {
                    fetchCustomerServices();
                }
            }

            @Override
            public void onError(ParrotException e) {
                progressBar.setVisibility(View.GONE);
                messageInfoLoaded = true;
                if (fromBbc) {
                    mallLoaded = true;
                } else {
                    serviceLoaded = true;
                }
                updateEmptyState();
            }
        });
    }

    private void mergeMallHistory() {
        // For each mall, it looks for strangers whose id is among the mall's customer-service ids.
        for (int j = 0; j < mallInfos.size(); j++) {
            MallInfoByService mall = mallInfos.get(j);
            for (int i = 0; i < strangers.size(); i++) {
                Stranger stranger = strangers.get(i);
                // Once a stranger matches, it is removed, so it feeds at most the first mall in
                // list order whose service ids contain it.
                if (mall.getCuServiceIds().contains(stranger.getId())) {
                    MessageHistory history = stranger.getMessageHistory();

                    // The mall's time and preview change only when the history is newer than the
                    // mall's current time, so the latest message across its matched strangers
                    // wins.
                    if (history != null && history.getTs() > mall.getTime()) {
                        mall.setTime(history.getTs());
                        // Media codes 1, 2, 4, and 5 or 6 each select a fixed preview string, and
                        // code 0 uses the message body. Any other code keeps the previous preview
                        // text while still moving the time.
                        if (history.getContent().getMedia() == 1) {
                            mall.setMessage(getString(R.string.media_image_text));
                        } else if (history.getContent().getMedia() == 2) {
                            mall.setMessage(getString(R.string.media_image_audio));
                        } else if (history.getContent().getMedia() == 4) {
                            mall.setMessage(getString(R.string.media_file));
                        } else if (history.getContent().getMedia() == 5 || history.getContent().getMedia() == 6) {
                            mall.setMessage(getString(R.string.media_product));
                        } else if (history.getContent().getMedia() == 0) mall.setMessage(history.getContent().getBody());
                        // The read flag is taken from BadgeUtils for this stranger id and
                        // timestamp.
                        mall.setRead(BadgeUtils.checkRead(this, stranger.getId(), history.getTs()));
                    }
                    // drop the matched stranger and stay on the same index
                    strangers.remove(stranger);
                    i--;
                }
            }
        }
        // Rows are ordered by MallInfoByService's natural ordering after the merge updates their
        // times.
        Collections.sort(mallInfos);
        adapter.notifyDataSetChanged();
    }

    private void mergeServiceHistory() {
        // Unlike the mall merge, every matching stranger and service pair is applied and nothing
        // is removed. The timestamp is set without comparing it to the current one.
        for (Stranger stranger : strangers) {
            for (CustomerService customerService : customerServices) {
                if (stranger.getId().equals(customerService.getObjectId())) {
                    MessageHistory history = stranger.getMessageHistory();
                    if (history == null) continue;
                    customerService.setLastMessageTs(history.getTs());
                    if (history.getContent().getMedia() == 1) {
                        customerService.setDescription(getString(com.ixdelin.mobile.module.support.R.string.media_image_text));
                    } else if (history.getContent().getMedia() == 2) {
                        customerService.setDescription(getString(com.ixdelin.mobile.module.support.R.string.media_image_audio));
                    } else if (history.getContent().getMedia() == 4) {
                        customerService.setDescription(getString(com.ixdelin.mobile.module.support.R.string.media_file));
                    } else if (history.getContent().getMedia() == 5 || history.getContent().getMedia() == 6) {
                        customerService.setDescription(getString(com.ixdelin.mobile.module.support.R.string.media_product));
                    } else if (history.getContent().getMedia() == 0)
                        customerService.setDescription(history.getContent().getBody());
                    // The unread flag is the inverse of BadgeUtils.checkRead for this stranger and
                    // message timestamp.
                    customerService.setHasUnreadMessage(!BadgeUtils.checkRead(this, stranger.getId(), history.getTs()));
                }
            }
        }
        adapter.notifyDataSetChanged();
    }
}
