/*
 * Keeps modules, feeds and feed items in three SQLite tables and turns their rows into Module,
 * Feed and FeedItem objects. importMetadata fills modules and feeds once, on first start. Feed
 * items enter through insertItem, which relies on the unique (FeedId, Guid) index to skip
 * duplicates. Item queries go through readItems, which adds the deleted and hide-read filters and
 * the sort order from the settings and attaches each item's Feed; list screens page through
 * results with limit and offset. Flag changes are written at once, and a list of changes shares
 * one transaction.
 */
package app.feed.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.feed.model.FeedGroupData;
import app.feed.util.AppLog;

/**
 * The app's SQLite store: modules, feeds and feed items.
 */
public class AppDatabase extends SQLiteOpenHelper {
    private static final String NAME = "feeds.db";
    private static final int VERSION = 1;
    /**
     * Split on ", " to get the query's column array; it must match the FeedItem table and the
     * column names readItem reads.
     */
    private static final String ITEM_COLUMNS = "FeedItemId, FeedId, Guid, Title, Link, Description, Author, PubDate, ImageLink, "
            + "EnclosureLink, EnclosureType, EnclosureLength, EnclosureDuration, EnclosureCurrentPosition, IsRead, IsStar, IsDeleted";

    /**
     * Used to reach the settings that readItems applies.
     */
    private final Context context;

