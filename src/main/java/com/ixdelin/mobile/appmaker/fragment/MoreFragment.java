/*
 * Shows the module list passed in the fragment arguments under "key" and opens the tapped module's
 * screen. onCreate finds where the IM, support and member modules sit in that list. The click
 * handler uses those positions to clear the IM or support badge and to decide whether the shared
 * "More" tab badge can be hidden. A listener registered with StateObserver in initViews and
 * onResume, and cleared in onDestroy, switches the adapter's forced member row on or off.
 */
package com.ixdelin.mobile.appmaker.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixdelin.mobile.appmaker.adapter.ModuleAdapter;
import com.ixdelin.mobile.module.common.CommonModule;
import com.ixdelin.mobile.module.common.models.Module;
import com.ixdelin.mobile.module.common.utils.AccountLauncher;
import com.ixdelin.mobile.module.common.utils.BadgeUtils;
import com.ixdelin.mobile.module.common.utils.StateObserver;
import com.ixdelin.mobile.module.common.utils.ToolbarUtils;
import com.xn.hzdh.R;

import java.util.ArrayList;

public class MoreFragment extends Fragment {

    private View rootView;
    private ArrayList<Module> modules;
    private Context context;
    ListView listView;
    ModuleAdapter adapter;

    /**
     * Each index holds the position of the first module with the matching drawable, or -1 if no
     * module has it; e.g. modules [im, other, support] give imIndex 0, supportIndex 2, memberIndex
     * -1.
     */
    private int imIndex = -1;
    private int supportIndex = -1;
    private int memberIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();
        if (args != null) {
            // The list stays null when there are no arguments or no "key" entry; the adapter is
            // then built with null.
            modules = (ArrayList<Module>) args.getSerializable("key");
            if (modules == null) {
                return;
            }
            for (int i = 0; i < modules.size(); i++) {
                // The else-if chain assigns a module to at most one index, and the -1 checks keep
                // the first match for each drawable.
                if (imIndex == -1 && modules.get(i).getDrawableResID() == R.mipmap.btn_im_normal) {
                    imIndex = i;
                } else if (supportIndex == -1 && modules.get(i).getDrawableResID() == R.mipmap.btn_support_normal) {
                    supportIndex = i;
                } else if (memberIndex == -1 && modules.get(i).getDrawableResID() == R.mipmap.btn_member_normal) {
                    memberIndex = i;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so a second call returns the same
        // hierarchy and initViews runs only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_more, container, false);
            initViews(rootView);
        }
        return rootView;
    }

    private void initViews(View rootView) {
        context = getActivity();

        // toolbar
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        ToolbarUtils.setupTitle(context, toolbar,
                R.bool.hidden_nav_title_more,
                R.string.activity_main_tab_more,
                R.string.activity_main_nav_more);

        // listview
        listView = rootView.findViewById(R.id.listview);
        adapter = new ModuleAdapter(context, modules);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The position is used directly as an index into modules, which assumes the
                // adapter lists the same items in the same order.
                String activityClassName = modules.get(position).getActivityClassFullName();
                Class activityClass;
                try {
                    // Account rows go through AccountLauncher. Every other row loads its activity
                    // class by name by reflection and passes the module itself as the "module"
                    // extra.
                    if (modules.get(position).getTag().equals("account")) {
                        AccountLauncher.start(context);
                    } else {
                        activityClass = Class.forName(activityClassName);
                        Intent intent = new Intent(context, activityClass);
                        intent.putExtra("module", modules.get(position));
                        startActivity(intent);
                    }

                    // hide the badge when no other module still has a notice
                    if (position == imIndex) {
                        // This badge code sits inside the try, so a ClassNotFoundException above
                        // skips the badge update as well as the launch.
                        CommonModule.getInstance().clearImBadge();
                        // If neither the support nor the member module is in the list, nothing
                        // else can keep the tab badge lit. Otherwise it is hidden only when
                        // BadgeUtils reports neither of their badges pending.
                        if (supportIndex == -1 && memberIndex == -1) {
                            CommonModule.getInstance().getMoreBadgeView().setVisibility(View.GONE);
                        } else if (!BadgeUtils.hasSupportBadge(context) && !BadgeUtils.hasMemberBadge(context)) {
                            CommonModule.getInstance().getMoreBadgeView().setVisibility(View.GONE);
                        }
                    } else if (position == supportIndex) {
                        // Mirrors the IM case with the roles swapped; only the IM and support rows
                        // clear a badge on click.
                        CommonModule.getInstance().clearSupportBadge();
                        if (imIndex == -1 && memberIndex == -1) {
                            CommonModule.getInstance().getMoreBadgeView().setVisibility(View.GONE);
                        } else if (!BadgeUtils.hasImBadge(context) && !BadgeUtils.hasMemberBadge(context)) {
                            CommonModule.getInstance().getMoreBadgeView().setVisibility(View.GONE);
                        }
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        // Registering here as well as in onResume keeps this fragment as StateObserver's current
        // listener even if another listener replaced it while paused.
        bindCallbacks();
    }

    @Override
    public void onResume() {
        super.onResume();

        bindCallbacks();
    }

    @Override
    public void onDestroy() {
        // Cleared before teardown so StateObserver no longer holds a listener that refers to this
        // fragment's adapter.
        StateObserver.setListener(null);
        super.onDestroy();
    }

    private void bindCallbacks() {
        StateObserver.setListener(new StateObserver.Listener() {
            @Override
            public void onEnable() {
                // The checks keep the callback from touching the adapter before the views and
                // adapter have been created.
                if (context != null && listView != null && adapter != null) {
                    adapter.setForceMemberVisible(true);
                }
            }

            @Override
            public void onDisable() {
                if (context != null && listView != null && adapter != null) {
                    adapter.setForceMemberVisible(false);
                }
            }
        });
    }
}
