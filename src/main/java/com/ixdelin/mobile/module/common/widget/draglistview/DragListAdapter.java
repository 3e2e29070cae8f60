package com.ixdelin.mobile.module.common.widget.draglistview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

/**
 * A RecyclerView adapter over a list of items with stable ids; its view holders report clicks
 * and long clicks on their rows.
 */
public abstract class DragListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected List items;

    public DragListAdapter() {
        // Stable ids must be switched on before any RecyclerView registers as an observer, so it
        // is done in the constructor. getUniqueItemId must then give each item its own id,
        // unchanged across setItems.
        setHasStableIds(true);
    }

    public void setItems(List items) {
        this.items = items;
        // The whole list is replaced, so every row is rebound. No per-item change is computed.
        notifyDataSetChanged();
    }

    /** The stable id of the item at the position. */
    public abstract long getUniqueItemId(int position);

    @Override
    public long getItemId(int position) {
        return getUniqueItemId(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so setItems(null) shows no rows.
        return items == null ? 0 : items.size();
    }

    /** Binds the row at the position; the base binds nothing of its own. */
    public void bindViewHolder(DragViewHolder holder, int position) {
    }

    public abstract static class DragViewHolder extends RecyclerView.ViewHolder {

        /**
         * handleResId and dragOnLongPress name the view a drag starts from and whether a long press
         * on it starts the drag, for a view that drags rows; this program has none, so rows only
         * report clicks and long clicks.
         */
        public DragViewHolder(View itemView, int handleResId, boolean dragOnLongPress) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(view);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning true consumes the long click. Returning false lets the view handle
                    // it further.
                    return onItemLongClick(view);
                }
            });
        }

        public abstract void onItemClick(View view);

        public abstract boolean onItemLongClick(View view);
    }
}
