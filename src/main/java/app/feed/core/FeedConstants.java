/*
 * Holds the enums for feed list displays and screens; the private constructor prevents instances.
 */
package app.feed.core;

public final class FeedConstants {
    private FeedConstants() {
    }

    public enum DisplayType {
        All, Module, Search, FeedQuery, FeedGroup, Preview, Download, Media
    }

    public enum ScreenType {
        FeedArticleView
    }
}
