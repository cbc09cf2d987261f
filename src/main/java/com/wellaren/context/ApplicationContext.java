/*
 * Application object, created before any screen. It starts the Fresco image loader, then builds
 * the config from resources, the forum client bound to that config, and the credential store, in
 * that order because the client needs the config. Screens reach these shared instances by casting
 * getApplication().
 */
package com.wellaren.context;

import android.app.Application;
import android.content.Intent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.wellaren.manager.ConfigManager;
import com.wellaren.manager.CredentialStore;
import com.wellaren.manager.ForumManager;

/**
 * The application: holds the app config, the forum client and the stored credentials that the
 * screens share.
 */
public class ApplicationContext extends Application {
    public ConfigManager configManager;
    public ForumManager forumManager;
    public CredentialStore credentialStore;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        this.configManager = new ConfigManager(this);
        this.forumManager = new ForumManager(this.configManager.appConfig);
        this.credentialStore = new CredentialStore(this);
    }

    /** The forum screens start their screens through the application, so each needs a task. */
    @Override
    public void startActivity(Intent intent) {
        // The flag is added to every intent, even one that already has it; adding it twice changes
        // nothing.
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
