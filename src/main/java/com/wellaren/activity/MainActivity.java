/*
 * Launcher screen that hosts the account fragment for the module id in the app config. It also
 * hands the results of the sign-in and sign-up screens to that fragment, so the fragment can
 * reload after either one.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.os.Bundle;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;

/**
 * The launcher: the account screen of the configured forum module.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the fragment manager has already restored the
        // fragment.
        if (savedInstanceState == null)
            host(new ForumAccountFragment(), ((ApplicationContext) getApplication()).configManager.appConfig.ForumModuleId);
    }

    /** Redraws the action bar menu, so that its items follow the sign-in state. */
    public void refreshNavigation() {
        // Invalidating makes the framework rebuild the options menu, including items added by the
        // hosted fragment, before it is next shown.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sign-in (3) and sign-up (7) screens are started through this activity; the account
        // fragment reloads on request 111.
        if (requestCode == 3 || requestCode == 7)
            getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, resultCode, data);
    }
}
