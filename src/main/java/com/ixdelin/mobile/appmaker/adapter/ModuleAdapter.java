/*
 * A list adapter that inflates item_module rows, filling each with the module's icon and title. It
 * spots the member module by its icon resource and shows its row only when forceMemberVisible is
 * true.
 */
package com.ixdelin.mobile.appmaker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.Module;
import com.ixdelin.mobile.module.common.utils.AccountManager;
import com.xn.hzdh.R;

import java.util.List;

/**
 * One row per module with its icon and title; the member row shows only while a member is signed
 * in or setForceMemberVisible says so.
 */
public class ModuleAdapter extends BaseAdapter {

    private final Context context;
    private final List<Module> modules;
    private boolean forceMemberVisible;

    public ModuleAdapter(Context context, List<Module> modules) {
        this.context = context;
        this.modules = modules;
        // Starts true for a non-guest account, so a signed-in member sees the row without any
        // call.
        forceMemberVisible = !AccountManager.getInstance().isGuest(context);
    }

    public void setForceMemberVisible(boolean visible) {
        // Setting the flag alone changes nothing on screen; notifyDataSetChanged makes the list
        // run getView again.
        forceMemberVisible = visible;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return modules == null ? 0 : modules.size();
    }

    @Override
    public Module getItem(int position) {
        return modules.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and not the module.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so every field below is set again each time, visibility
        // included, or a reused row would keep another module's state.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_module, parent, false);
        }
        Module module = getItem(position);
        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(module.getDrawableResID());
        ((TextView) convertView.findViewById(R.id.title)).setText(module.getTitle());
        // The row keeps its place when hidden, so list positions still match the modules.
        boolean member = module.getDrawableResID() == R.mipmap.btn_member_normal;
        // E.g. a guest whose module has icon btn_member_normal gets GONE unless
        // setForceMemberVisible(true) was called.
        convertView.findViewById(R.id.module_row).setVisibility(member && !forceMemberVisible ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
