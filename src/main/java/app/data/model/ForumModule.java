/*
 * Per-module forum state that ForumManager fills: the config, the user from /me, and the
 * statistics. Each is...Enabled method returns false while forumConfig is null, that is, until
 * loadConfig succeeds. isSignedIn looks only at user, not at the client's session flag, so it
 * changes only when loadUser or signOut runs.
 */
package app.data.model;

import app.core.data.forum.ForumStatistics;

/**
 * A forum module: its config flags, the signed-in user and the statistics.
 */
public class ForumModule {
    public long moduleId;
    public ForumUser user;
    public ForumConfig forumConfig;
    public ForumStatistics statistics = new ForumStatistics();

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isGuestSearchEnabled() {
        return forumConfig != null && forumConfig.guestSearch;
    }

    public boolean isSignUpEnabled() {
        return forumConfig != null && forumConfig.signUp;
    }

    public boolean isMessageEnabled() {
        return forumConfig != null && forumConfig.message;
    }

    public boolean isConversationEnabled() {
        return forumConfig != null && forumConfig.conversation;
    }

    public boolean isPeopleEnabled() {
        return forumConfig != null && forumConfig.people;
    }

    public boolean isStatisticsEnabled() {
        return forumConfig != null && forumConfig.statistics;
    }
}
