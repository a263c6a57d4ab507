package app.core.data.forum;

/**
 * The statistics of a forum module; details stay null until loaded.
 */
public class ForumStatistics {
    public StatisticsPayload details;
}
