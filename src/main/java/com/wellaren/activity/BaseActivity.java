/*
 * Base class for every screen. On creation it paints the support action bar in the configured
 * colour, and logs instead of failing when that colour cannot be applied. host() then puts one
 * fragment, given a forum module id, into the window's content area. Subclasses call host() after
 * super.onCreate(), so the bar is already styled by then.
 */
package com.wellaren.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.util.ErrorLogger;

/**
 * An app screen: its action bar shows ActionBarBgColor, the colour the menu icons are chosen for.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Color.parseColor throws IllegalArgumentException on text it cannot read, such as
        // "yellow-ish". A missing action bar gives a NullPointerException. Either one is logged,
        // and the bar keeps its theme colour.
        try {
            String color = ((ApplicationContext) getApplication()).configManager.appConfig.ActionBarBgColor;
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /** Shows the fragment for the forum module as the screen's content. */
    protected final void host(Fragment fragment, long moduleId) {
        Bundle arguments = new Bundle();
        // The id travels under ARG_MODULE_ID, the same key the forum screens' intents use for it.
        arguments.putLong("ARG_MODULE_ID", moduleId);
        fragment.setArguments(arguments);
        // android.R.id.content is the window's root frame, so no layout is needed. Callers skip
        // this on recreation, because the fragment manager restores an added fragment itself and a
        // second add would stack two.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }
}
