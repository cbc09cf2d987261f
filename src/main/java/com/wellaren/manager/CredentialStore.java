/*
 * Wraps a private SharedPreferences file and keys each value as moduleId plus ".username" or
 * ".password". For example, module 2's user name is kept under "2.username", so modules never see
 * each other's credentials.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.model.forum.ForumState;

/**
 * Keeps the user name and password per forum module. A null value clears it.
 */
public class CredentialStore {
    private final SharedPreferences preferences;

    public CredentialStore(Context context) {
        this.preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
    }

    public String getUsername(ForumState forum) {
        // Returns null when nothing is stored for this module.
        return preferences.getString(forum.moduleId + ".username", null);
    }

    public String getPassword(ForumState forum) {
        return preferences.getString(forum.moduleId + ".password", null);
    }

    public void setUsername(ForumState forum, String username) {
        // apply() updates the in-memory map at once and writes to disk later, so a get that
        // follows sees the new value.
        preferences.edit().putString(forum.moduleId + ".username", username).apply();
    }

    public void setPassword(ForumState forum, String password) {
        preferences.edit().putString(forum.moduleId + ".password", password).apply();
    }
}
