package app.data.model;

/**
 * A forum member as the forum sends it.
 */
public class ForumUser {
    public long userId;
    public String userName;
    public String avatarUrl;
    public Integer postCount;
    // Milliseconds since the epoch.
    public Long joinDate;
}
