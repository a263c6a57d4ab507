/*
 * Shared fetch path for the feed formats. fetch downloads the feed's link, parse builds a Node
 * tree of the whole document, and the subclass's read fills a new Feed that copies the stored
 * feed's id, module, guid, type and link. A non-200 status, an unrecognised root or an exception
 * gives Failed with no feed; fetch never returns NoChange. The static helpers turn feed text into
 * dates, seconds, longs and image links, and return null on bad input.
 */
package app.feed.fetch.parser;

import android.content.Context;
import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.feed.util.AppLog;

/**
 * The shared part of the feed fetchers: HTTP GET of the feed's address, the document read into a
 * small element tree, and value helpers. Subclasses check the root and read the tree.
 */
public abstract class FeedFetcher {
    /**
     * Namespace URIs that the subclasses pass to Node lookups; matching compares the exact URI
     * string.
     */
    static final String NS_ATOM = "http://www.w3.org/2005/Atom";
    static final String NS_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    static final String NS_RSS1 = "http://purl.org/rss/1.0/";
    static final String NS_DC = "http://purl.org/dc/elements/1.1/";
    static final String NS_CONTENT = "http://purl.org/rss/1.0/modules/content/";
    static final String NS_ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    static final String NS_MEDIA = "http://search.yahoo.com/mrss/";

    /**
     * Tried in order; the first pattern that consumes the whole trimmed string wins. XXX reads an
     * ISO offset written as Z or as +hh:mm.
     */
    private static final String[] DATE_FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm Z",
            "dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd"};

    protected final Context context;

    protected FeedFetcher(Context context) {
        this.context = context;
    }

    public FetchResult fetch(Feed feed) {
        HttpURLConnection connection = null;
        try {
            // The link is opened as is; a null or malformed link throws and ends as Failed.
            connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // HttpURLConnection does not follow a redirect to another protocol, so such a redirect
            // ends with a non-200 code.
            connection.setInstanceFollowRedirects(true);
            // Any status but 200, including 304, is reported as Failed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new FetchResult(FetchResult.Status.Failed, null);
            }
            Node root;
            try (InputStream in = connection.getInputStream()) {
                // The whole document is parsed into memory, and the stream is closed, before read
                // runs.
                root = parse(in);
            }
            Feed result = new Feed();
            result.setFeedId(feed.getFeedId());
            result.setModuleId(feed.getModuleId());
            result.setGuid(feed.getGuid());
            result.setFeedType(feed.getFeedType());
            result.setLink(feed.getLink());
            // read appends to this list, so the list must exist before the call.
            result.setFeedItems(new ArrayList<>());
            if (root == null || !read(root, result)) {
                return new FetchResult(FetchResult.Status.Failed, null);
            }
            for (FeedItem item : result.getFeedItems()) {
                // Items point at this new Feed copy; FeedService later repoints them at the stored
                // feed.
                item.setFeed(result);
            }
            return new FetchResult(FetchResult.Status.Success, result);
        } catch (Exception ex) {
            AppLog.logError(ex);
            return new FetchResult(FetchResult.Status.Failed, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Reads the document into the feed (title, image, items); false when the root is not this format. */
    protected abstract boolean read(Node root, Feed feed);

    static Node parse(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName gives the local name and getNamespace the URI, which Node.is
        // compares.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        List<Node> stack = new ArrayList<>();
        Node root = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                Node node = new Node(parser.getNamespace(), parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    node.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                // The first start tag becomes the root. The stack holds the open elements, so each
                // new element attaches to its parent.
                if (stack.isEmpty()) {
                    root = node;
                } else {
                    stack.get(stack.size() - 1).children.add(node);
                }
                stack.add(node);
            } else if (event == XmlPullParser.END_TAG) {
                // A mismatched end tag makes the parser throw before this point, so this pop
                // always matches an earlier push.
                stack.remove(stack.size() - 1);
            } else if (event == XmlPullParser.TEXT && !stack.isEmpty()) {
                // Text goes to the innermost open element, so text on both sides of a child is
                // joined: <a>x<b/>y</a> gives a the text xy.
                stack.get(stack.size() - 1).text.append(parser.getText());
            }
        }
        return root;
    }

    static Date parseDate(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        for (String format : DATE_FORMATS) {
            ParsePosition position = new ParsePosition(0);
            // A new SimpleDateFormat is made for each try. Locale.US lets English day and month
            // names parse whatever the device language is.
            Date date = new SimpleDateFormat(format, Locale.US).parse(text, position);
            // The index check rejects a pattern that matches only a prefix, such as yyyy-MM-dd on
            // a string with a time, and the loop tries the next pattern.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    /** itunes:duration as seconds: "h:mm:ss", "mm:ss" or plain seconds. */
    static Integer parseDuration(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            int seconds = 0;
            for (String part : value.trim().split(":")) {
                // Each colon part multiplies the running total by 60, so 12:34 gives 12*60+34 =
                // 754. A part that is not a number gives null.
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
            return seconds;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    static Long parseLong(String value) {
        try {
            return value == null ? null : Long.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** The image of an item from Media RSS or iTunes elements, if any. */
    static String mediaImage(Node item) {
        // Order of preference: the media:thumbnail url, then the first media:content that is an
        // image by medium or MIME type, then the itunes:image href.
        Node thumbnail = item.child(NS_MEDIA, "thumbnail");
        if (thumbnail != null && thumbnail.attr("url") != null) {
            return thumbnail.attr("url");
        }
        for (Node content : item.children(NS_MEDIA, "content")) {
            String type = content.attr("type");
            if ("image".equals(content.attr("medium")) || (type != null && type.startsWith("image/"))) {
                // A matching media:content with no url returns null here without checking
                // itunes:image.
                return content.attr("url");
            }
        }
        Node image = item.child(NS_ITUNES, "image");
        return image == null ? null : image.attr("href");
    }

    /** An element of the fetched document. Attributes are kept by local name. */
    protected static class Node {
        final String namespace;
        final String name;
        final Map<String, String> attributes = new HashMap<>();
        final StringBuilder text = new StringBuilder();
        final List<Node> children = new ArrayList<>();

        Node(String namespace, String name) {
            // A missing namespace is stored as an empty string, so is never calls equals on null.
            this.namespace = namespace == null ? "" : namespace;
            this.name = name;
        }

        boolean is(String ns, String localName) {
            // A null ns matches any namespace; otherwise the URI must match exactly, so an element
            // with no namespace never matches NS_ATOM.
            return name.equals(localName) && (ns == null || namespace.equals(ns));
        }

        /** The first child of that name; ns null matches any namespace, "" none. */
        Node child(String ns, String localName) {
            for (Node node : children) {
                if (node.is(ns, localName)) {
                    return node;
                }
            }
            return null;
        }

        List<Node> children(String ns, String localName) {
            List<Node> list = new ArrayList<>();
            for (Node node : children) {
                if (node.is(ns, localName)) {
                    list.add(node);
                }
            }
            return list;
        }

        /** The trimmed text of the first such child; null when missing or empty. */
        String text(String ns, String localName) {
            Node node = child(ns, localName);
            if (node == null) {
                return null;
            }
            String value = node.text.toString().trim();
            return value.isEmpty() ? null : value;
        }

        String attr(String localName) {
            // Lookup is by local name only, so rdf:about is found as about.
            return attributes.get(localName);
        }
    }
}
