/*
 * Drag-list adapter for recommended categories, where tapping a row passes its CmsType to
 * CategorySelectListener.onSelect. Both bind entry points cast to RecommendViewHolder and forward
 * to one typed overload, which runs the superclass binding first and then sets the title and tag.
 */
package com.ixdelin.mobile.module.cms.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdelin.mobile.module.cms.R;
import com.ixdelin.mobile.module.cms.models.CmsType;
import com.ixdelin.mobile.module.common.widget.draglistview.DragListAdapter;

import java.util.ArrayList;

public class CategoryRecommendAdapter extends DragListAdapter {

    /**
     * Both values are passed to every holder's DragViewHolder constructor.
     */
    private int itemLayout = R.id.item_layout;
    private boolean dragEnabled = false;
    private CategorySelectListener clickListener;

    public CategoryRecommendAdapter(ArrayList<CmsType> categoryList, CategorySelectListener clickListener) {
        setItems(categoryList);
        this.clickListener = clickListener;
    }

    @Override
    public long getUniqueItemId(int position) {
        // The stable ID is the hashCode of the category's id.
        return ((CmsType) items.get(position)).getId().hashCode();
    }

    public RecommendViewHolder createMyViewHolder(ViewGroup parent, int viewType) {

        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mcms_item_category_recommend, parent, false);

        return new RecommendViewHolder(rootView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMyViewHolder(parent, viewType);
    }

    @Override
    public void bindViewHolder(DragViewHolder holder, int position) {
        bindViewHolder((RecommendViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((RecommendViewHolder) holder, position);
    }

    public void bindViewHolder(RecommendViewHolder holder, int position) {
        // The super call runs DragListAdapter's binding instead of resolving back to this
        // overload.
        super.bindViewHolder(holder, position);
        CmsType type = (CmsType) items.get(position);
        holder.titleView.setText(type.getName());
        // The tag lets onItemClick recover the row's CmsType when the view is recycled.
        holder.itemView.setTag(items.get(position));
    }

    class RecommendViewHolder extends DragViewHolder {
        TextView titleView;

        RecommendViewHolder(View itemView) {
            super(itemView, itemLayout, dragEnabled);
            titleView = itemView.findViewById(R.id.text);
        }

        @Override
        public void onItemClick(View view) {
            CmsType type = (CmsType) view.getTag();
            if (clickListener != null) {
                clickListener.onSelect(type);
            }
        }

        @Override
        public boolean onItemLongClick(View view) {
            // Returns true and takes no other action.
            return true;
        }
    }

    public interface CategorySelectListener {
        void onSelect(CmsType type);
    }
}
