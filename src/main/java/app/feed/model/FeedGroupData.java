package app.feed.model;

import java.util.List;

/**
 * The JsonData of a FeedGroup module: the feeds it shows.
 */
public class FeedGroupData {
    public List<Long> feedIds;
}
