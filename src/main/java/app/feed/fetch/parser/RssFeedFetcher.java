/*
 * Maps a parsed RSS document onto a Feed. read checks that the root is an rss element with a
 * channel, copies the channel title and image, then turns each item child into a FeedItem appended
 * to the feed's item list. Where the plain RSS element is absent, a namespaced one is used
 * instead: content:encoded, dc:date, dc:creator or the iTunes image.
 */
package app.feed.fetch.parser;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

/**
 * Fetches an RSS 2.0 feed (with iTunes and Media RSS extras).
 */
public class RssFeedFetcher extends FeedFetcher {
    public RssFeedFetcher(Context context) {
        super(context);
    }

    @Override
    protected boolean read(Node root, Feed feed) {
        // Any other root, or an rss root with no channel, returns false before anything is written
        // to the feed.
        Node channel = root.is("", "rss") ? root.child("", "channel") : null;
        if (channel == null) {
            return false;
        }
        feed.setTitle(channel.text("", "title"));
        Node image = channel.child("", "image");
        if (image != null) {
            // The plain image element wins; the iTunes image, read from its href attribute, is
            // used only when that is absent.
            feed.setImageLink(image.text("", "url"));
        } else if (channel.child(NS_ITUNES, "image") != null) {
            feed.setImageLink(channel.child(NS_ITUNES, "image").attr("href"));
        }
        for (Node node : channel.children("", "item")) {
            FeedItem item = new FeedItem();
            item.setTitle(node.text("", "title"));
            item.setLink(node.text("", "link"));
            String description = node.text("", "description");
            item.setDescription(description != null ? description : node.text(NS_CONTENT, "encoded"));
            // The pubDate text is preferred over dc:date, and whichever is chosen goes through
            // parseDate.
            item.setPubDate(parseDate(node.text("", "pubDate") != null ? node.text("", "pubDate") : node.text(NS_DC, "date")));
            item.setGuid(node.text("", "guid"));
            item.setAuthor(node.text("", "author") != null ? node.text("", "author") : node.text(NS_DC, "creator"));
            Node enclosure = node.child("", "enclosure");
            if (enclosure != null) {
                item.setEnclosureLink(enclosure.attr("url"));
                item.setEnclosureType(enclosure.attr("type"));
                item.setEnclosureLength(parseLong(enclosure.attr("length")));
            }
            item.setEnclosureDuration(parseDuration(node.text(NS_ITUNES, "duration")));
            item.setImageLink(mediaImage(node));
            feed.getFeedItems().add(item);
        }
        return true;
    }
}
