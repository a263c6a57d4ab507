package app.feed.core;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The feeds as last read, by id, with their metadata; the lists refresh it when they load.
 */
public class FeedCache {
    private final ApplicationContext appContext;

    public List<Feed> feedList;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById = new Hashtable<>();

    public FeedCache(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The items of a FeedQuery module: its metadata query run over the item table. */
    public List<FeedItem> getQueryItems(Module module, long limit, long offset) {
        if (module != null) {
            for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                if (metadataModule.Guid == null || !metadataModule.Guid.equals(module.getGuid())) {
                    continue;
                }
                for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
                    if (sql.ModuleId == metadataModule.Id && sql.Query != null) {
                        return appContext.database.getQueryItems(sql.Query, limit, offset);
                    }
                }
            }
        }
        return new ArrayList<>();
    }
}
