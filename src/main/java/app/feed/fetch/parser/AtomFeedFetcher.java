/*
 * Reads an Atom tree into the feed and adds one FeedItem per entry element. It returns false when
 * the root is not atom:feed, which makes the fetch fail.
 */
package app.feed.fetch.parser;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

/**
 * Fetches an Atom feed.
 */
public class AtomFeedFetcher extends FeedFetcher {
    public AtomFeedFetcher(Context context) {
        super(context);
    }

    @Override
    protected boolean read(Node root, Feed feed) {
        if (!root.is(NS_ATOM, "feed")) {
            return false;
        }
        feed.setTitle(root.text(NS_ATOM, "title"));
        // logo is preferred over icon; with neither, the image link is null.
        feed.setImageLink(root.text(NS_ATOM, "logo") != null ? root.text(NS_ATOM, "logo") : root.text(NS_ATOM, "icon"));
        for (Node entry : root.children(NS_ATOM, "entry")) {
            FeedItem item = new FeedItem();
            item.setTitle(entry.text(NS_ATOM, "title"));
            for (Node link : entry.children(NS_ATOM, "link")) {
                String rel = link.attr("rel");
                // A link with no rel counts as alternate. The first alternate link wins; later
                // ones are ignored.
                if (rel == null || rel.equals("alternate")) {
                    if (item.getLink() == null) {
                        item.setLink(link.attr("href"));
                    }
                } else if (rel.equals("enclosure") && item.getEnclosureLink() == null) {
                    item.setEnclosureLink(link.attr("href"));
                    item.setEnclosureType(link.attr("type"));
                    item.setEnclosureLength(parseLong(link.attr("length")));
                }
            }
            String content = entry.text(NS_ATOM, "content");
            // Full content is preferred over summary.
            item.setDescription(content != null ? content : entry.text(NS_ATOM, "summary"));
            String published = entry.text(NS_ATOM, "published");
            // published is preferred over updated. A value in none of the known formats leaves
            // pubDate null.
            item.setPubDate(parseDate(published != null ? published : entry.text(NS_ATOM, "updated")));
            item.setGuid(entry.text(NS_ATOM, "id"));
            Node author = entry.child(NS_ATOM, "author");
            if (author != null) {
                item.setAuthor(author.text(NS_ATOM, "name"));
            }
            // The duration is read from the iTunes namespace inside an Atom entry; 1:02:03 becomes
            // 3723 seconds.
            item.setEnclosureDuration(parseDuration(entry.text(NS_ITUNES, "duration")));
            item.setImageLink(mediaImage(entry));
            feed.getFeedItems().add(item);
        }
        return true;
    }
}
