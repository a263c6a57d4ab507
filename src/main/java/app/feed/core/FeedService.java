/*
 * Syncs feeds in the background. Each sync call adds itself to running, then a SyncTask on the
 * shared thread pool fetches every stored feed, or one module's feeds, with the Atom, RDF or RSS
 * fetcher. It fills missing item fields with saveItem and stores the items with saveItems. The
 * task sends the update broadcast once, after all feeds, and lowers the counter only after that. A
 * failing feed is skipped; an exception stops the rest of the sync but still ends it.
 */
package app.feed.core;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.feed.fetch.parser.AtomFeedFetcher;
import app.feed.fetch.parser.FetchResult;
import app.feed.fetch.parser.RdfFeedFetcher;
import app.feed.fetch.parser.RssFeedFetcher;
import app.feed.support.ManagedAsyncTask;
import app.feed.util.AppLog;

/**
 * Fetches the stored feeds and saves their new items.
 */
public class FeedService {
    /**
     * Captures the quoted src of an img tag: in <img class=x src='a.jpg'> group 1 is a.jpg. The
     * quotes are required, so an unquoted src is not matched.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final ApplicationContext appContext;
    /**
     * Syncs started and not yet finished; several can run at once.
     */
    private final AtomicInteger running = new AtomicInteger();

    public FeedService(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public void syncAll(boolean notify) {
        sync(null, notify);
    }

    public void syncModule(Long moduleId, boolean notify) {
        sync(moduleId, notify);
    }

    /** True while a sync started here has not finished. */
    public boolean isSyncing() {
        return running.get() > 0;
    }

    private void sync(Long moduleId, boolean notify) {
        // The count rises before the task is queued, so isSyncing is already true when this call
        // returns.
        running.incrementAndGet();
        new SyncTask(moduleId, notify).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Fills what the fetch left empty: the feed, the guid (from the link) and the image (first img of the description). */
    public void saveItem(Feed feed, FeedItem item) {
        if (item.getFeed() == null) {
            item.setFeed(feed);
        }
        if (TextUtils.isEmpty(item.getGuid())) {
            // The guid falls back to the link, then to the title; with neither, it stays null or
            // empty.
            item.setGuid(!TextUtils.isEmpty(item.getLink()) ? item.getLink() : item.getTitle());
        }
        if (TextUtils.isEmpty(item.getImageLink()) && item.getDescription() != null) {
            Matcher m = IMG_SRC.matcher(item.getDescription());
            if (m.find()) {
                item.setImageLink(m.group(1));
            }
        }
    }

    /** Stores the items of stored feeds (feed id > 0); broadcasts the update when notify. */
    public void saveItems(List<FeedItem> items, boolean notify) {
        if (items != null) {
            for (FeedItem item : items) {
                // Items whose feed is missing or has a null or non-positive id are skipped
                // silently.
                if (item != null && item.getFeed() != null && item.getFeed().getFeedId() != null
                        && item.getFeed().getFeedId() > 0) {
                    appContext.database.insertItem(item);
                }
            }
        }
        // The broadcast goes out even when the list is null or nothing was stored.
        if (notify) {
            appContext.sendBroadcast(new Intent(appContext.feedUpdateAction));
        }
    }

    private FetchResult fetch(Feed feed) {
        // A feed with no type is read as RSS, as is any type other than ATOM or RDF.
        Feed.FeedTypeEnum type = feed.getFeedType() == null ? Feed.FeedTypeEnum.RSS : feed.getFeedType();
        switch (type) {
            case ATOM:
                return new AtomFeedFetcher(appContext).fetch(feed);
            case RDF:
                return new RdfFeedFetcher(appContext).fetch(feed);
            default:
                return new RssFeedFetcher(appContext).fetch(feed);
        }
    }

    private class SyncTask extends ManagedAsyncTask<Void, Void, Void> {
        private final Long moduleId;
        private final boolean notify;

        SyncTask(Long moduleId, boolean notify) {
            this.moduleId = moduleId;
            this.notify = notify;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                for (Feed feed : appContext.database.getFeeds()) {
                    // A null moduleId means every feed; otherwise feeds of other modules are
                    // skipped.
                    if (moduleId != null && !moduleId.equals(feed.getModuleId())) {
                        continue;
                    }
                    FetchResult result = fetch(feed);
                    // A Failed result has a null feed, but the status test comes first, so getFeed
                    // runs only on Success.
                    if (result.getStatus() != FetchResult.Status.Success || result.getFeed().getFeedItems() == null) {
                        continue;
                    }
                    List<FeedItem> items = new ArrayList<>();
                    for (FeedItem item : result.getFeed().getFeedItems()) {
                        // Items are pointed back at the stored Feed object instead of the copy the
                        // fetcher built.
                        item.setFeed(feed);
                        saveItem(feed, item);
                        items.add(item);
                    }
                    // notify is false here so there is no broadcast per feed; the task sends a
                    // single one at the end.
                    saveItems(items, false);
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            } finally {
                // The broadcast is queued before the sync counts as finished.
                try {
                    if (notify) {
                        appContext.sendBroadcast(new Intent(appContext.feedUpdateAction));
                    }
                } finally {
                    // Inner finally: the counter drops even if sendBroadcast throws.
                    running.decrementAndGet();
                }
            }
            return null;
        }
    }
}
