/*
 * Mutable state of one forum module. ForumManager keeps one per module id and fills it from server
 * answers. Every feature check treats a missing config, and any value other than the exact string
 * "1", as false. So before the config loads, every feature looks switched off.
 */
package com.wellaren.model.forum;

/**
 * What the app knows of one forum module: the forum's config and the signed-in user.
 */
public class ForumState {
    public final long moduleId;
    /** Null until loaded. */
    public Config config;
    /** Null unless signed in. */
    public User user;

    public ForumState(long moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * Signed in means a user object was set from a successful sign-in, not merely that credentials
     * are held.
     */
    public boolean isSignedIn() {
        return user != null;
    }

    public boolean canGuestSearch() {
        return config != null && "1".equals(config.guestSearch);
    }

    public boolean isMemberListHidden() {
        return config != null && "1".equals(config.memberListHidden);
    }

    public boolean isMessageEnabled() {
        return config != null && "1".equals(config.messageEnabled);
    }

    public boolean isConversationEnabled() {
        return config != null && "1".equals(config.conversationEnabled);
    }

    /** The forum's settings, as the server's "1" and "0". */
    public static class Config {
        public String guestSearch;
        public String guestMemberList;
        public String signUpEnabled;
        public String messageEnabled;
        public String conversationEnabled;
        public String memberListHidden;
    }

    public static class User {
        public long userId;
        public String username;
        public String avatarUrl;
    }
}
