/*
 * Copies four resource values into one AppConfig when it is built. The application builds it once,
 * and every screen and the forum client then read the same instance. Its fields stay public and
 * mutable, and the tests change them before launching a screen.
 */
package com.wellaren.manager;

import android.content.Context;

import com.mapenzi.special.R;

/**
 * Reads the app config from res/values/config.xml.
 */
public class ConfigManager {
    public final AppConfig appConfig = new AppConfig();

    public ConfigManager(Context context) {
        this.appConfig.PrimaryBgColor = context.getString(R.string.config_primary_bg_color);
        this.appConfig.ActionBarBgColor = context.getString(R.string.config_action_bar_bg_color);
        this.appConfig.ForumUrl = context.getString(R.string.config_forum_url);
        // getInteger returns an int, which is widened here to the long module id.
        this.appConfig.ForumModuleId = context.getResources().getInteger(R.integer.config_forum_module_id);
    }

    public static class AppConfig {
        /** "DARK" picks the dark layouts; any other value the light ones. */
        public String PrimaryBgColor;
        /** The action bar colour, as "#rrggbb". */
        public String ActionBarBgColor;
        /** The forum server's address; the module id follows it in each request's path. */
        public String ForumUrl;
        /** The forum module that MainActivity opens. */
        public long ForumModuleId;
    }
}