    public AppDatabase(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY AUTOINCREMENT, Guid TEXT, Name TEXT, Type TEXT, "
                + "Layout TEXT, JsonData TEXT)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, Title TEXT, "
                + "Link TEXT, ImageLink TEXT, FeedType TEXT)");
        // The IsRead, IsStar and IsDeleted flags are stored as 0 or 1 and start at 0.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER NOT NULL, Guid TEXT, "
                + "Title TEXT, Link TEXT, Description TEXT, Author TEXT, PubDate INTEGER, ImageLink TEXT, EnclosureLink TEXT, "
                + "EnclosureType TEXT, EnclosureLength INTEGER, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, "
                + "IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0)");
        // A repeated Guid within one feed is a conflict, which insertItem ignores. Rows with a
        // null Guid never conflict, because SQLite treats NULLs as distinct in a unique index.
        db.execSQL("CREATE UNIQUE INDEX FeedItem_FeedId_Guid ON FeedItem (FeedId, Guid)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** First start only: the modules and feeds of the metadata, numbered 1..n in their order. */
    public void importMetadata(Metadata metadata) {
        SQLiteDatabase db = getWritableDatabase();
        // Any existing module means the import already ran, so later starts do nothing; a null
        // metadata is skipped too.
        if (DatabaseUtils.queryNumEntries(db, "Module") > 0 || metadata == null) {
            return;
        }
        db.beginTransaction();
        try {
            // Maps each metadata module id to its new row id so feeds point at database ids. A
            // feed whose ModuleId matches no metadata module is stored with a null ModuleId.
            Map<Long, Long> moduleIds = new HashMap<>();
            for (MetadataModule m : metadata.MetadataModules) {
                ContentValues values = new ContentValues();
                values.put("Guid", m.Guid);
                values.put("Name", m.Name);
                values.put("Type", m.Type);
                values.put("Layout", m.Layout);
                values.put("JsonData", m.JsonData);
                // insertOrThrow aborts the whole import on any failed insert, because the
                // transaction then ends without being marked successful.
                moduleIds.put(m.Id, db.insertOrThrow("Module", null, values));
            }
            for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
                ContentValues values = new ContentValues();
                values.put("ModuleId", moduleIds.get(f.ModuleId));
                values.put("Guid", f.Guid);
                values.put("Title", f.Title);
                values.put("Link", f.Link);
                values.put("FeedType", f.FeedType);
                db.insertOrThrow("Feed", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Modules and feeds

    public List<Module> getModules() {
        return readModules(null, null);
    }

    public Module getModule(Long id) {
        if (id == null) {
            return null;
        }
        List<Module> modules = readModules("ModuleId = ?", new String[]{String.valueOf(id)});
        return modules.isEmpty() ? null : modules.get(0);
    }

    public void setModuleLayout(Long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        // A null moduleId becomes the text "null", which matches no row.
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("Feed", null, null, null, null, null, "FeedId")) {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(getLong(c, "FeedId"));
                feed.setModuleId(getLong(c, "ModuleId"));
                feed.setGuid(getString(c, "Guid"));
                feed.setTitle(getString(c, "Title"));
                feed.setLink(getString(c, "Link"));
                feed.setImageLink(getString(c, "ImageLink"));
                String type = getString(c, "FeedType");
                // A null FeedType reads as RSS; any other value must name a FeedTypeEnum constant,
                // or valueOf throws.
                feed.setFeedType(type == null ? Feed.FeedTypeEnum.RSS : Feed.FeedTypeEnum.valueOf(type));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    // Item lists: deleted rows left out, read rows too when the settings hide them

    public List<FeedItem> getModuleItems(Long moduleId, long limit, long offset) {
        List<Long> feedIds = getModuleFeedIds(moduleId);
        // For a FeedGroup module the feeds come from its JsonData. An unknown module, or one with
        // no feeds, gives the condition "0" and so an empty list.
        return readItems(feedIdsCondition(feedIds), toArgs(feedIds), true, limit, offset);
    }

    public List<FeedItem> getGroupItems(FeedGroupData data, long limit, long offset) {
        List<Long> feedIds = data == null ? null : data.feedIds;
        return readItems(feedIdsCondition(feedIds), toArgs(feedIds), true, limit, offset);
    }

    public List<FeedItem> getAllItems(long limit, long offset) {
        return readItems(null, null, true, limit, offset);
    }

    public List<FeedItem> getSearchItems(String term, long limit, long offset) {
        String like = "%" + (term == null ? "" : term) + "%";
        // The term is wrapped in % for a substring match in title or description. A null term
        // becomes "%%", which matches every row with a non-null title or description.
        return readItems("(Title LIKE ? OR Description LIKE ?)", new String[]{like, like}, true, limit, offset);
    }

    /** where: a WHERE clause from the metadata, used as given. */
    public List<FeedItem> getQueryItems(String where, long limit, long offset) {
        // The clause is bracketed so the appended filters apply to the whole clause, not just its
        // last OR part.
        return readItems("(" + where + ")", null, true, limit, offset);
    }

    public List<FeedItem> getDownloadItems(String where, List<Long> ids, long limit, long offset) {
        // No ids gives an empty list without a query.
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        return readItems("(" + where + ") AND FeedItemId IN (" + placeholders(ids.size()) + ")", toArgs(ids), true, limit, offset);
    }

    /** Rereads the given stored items (nulls and unsaved preview items skipped), whatever their flags. */
    public List<FeedItem> refreshItems(List<FeedItem> items) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : items) {
            // Items whose feed id is 0 or less have no stored row and are left out.
            if (item != null && item.getFeedItemId() != null && item.getFeed() != null && item.getFeed().getFeedId() > 0) {
                ids.add(item.getFeedItemId());
            }
        }
        List<FeedItem> result = new ArrayList<>();
        // Chunks stay below SQLite's limit of bound parameters.
        for (int i = 0; i < ids.size(); i += 500) {
            List<Long> chunk = ids.subList(i, Math.min(ids.size(), i + 500));
            // List filters are off, so deleted and read items come back too, and limit -1 means no
            // LIMIT. Rows are sorted within each chunk, not across chunks.
            result.addAll(readItems("FeedItemId IN (" + placeholders(chunk.size()) + ")", toArgs(chunk), false, -1, 0));
        }
        return result;
    }

    public int getUnreadCount() {
        // Counts across every feed and ignores the hide-read setting.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "FeedItem", "IsRead = 0 AND IsDeleted = 0");
    }

    // Mark all read

    public void markQueryItemsRead(String where) {
        // Applies to every matching row, deleted ones included, because no list filters are added
        // here.
        getWritableDatabase().update("FeedItem", readValues(true), "(" + where + ")", null);
    }

    public void markItemsRead(List<FeedItem> items) {
        updateEach(items, readValues(true));
    }

    /** Sets the deleted flag of the items; returns how many rows changed. */
    public int deleteItemsAndCount(List<FeedItem> items, boolean deleted) {
        ContentValues values = new ContentValues();
        values.put("IsDeleted", deleted ? 1 : 0);
        // count is the number of rows changed in the database; the in-memory items are updated
        // afterwards whether or not their row existed.
        int count = updateEach(items, values);
        for (FeedItem item : items) {
            if (item != null) {
                item.setIsDeleted(deleted);
            }
        }
        return count;
    }

    public void setDeleted(FeedItem item, boolean deleted) {
        ContentValues values = new ContentValues();
        values.put("IsDeleted", deleted ? 1 : 0);
        updateItem(item.getFeedItemId(), values);
        item.setIsDeleted(deleted);
    }

    public void setStarred(Long id, boolean starred) {
        ContentValues values = new ContentValues();
        values.put("IsStar", starred ? 1 : 0);
        updateItem(id, values);
    }

    public void setRead(FeedItem item, boolean read) {
        updateItem(item.getFeedItemId(), readValues(read));
        item.setIsRead(read);
    }

    public void setPlaybackPosition(Long id, Integer seconds) {
        ContentValues values = new ContentValues();
        values.put("EnclosureCurrentPosition", seconds);
        updateItem(id, values);
    }

    public void setModuleRead(Long moduleId, boolean read) {
        List<Long> feedIds = getModuleFeedIds(moduleId);
        // Feeds are resolved the same way as in getModuleItems; deleted items are marked as well.
        getWritableDatabase().update("FeedItem", readValues(read), feedIdsCondition(feedIds), toArgs(feedIds));
    }

    /** Writes are stored as they happen; nothing is pending. */
    public void commit() {
    }

    /** Stores a new item of its feed; false when the feed already holds its Guid. */
    public boolean insertItem(FeedItem item) {
        if (item == null || item.getFeed() == null || item.getFeed().getFeedId() == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("FeedId", item.getFeed().getFeedId());
        values.put("Guid", item.getGuid());
        values.put("Title", item.getTitle());
        values.put("Link", item.getLink());
        values.put("Description", item.getDescription());
        values.put("Author", item.getAuthor());
        values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
        values.put("ImageLink", item.getImageLink());
        values.put("EnclosureLink", item.getEnclosureLink());
        values.put("EnclosureType", item.getEnclosureType());
        values.put("EnclosureLength", item.getEnclosureLength());
        values.put("EnclosureDuration", item.getEnclosureDuration());
        values.put("EnclosureCurrentPosition", item.getEnclosureCurrentPosition());
        values.put("IsRead", item.getIsRead() ? 1 : 0);
        values.put("IsStar", item.getIsStar() ? 1 : 0);
        values.put("IsDeleted", item.getIsDeleted() ? 1 : 0);
        // CONFLICT_IGNORE returns -1 when the unique (FeedId, Guid) index rejects the row, so a
        // duplicate returns false and the item gets no id.
        long id = getWritableDatabase().insertWithOnConflict("FeedItem", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1) {
            return false;
        }
        item.setFeedItemId(id);
        return true;
    }

    // Helpers

    /** The feeds of a module; for a FeedGroup module the feeds its JsonData names. */
    private List<Long> getModuleFeedIds(Long moduleId) {
        List<Long> ids = new ArrayList<>();
        Module module = getModule(moduleId);
        if (module == null) {
            return ids;
        }
        if ("FeedGroup".equals(module.getType())) {
            try {
                // A parse failure is logged and gives an empty feed list instead of failing the
                // caller's query.
                FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                if (data != null && data.feedIds != null) {
                    ids.addAll(data.feedIds);
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
            return ids;
        }
        try (Cursor c = getReadableDatabase().query("Feed", new String[]{"FeedId"}, "ModuleId = ?",
                new String[]{String.valueOf(moduleId)}, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    /** FeedId in the given feeds (bound by toArgs); no feeds matches no rows. */
    private static String feedIdsCondition(List<Long> feedIds) {
        // "0" is a WHERE that never matches, so it needs no arguments, and toArgs gives none for a
        // null list.
        return feedIds == null || feedIds.isEmpty() ? "0" : "FeedId IN (" + placeholders(feedIds.size()) + ")";
    }

    private List<FeedItem> readItems(String condition, String[] args, boolean listFilters, long limit, long offset) {
        // "1" is always true, so the filters can always be appended with AND.
        StringBuilder where = new StringBuilder(condition == null ? "1" : condition);
        if (listFilters) {
            where.append(" AND IsDeleted = 0");
            if (settings().isHideRead()) {
                where.append(" AND IsRead = 0");
            }
        }
        // SortBy 1 is oldest first and any other value newest first. FeedItemId breaks ties
        // between equal or null dates, which keeps page boundaries stable.
        String order = settings().getSortBy() == 1 ? "PubDate ASC, FeedItemId ASC" : "PubDate DESC, FeedItemId DESC";
        // SQLite's "offset,limit" form, e.g. offset 40 and limit 20 give "40,20", rows 41 to 60; a
        // negative limit leaves out LIMIT.
        String limitClause = limit < 0 ? null : offset + "," + limit;
        Map<Long, Feed> feeds = new HashMap<>();
        // Every feed is loaded on each call, so items of the same feed share one Feed object.
        for (Feed feed : getFeeds()) {
            feeds.put(feed.getFeedId(), feed);
        }
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("FeedItem", ITEM_COLUMNS.split(", "), where.toString(), args,
                null, null, order, limitClause)) {
            while (c.moveToNext()) {
                items.add(readItem(c, feeds));
            }
        }
        return items;
    }

    private static FeedItem readItem(Cursor c, Map<Long, Feed> feeds) {
        FeedItem item = new FeedItem();
        item.setFeedItemId(getLong(c, "FeedItemId"));
        Long feedId = getLong(c, "FeedId");
        Feed feed = feeds.get(feedId);
        // An item whose feed row is missing gets a bare Feed that carries only the id.
        if (feed == null) {
            feed = new Feed();
            feed.setFeedId(feedId);
        }
        item.setFeed(feed);
        item.setGuid(getString(c, "Guid"));
        item.setTitle(getString(c, "Title"));
        item.setLink(getString(c, "Link"));
        item.setDescription(getString(c, "Description"));
        item.setAuthor(getString(c, "Author"));
        Long pubDate = getLong(c, "PubDate");
        item.setPubDate(pubDate == null ? null : new Date(pubDate));
        item.setImageLink(getString(c, "ImageLink"));
        item.setEnclosureLink(getString(c, "EnclosureLink"));
        item.setEnclosureType(getString(c, "EnclosureType"));
        item.setEnclosureLength(getLong(c, "EnclosureLength"));
        Long duration = getLong(c, "EnclosureDuration");
        item.setEnclosureDuration(duration == null ? null : duration.intValue());
        Long position = getLong(c, "EnclosureCurrentPosition");
        item.setEnclosureCurrentPosition(position == null ? null : position.intValue());
        // These columns are NOT NULL, so they are read directly as 0 or 1.
        item.setIsRead(c.getInt(c.getColumnIndexOrThrow("IsRead")) != 0);
        item.setIsStar(c.getInt(c.getColumnIndexOrThrow("IsStar")) != 0);
        item.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("IsDeleted")) != 0);
        return item;
    }

    private List<Module> readModules(String selection, String[] args) {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("Module", null, selection, args, null, null, "ModuleId")) {
            while (c.moveToNext()) {
                Module module = new Module();
                module.setModuleId(getLong(c, "ModuleId"));
                module.setGuid(getString(c, "Guid"));
                module.setName(getString(c, "Name"));
                module.setType(getString(c, "Type"));
                module.setLayout(getString(c, "Layout"));
                module.setJsonData(getString(c, "JsonData"));
                modules.add(module);
            }
        }
        return modules;
    }

    private int updateItem(Long id, ContentValues values) {
        if (id == null) {
            // A null id changes nothing and counts 0.
            return 0;
        }
        return getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(id)});
    }

    private int updateEach(List<FeedItem> items, ContentValues values) {
        if (items == null) {
            return 0;
        }
        // Every update in the list shares one transaction: either all commit or none do.
        // updateItem's getWritableDatabase returns this same open database, so its updates join
        // the transaction; null items are skipped.
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item != null) {
                    count += updateItem(item.getFeedItemId(), values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    private static ContentValues readValues(boolean read) {
        ContentValues values = new ContentValues();
        values.put("IsRead", read ? 1 : 0);
        return values;
    }

    private static String placeholders(int count) {
        // e.g. 3 gives "?,?,?" and 0 gives an empty string.
        return String.join(",", Collections.nCopies(count, "?"));
    }

    private static String[] toArgs(List<Long> ids) {
        if (ids == null) {
            return new String[0];
        }
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(ids.get(i));
        }
        return args;
    }

    private Settings settings() {
        // The app's settings when running inside the app, else a reader of the same preferences.
        if (context.getApplicationContext() instanceof ApplicationContext) {
            Settings settings = ((ApplicationContext) context.getApplicationContext()).settings;
            if (settings != null) {
                return settings;
            }
        }
        // Outside the app's own context, a new Settings is created on every call.
        return new Settings(context);
    }

    private static Long getLong(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        return c.isNull(index) ? null : c.getLong(index);
    }

    private static String getString(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // getString returns null for a NULL column, so no null check is needed here.
        return c.getString(index);
    }
}
