/*
 * A RecyclerView adapter whose rows all use one layout. An optional summary row comes first, and
 * its presence shifts every later position by one. The rest of the rows come from the mall list
 * when it is non-null, else from the customer services, and each is bound through ViewHolder.bind.
 */
package com.ixdelin.mobile.module.account.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdelin.mobile.module.account.R;
import com.ixdelin.mobile.module.account.models.MallInfoByService;
import com.ixdelin.mobile.module.account.models.MessageInfo;
import com.ixdelin.mobile.module.support.models.CustomerService;

import java.util.List;

/**
 * The message center's rows: the message-info summary first when there is one, then the malls, or
 * the customer services when there is no mall list, each with its latest message and a dot while
 * it is unread.
 */
public class MessageCenterAdapter extends RecyclerView.Adapter<MessageCenterAdapter.ViewHolder> {

    private final Context context;
    /**
     * Takes precedence: while this is non-null the customer service list is not read.
     */
    private final List<MallInfoByService> mallInfos;
    private final List<CustomerService> customerServices;
    private MessageInfo messageInfo;

    public MessageCenterAdapter(Context context, List<MallInfoByService> mallInfos, List<CustomerService> customerServices) {
        this.context = context;
        this.mallInfos = mallInfos;
        this.customerServices = customerServices;
    }

    /**
     * Does not notify the adapter; adding or removing the summary changes the count by one, so the
     * caller must refresh the list.
     */
    public void setMessageInfo(MessageInfo messageInfo) {
        this.messageInfo = messageInfo;
    }

    private int summaryCount() {
        // The number of rows in front of the list entries, 0 or 1, used as the offset for every
        // list lookup.
        return messageInfo == null ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // E.g. a summary plus 3 malls gives 4 rows; without a mall list the service count is used
        // instead.
        return summaryCount() + (mallInfos != null ? mallInfos.size() : customerServices.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.maccount_item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only position 0 can be the summary, and it never shows the unread dot.
        if (position < summaryCount()) {
            holder.bind(messageInfo.getTitle(), messageInfo.getContent(), false);
        } else if (mallInfos != null) {
            // With a summary, position 2 maps to mall 1.
            MallInfoByService mall = mallInfos.get(position - summaryCount());
            // The dot shows while the mall's latest message is not read.
            holder.bind(mall.getName(), mall.getMessage(), !mall.isRead());
        } else {
            CustomerService service = customerServices.get(position - summaryCount());
            holder.bind(service.getName(), service.getDescription(), service.hasUnreadMessage());
        }
    }

    /**
     * Looks the three views up once per created row, so binding only sets their contents.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView message;
        private final View unread;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            message = itemView.findViewById(R.id.message);
            unread = itemView.findViewById(R.id.unread);
        }

        void bind(String title, String message, boolean unread) {
            this.title.setText(title);
            this.message.setText(message);
            // GONE, not INVISIBLE, so a read row takes no room for the dot.
            this.unread.setVisibility(unread ? View.VISIBLE : View.GONE);
        }
    }
}
