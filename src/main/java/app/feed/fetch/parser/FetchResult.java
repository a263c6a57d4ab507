package app.feed.fetch.parser;

import com.appyet.data.Feed;

/**
 * The outcome of a feed fetch: its status and, on success, the feed read with its items.
 */
public class FetchResult {
    public enum Status {
        Success, Failed, NoChange
    }

    private final Status status;
    private final Feed feed;

    public FetchResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
