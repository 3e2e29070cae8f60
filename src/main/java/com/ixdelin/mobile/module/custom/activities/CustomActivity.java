package com.ixdelin.mobile.module.custom.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixdelin.mobile.module.custom.fragments.CustomFragment;

/**
 * A custom module's screen: hosts CustomFragment with the intent's extras (the "module") as its
 * arguments.
 */
public class CustomActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself. Adding another here
        // would stack two copies.
        if (savedInstanceState == null) {
            CustomFragment fragment = new CustomFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    /** Back in view: the fragment reloads a page that failed to load. */
    @Override
    protected void onRestart() {
        super.onRestart();
        ((CustomFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).onVisibilityChanged(true);
    }
}
