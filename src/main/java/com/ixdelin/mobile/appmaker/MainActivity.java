/*
 * The launcher screen's setup. It hands the "more" badge view to the app object, and on first
 * creation parses res/raw/modules.json into typed modules for a MoreFragment. Each onResume shows
 * or hides that badge from the stored badge flags.
 */
package com.ixdelin.mobile.appmaker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdelin.mobile.appmaker.fragment.MoreFragment;
import com.ixdelin.mobile.module.common.CommonModule;
import com.ixdelin.mobile.module.common.models.CmsModule;
import com.ixdelin.mobile.module.common.models.CustomModule;
import com.ixdelin.mobile.module.common.models.Module;
import com.ixdelin.mobile.module.common.utils.BadgeUtils;
import com.ixdelin.mobile.module.common.utils.StreamUtils;
import com.xn.hzdh.R;

import java.util.ArrayList;

/**
 * The launcher: shows the "more" tab with its badge over the modules of res/raw/modules.json.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Registered with the app object so other code can reach the badge view through
        // getMoreBadgeView.
        CommonModule.getInstance().setMoreBadgeView(findViewById(R.id.more_badge));

        // After recreation the fragment manager restores the fragment with its arguments, so
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putSerializable("key", readModules());
            MoreFragment fragment = new MoreFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    /** The tab badge is worked out each time the launcher comes into view: other screens clear badges. */
    @Override
    protected void onResume() {
        super.onResume();
        // Any one of the three stored badges is enough to show the tab's badge.
        boolean hasBadge = BadgeUtils.hasImBadge(this) || BadgeUtils.hasSupportBadge(this) || BadgeUtils.hasMemberBadge(this);
        findViewById(R.id.more_badge).setVisibility(hasBadge ? View.VISIBLE : View.GONE);
    }

    /** Each entry is a Module, or a CustomModule or CmsModule as its "type" says. */
    private ArrayList<Module> readModules() {
        ArrayList<Module> modules = new ArrayList<>();
        Gson gson = new Gson();
        // Reads the whole raw resource into one string before parsing.
        String json = StreamUtils.readToString(getResources().openRawResource(R.raw.modules));
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            // Each array element is cast to an object, so the file must hold an array of JSON
            // objects.
            JsonElement type = ((JsonObject) element).get("type");
            // An entry with no "type" becomes a Module, "type": "custom" becomes a CustomModule,
            // and any other value, e.g. "cms", becomes a CmsModule.
            Class<? extends Module> kind = type == null ? Module.class
                    : "custom".equals(type.getAsString()) ? CustomModule.class : CmsModule.class;
            modules.add(gson.fromJson(element, kind));
        }
        return modules;
    }
}
