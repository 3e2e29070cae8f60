/*
 * Drag-list adapter for the user's chosen categories, with an edit mode that shows a delete button
 * on each row and turns off the selection highlight. Row clicks and deletes reach the two listener
 * interfaces with the CmsType read from the view's tag. When CmsConfig fixes the first category,
 * position 0 never shows a delete button.
 */
package com.ixdelin.mobile.module.cms.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixdelin.mobile.module.cms.R;
import com.ixdelin.mobile.module.cms.models.CmsType;
import com.ixdelin.mobile.module.cms.utils.CmsConfig;
import com.ixdelin.mobile.module.common.widget.draglistview.DragListAdapter;

import java.util.ArrayList;

public class CategoryMyAdapter extends DragListAdapter {
    private Context context;
    /**
     * Both values are passed to every holder's DragViewHolder constructor.
     */
    private int itemLayout = R.id.item_layout;
    private boolean dragEnabled = false;
    private DeleteListener deleteListener;
    private ItemClickListener itemClickListener;
    private boolean editMode;

    public CategoryMyAdapter(ArrayList<CmsType> categoryList, DeleteListener deleteListener, ItemClickListener itemClickListener) {
        setItems(categoryList);
        this.deleteListener = deleteListener;
        this.itemClickListener = itemClickListener;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    @Override
    public long getUniqueItemId(int position) {
        // The stable ID is the hashCode of the category's id.
        return ((CmsType) items.get(position)).getId().hashCode();
    }

    public MyViewHolder createMyViewHolder(ViewGroup parent, int viewType) {
        // The context is captured here and used when binding to resolve colours, so binding relies
        // on a holder having been created first.
        context = parent.getContext();
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mcms_item_category_my, parent, false);
        return new MyViewHolder(rootView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMyViewHolder(parent, viewType);
    }

    /**
     * Both bind entry points cast to MyViewHolder and forward to the typed overload, so every
     * holder must come from createMyViewHolder.
     */
    @Override
    public void bindViewHolder(DragViewHolder holder, int position) {
        bindViewHolder((MyViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((MyViewHolder) holder, position);
    }

    public void bindViewHolder(MyViewHolder holder, int position) {
        // The super call runs DragListAdapter's own binding; an unqualified call with a
        // MyViewHolder would resolve back to this same overload.
        super.bindViewHolder(holder, position);
        CmsType type = (CmsType) items.get(position);

        holder.titleView.setText(type.getName());
        // Selected rows are highlighted only outside edit mode.
        if (type.isSelected() && !editMode) {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.text_color_high_light));
        } else {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.r_color_major));
        }
        holder.rootView.setTag(type);
        holder.deleteButton.setTag(type);
        if (editMode) {
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }
        // The listener reads the tag at click time, so a recycled holder reports the row it
        // currently shows.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CmsType type = (CmsType) v.getTag();
                if (deleteListener != null) {
                    deleteListener.onDelete(type);
                }
            }
        });

        // Runs last, overriding the colour and visibility set above; a selected fixed first row
        // keeps its earlier colour.
        if (CmsConfig.isFirstCategoryFixed() && position == 0) {
            if (!type.isSelected()) {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.normal_hint_color));
            }
            holder.deleteButton.setVisibility(View.GONE);
        }
    }

    class MyViewHolder extends DragViewHolder {
        View rootView;
        TextView titleView;
        ImageButton deleteButton;

        MyViewHolder(View itemView) {
            super(itemView, itemLayout, dragEnabled);
            rootView = itemView;
            titleView = itemView.findViewById(R.id.text);
            deleteButton = itemView.findViewById(R.id.delete);
        }

        @Override
        public void onItemClick(View view) {
            // Expects the clicked view's tag to be a CmsType, as binding sets on the root view and
            // the delete button.
            CmsType type = (CmsType) view.getTag();
            if (itemClickListener != null) {
                itemClickListener.onItemClick(type);
            }
        }

        @Override
        public boolean onItemLongClick(View view) {

            return true;
        }
    }

    public interface DeleteListener {
        void onDelete(CmsType type);
    }

    public interface ItemClickListener {
        void onItemClick(CmsType type);
    }
}
