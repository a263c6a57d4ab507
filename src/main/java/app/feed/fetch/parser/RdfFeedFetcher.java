/*
 * Reads an RSS 1.0 tree, where channel, image and item are siblings under rdf:RDF rather than
 * nested, into the feed and one FeedItem per item. It returns false when the root is not rdf:RDF.
 */
package app.feed.fetch.parser;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

/**
 * Fetches an RDF (RSS 1.0) feed.
 */
public class RdfFeedFetcher extends FeedFetcher {
    public RdfFeedFetcher(Context context) {
        super(context);
    }

    @Override
    protected boolean read(Node root, Feed feed) {
        if (!root.is(NS_RDF, "RDF")) {
            return false;
        }
        Node channel = root.child(NS_RSS1, "channel");
        if (channel != null) {
            feed.setTitle(channel.text(NS_RSS1, "title"));
        }
        Node image = root.child(NS_RSS1, "image");
        if (image != null) {
            // The image's url child is preferred over its about attribute.
            feed.setImageLink(image.text(NS_RSS1, "url") != null ? image.text(NS_RSS1, "url") : image.attr("about"));
        }
        for (Node node : root.children(NS_RSS1, "item")) {
            FeedItem item = new FeedItem();
            item.setTitle(node.text(NS_RSS1, "title"));
            item.setLink(node.text(NS_RSS1, "link"));
            String description = node.text(NS_RSS1, "description");
            // description is preferred; content:encoded is used only when it is missing.
            item.setDescription(description != null ? description : node.text(NS_CONTENT, "encoded"));
            item.setPubDate(parseDate(node.text(NS_DC, "date")));
            // The item's about attribute serves as the guid, falling back to the link.
            item.setGuid(node.attr("about") != null ? node.attr("about") : item.getLink());
            item.setAuthor(node.text(NS_DC, "creator"));
            item.setImageLink(mediaImage(node));
            feed.getFeedItems().add(item);
        }
        return true;
    }
}
