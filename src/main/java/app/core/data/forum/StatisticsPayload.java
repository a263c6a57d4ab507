package app.core.data.forum;

/**
 * The forum's counts; a count the forum does not send stays null.
 */
public class StatisticsPayload {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
