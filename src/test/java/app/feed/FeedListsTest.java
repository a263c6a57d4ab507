/*
 * Robolectric tests of the feed item lists: how the chosen row layout sets span counts and row
 * view types, which items each module tab and the All, Search and Preview lists show, and how pull
 * to refresh, paging and tapping a row behave. Each test syncs from the local test server or opens
 * the activity with a DisplayType extra, then waits for the shown list to finish loading before
 * asserting on its adapter. Helpers select tabs, open display types by intent and strip the null
 * header and placeholder entries, so counts cover real items only.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.activity.MainActivity;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import app.AppTestCase;
import app.feed.fetch.parser.FetchResult;
import app.feed.fetch.parser.RdfFeedFetcher;
import app.feed.fetch.parser.RssFeedFetcher;
import app.feed.list.FeedItemListFragment;
import app.feed.list.PlaybackSpeedDialog;
import go.ksa.shopping.R;

public class FeedListsTest extends AppTestCase {
    /**
     * Base of the feed file URLs that the preview and the fetchers read from the test server.
     */
    private static final String FEEDS = "http://localhost:8765/feeds/";

    @Test
    public void chosenLayoutSetsRowsAndSpansAndIsKept() {
        // Syncing before launch means the first list already has stored items to lay out.
        syncAll();
        launch();
        // Each case is a layout name, the span count it should give and the row view type; an
        // unknown name falls back to one span and the plain classic row.
        Object[][] cases = {{"TILE", 2, R.layout.feeditem_tile_item_classic_simple},
                {"CARD_MAGAZINE_X3", 3, R.layout.feeditem_list_item_classic_mg_card_x3_light},
                {"CARD_FLAT", 1, R.layout.feeditem_list_item_classic_nice_flat_stroke},
                {"NO_SUCH_LAYOUT", 1, R.layout.feeditem_list_item_classic_nice},
                {"LIST", 1, R.layout.feeditem_list_item_classic_rich},
                {"GRID", 3, R.layout.feeditem_grid_item_classic_simple}};
        for (Object[] c : cases) {
            loadedList(2).showLayoutDialog();
            idle();
            // The layout picker is found by its fragment tag and cast to PlaybackSpeedDialog, the
            // class that offers selectLayout.
            PlaybackSpeedDialog dialog = (PlaybackSpeedDialog) activity.getSupportFragmentManager()
                    .findFragmentByTag("exoVideoPlayerSpeedFragment");
            dialog.selectLayout((String) c[0]);
            dialog.dismiss();
            idle();
            assertLayout(list(), (int) c[1], (int) c[2]);
        }
        // The last case is GRID, so a reload and then a fresh launch must both keep three spans,
        // proving the choice is stored and not only held by the adapter.
        list().refreshList();
        assertLayout(loadedList(2), 3, R.layout.feeditem_grid_item_classic_simple);
        launch();
        assertLayout(loadedList(2), 3, R.layout.feeditem_grid_item_classic_simple);
    }

    /** Rows use the layout's view, one span each; header and placeholders (the first after one full row) span all. */
    private void assertLayout(FeedItemListFragment list, int spans, int rowLayout) {
        // A null entry (header or placeholder) must take a whole row, while each item takes one
        // cell.
        GridLayoutManager manager = (GridLayoutManager) list.recyclerView.getLayoutManager();
        assertEquals(spans, manager.getSpanCount());
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            boolean full = list.adapter.getItem(i) == null;
            assertEquals(full ? spans : 1, manager.getSpanSizeLookup().getSpanSize(i));
            if (!full) {
                assertEquals(rowLayout, list.adapter.getItemViewType(i));
            }
        }
        // With GRID, spans is 3: position 0 is the header, items fill 1 to 3, and position 4 is
        // the first placeholder; with one span the item is at 1 and the placeholder at 2.
        assertNull(list.adapter.getItem(0));
        assertNotNull(list.adapter.getItem(spans));
        assertNull(list.adapter.getItem(spans + 1));
    }

    @Test
    public void eachListShowsItsOwnItems() {
        syncAll();
        // Starring one item of module 1 gives the query module on tab 3 exactly one match, which
        // is checked by id.
        FeedItem starred = app.database.getModuleItems(1L, 1, 0).get(0);
        app.database.setStarred(starred.getFeedItemId(), true);
        launch();
        // Tabs 1 to 3 are expected to be the media module (feed 3 only), the group of feeds 1 and
        // 2, and the query module.
        List<FeedItem> media = rows(tab(1));
        assertEquals(3, media.size());
        assertEquals(Set.of(3L), feedIds(media));
        assertNotNull(media.get(0).getEnclosureLink());
        List<FeedItem> group = rows(tab(2));
        // Counts of 50 here and in All match the first page; scrolling to the end loads more, as
        // the paging test shows.
        assertEquals(50, group.size());
        assertEquals(Set.of(1L, 2L), feedIds(group));
        List<FeedItem> query = rows(tab(3));
        assertEquals(1, query.size());
        assertEquals(starred.getFeedItemId(), query.get(0).getFeedItemId());

        // open relaunches the activity by intent, and for the All list the home tab frame must be
        // hidden.
        List<FeedItem> all = rows(open("All", null, null));
        assertEquals(50, all.size());
        assertEquals(Set.of(1L, 2L, 3L), feedIds(all));
        assertEquals(View.GONE, activity.findViewById(R.id.home_tab_frame).getVisibility());

        // Submitting a search replaces the shown list, so the wait checks the new list's term
        // before its rows are read.
        list().onQueryTextSubmit("Episode");
        waitUntil("search list", () -> "Episode".equals(list().searchTerm) && list().refreshTask == null);
        List<FeedItem> found = rows(loadedList(1));
        assertEquals(3, found.size());
        assertEquals(Set.of(3L), feedIds(found));
        assertEquals("Episode", activity.toolbar.getTitle().toString());
    }

    @Test
    public void previewTriesEachFormatAndStoresNothing() {
        // Each case gives a feed file, the expected first title and the expected item count;
        // preview is given no format, so it must detect Atom and RDF itself.
        String[][] cases = {{"atom.xml", "Blog entry 1", "4"}, {"rdf.xml", "Journal item 1", "3"}};
        for (String[] c : cases) {
            List<FeedItem> shown = rows(open("Preview", "PreviewLink", FEEDS + c[0]));
            assertEquals(Integer.parseInt(c[2]), shown.size());
            assertEquals(c[1], shown.get(0).getTitle());
            // Previewed items carry feed id -1; after the loop the database must return no items
            // for getAllItems(-1, 0) and still hold three feeds.
            assertEquals(Set.of(-1L), feedIds(shown));
        }
        assertTrue(app.database.getAllItems(-1, 0).isEmpty());
        assertEquals(3, app.database.getFeeds().size());
        // A link to an image rather than a feed leaves the preview list empty, so its empty view
        // shows.
        assertEquals(View.VISIBLE, open("Preview", "PreviewLink", FEEDS + "picture.png").emptyView.getVisibility());

        // Each fetcher must report Failed on the other format and on a missing file, rather than
        // return an empty success.
        assertEquals(FetchResult.Status.Failed, new RssFeedFetcher(app).fetch(feed("atom.xml")).getStatus());
        assertEquals(FetchResult.Status.Failed, new RdfFeedFetcher(app).fetch(feed("rss.xml")).getStatus());
        assertEquals(FetchResult.Status.Failed, new RssFeedFetcher(app).fetch(feed("missing.xml")).getStatus());
    }

    @Test
    public void pullToRefreshSyncsTheModuleOrEverything() {
        // No sync first, so the list starts empty and its empty view shows until the pull
        // refreshes it.
        launch();
        FeedItemListFragment news = loadedList(1);
        assertEquals(View.VISIBLE, news.emptyView.getVisibility());
        // Refreshing a module list syncs only that module's feeds, so module 2 stays empty
        // afterwards.
        news.onRefresh();
        waitUntil("module sync", () -> rows(news).size() == 50);
        assertEquals(View.GONE, news.emptyView.getVisibility());
        assertTrue(app.database.getModuleItems(2L, 50, 0).isEmpty());

        FeedItemListFragment media = tab(1);
        assertEquals(0, rows(media).size());
        // On the media tab the pull starts a full sync instead, announced by a toast, which also
        // fills this tab with its three episodes.
        media.onRefresh();
        assertEquals(app.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
        waitUntil("sync all", () -> rows(media).size() == 3);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        syncAll();
        launch();
        FeedItemListFragment news = loadedList(2);
        // 56 entries are 50 items plus six nulls (the header and placeholders); scrolling to the
        // last one loads 9 more rows, for 59.
        assertEquals(56, news.adapter.getItemCount());
        news.recyclerView.scrollToPosition(55);
        waitUntil("next page", () -> rows(news).size() == 59);
        // Distinct ids show that the next page continues the list rather than repeating items.
        assertEquals(59, rows(news).stream().map(FeedItem::getFeedItemId).distinct().count());
        // Placeholders keep their spacing: the last of the first page was at 46.
        assertNull(news.adapter.getItem(57));
        assertNotNull(news.adapter.getItem(56));
    }

    @Test
    public void tappingARowMarksItReadAndOpensItsLink() {
        syncAll();
        launch();
        FeedItemListFragment news = loadedList(2);
        idle();
        // The header row opens nothing.
        news.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Position 1 is the first real row after the header.
        FeedItem item = news.adapter.getItem(1);
        news.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(item.getLink(), opened.getDataString());
        // The read flag is written in the background, so the wait covers both the stored flag and
        // the row title dimmed to half opacity.
        waitUntil("read and dimmed", () -> stored(item).getIsRead()
                && news.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ui_row_title).getAlpha() == 0.5f);
    }

    /**
     * Relies on tab index matching the index in the database's module list, and waits until the
     * shown list belongs to that module.
     */
    private FeedItemListFragment tab(int index) {
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        tabs.getTabAt(index).select();
        long id = app.database.getModules().get(index).getModuleId();
        waitUntil("tab", () -> list() != null && list().moduleId != null && list().moduleId == id);
        return loadedList(1);
    }

    private FeedItemListFragment open(String displayType, String key, String value) {
        Intent intent = new Intent(app, MainActivity.class).putExtra("DisplayType", displayType);
        if (key != null) {
            intent.putExtra(key, value);
        }
        launch(intent);
        return loadedList(1);
    }

    /**
     * Copies the entries so the adapter's own list is left untouched.
     */
    private static List<FeedItem> rows(FeedItemListFragment list) {
        List<FeedItem> rows = new ArrayList<>(list.adapter.getItems());
        rows.removeIf(Objects::isNull);
        return rows;
    }

    /**
     * A set, so tests compare which feeds appear and not how often.
     */
    private static Set<Long> feedIds(List<FeedItem> items) {
        Set<Long> ids = new HashSet<>();
        for (FeedItem item : items) {
            ids.add(item.getFeed().getFeedId());
        }
        return ids;
    }

    /**
     * A Feed holding only its link, which is enough for the fetchers called directly in the
     * preview test.
     */
    private static Feed feed(String name) {
        Feed feed = new Feed();
        feed.setLink(FEEDS + name);
        return feed;
    }
}
