package com.ixdelin.mobile.module.common.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixdelin.mobile.module.common.fragment.WithdrawalCodeFragment;
import com.ixdelin.mobile.module.common.models.Module;

/**
 * The pick-up code module's screen: hosts WithdrawalCodeFragment under the module's title.
 */
public class WithdrawalCodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Module module = (Module) getIntent().getSerializableExtra("module");
        // Without a "module" extra the default title stays.
        if (module != null) {
            setTitle(module.getTitle());
        }
        // After recreation the restored fragment is already there; adding again would stack a
        // copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new WithdrawalCodeFragment()).commit();
        }
    }
}
