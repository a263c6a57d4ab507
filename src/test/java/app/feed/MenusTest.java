/*
 * Robolectric tests of the list menus: search and its saved suggestions, the options menu (hide
 * read, sort, layout, mark all read, delete all with undo), the long-press item menu, the played
 * toggle, and menu visibility under the metadata flags. Most tests launch, sync every feed and
 * wait for the first list through start, then drive menu actions by id and dialogs through their
 * latest instance. Results are read back from the database, inside waits, because the changes are
 * written in the background.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.AppTestCase;
import app.feed.core.FeedConstants.DisplayType;
import app.feed.list.FeedItemListFragment;
import app.feed.list.ModuleHostFragment;
import app.feed.list.PlaybackSpeedDialog;
import go.ksa.shopping.R;

public class MenusTest extends AppTestCase {
    @Test
    public void searchSubmitOpensSearchListSavesSuggestionAndSuggestionTapFillsQuery() {
        // Submitting the query must open a search list whose rows all start with the term; four
        // blog entries match.
        start().searchView.setQuery("Blog entry", true);
        FeedItemListFragment search = loadedList(2);
        assertEquals(DisplayType.Search, search.displayType);
        assertEquals("Blog entry", search.searchTerm);
        int rows = 0;
        for (FeedItem item : search.adapter.getItems()) {
            if (item != null) {
                rows++;
                assertTrue(item.getTitle().startsWith("Blog entry"));
            }
        }
        assertEquals(4, rows);

        // The suggestion provider is queried with an empty argument and polled until the saved
        // term appears.
        Uri uri = Uri.parse("content://go.ksa.shopping.suggestion.provider/search_suggest_query");
        Cursor[] saved = new Cursor[1];
        // The one-element array lets the lambda store the cursor for the assertion that follows.
        waitUntil("suggestion", () -> (saved[0] = app.getContentResolver().query(uri, null, null, new String[]{""}, null)).moveToFirst());
        assertEquals("Blog entry", saved[0].getString(saved[0].getColumnIndex("suggest_text_1")));

        // Robolectric has no SearchableInfo, so the view gets no suggestions adapter: give it the stored rows.
        search.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1,
                saved[0], new String[]{"suggest_text_1"}, new int[]{android.R.id.text1}, 0));
        // Clicking suggestion 0 copies its text back into the query field.
        search.onSuggestionClick(0);
        assertEquals("Blog entry", search.searchView.getQuery().toString());
    }

    @Test
    public void optionsMenuHidesReadSortsSwitchesLayoutMarksAllReadAndDeletesAllWithUndo() {
        FeedItemListFragment list = start();
        FeedItem read = list.adapter.getItem(1);
        // After row 1's item is marked read, hiding read items must move another item into
        // position 1, and showing them again puts it back.
        app.database.setRead(read, true);
        menu(R.id.menu_hide_read);
        assertTrue(app.settings.isHideRead());
        assertNotEquals(read.getFeedItemId(), loadedList(2).adapter.getItem(1).getFeedItemId());
        menu(R.id.menu_show_read);
        assertFalse(app.settings.isHideRead());
        assertEquals(read.getFeedItemId(), loadedList(2).adapter.getItem(1).getFeedItemId());

        menu(R.id.menu_sortby);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(1, app.settings.getSortBy());
        list = loadedList(2);
        assertTrue(list.adapter.getItem(1).getPubDate().before(list.adapter.getItem(3).getPubDate()));

        menu(R.id.menu_layout);
        PlaybackSpeedDialog layouts = (PlaybackSpeedDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("exoVideoPlayerSpeedFragment");
        ((AlertDialog) layouts.getDialog()).getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals("GRID", app.database.getModule(1L).getLayout());
        assertEquals("GRID", list.adapter.layout);

        menu(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Mark all read covers only the shown module: every module 1 item ends read while module
        // 2's first item stays unread.
        waitUntil("all read", () -> stored(1).stream().allMatch(FeedItem::getIsRead));
        assertFalse(stored(2).get(0).getIsRead());

        // The count taken before deleting is what undo must restore exactly.
        int count = stored(1).size();
        confirmDelete(R.id.menu_delete_all);
        waitUntil("all deleted", () -> stored(1).isEmpty());
        undo();
        waitUntil("undone", () -> stored(1).size() == count);

        // On the All list, mark all read covers rows of every feed, and a search submitted from it
        // still opens a search list.
        launch(new Intent(app, MainActivity.class).putExtra("DisplayType", "All"));
        FeedItemListFragment all = loadedList(2);
        menu(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("all list read", () -> all.adapter.getItems().stream().allMatch(i -> i == null || stored(i).getIsRead()));
        all.searchView.setQuery("Blog entry", true);
        assertEquals(DisplayType.Search, loadedList(2).displayType);
    }

    @Test
    public void deleteAllKeepsStarredRowsRowsOfFeedsThatForbidDeleteAndUnreadRowsForDeleteAllRead() {
        // Forbids delete on the second metadata feed; its items, stored under feed id 2, must then
        // survive both delete commands.
        app.metadata.MetadataModuleFeeds.get(1).IsAllowDelete = false;
        start();
        FeedItem starred = item("News item 1"), read = item("News item 2"), unread = item("News item 3");
        FeedItem kept = item("Blog entry 1");
        app.database.setStarred(starred.getFeedItemId(), true);
        app.database.setRead(starred, true);
        app.database.setRead(read, true);
        app.database.setRead(kept, true);

        // Delete all read removes only read rows of deletable feeds; the starred, unread and
        // undeletable rows stay.
        confirmDelete(R.id.menu_deleteallread);
        waitUntil("read deleted", () -> stored(read).getIsDeleted());
        assertFalse(stored(starred).getIsDeleted() || stored(unread).getIsDeleted() || stored(kept).getIsDeleted());

        confirmDelete(R.id.menu_delete_all);
        waitUntil("all deleted", () -> stored(unread).getIsDeleted());
        List<FeedItem> left = stored(1);
        // Only the starred row and feed 2's rows may remain after delete all, five in total.
        assertEquals(5, left.size());
        assertTrue(left.stream().allMatch(i -> i.getIsStar() || i.getFeed().getFeedId() == 2));
    }

    @Test
    public void longPressMenuStarsReadsPlaysGoesToChannelAndDeletesWithUndo() {
        FeedItemListFragment list = start();
        FeedItem item = list.adapter.getItem(1);
        // With MarkReadOnStar set, starring through the long-press menu must also mark the item
        // read.
        app.getSharedPreferences("settings", 0).edit().putBoolean("MarkReadOnStar", true).apply();
        longPress(1, R.id.feeditem_context_menu_toggle_star);
        waitUntil("starred and read", () -> stored(item).getIsStar() && stored(item).getIsRead());
        longPress(1, R.id.feeditem_context_menu_toggle_read);
        waitUntil("unread", () -> !stored(item).getIsRead());
        longPress(1, R.id.feeditem_context_menu_delete);
        // The list is checked too: position 1 must no longer hold the deleted object.
        waitUntil("deleted", () -> stored(item).getIsDeleted() && list.adapter.getItem(1) != item);
        undo();
        waitUntil("undone", () -> !stored(item).getIsDeleted() && list().adapter.getItem(1) != null
                && item.getFeedItemId().equals(list().adapter.getItem(1).getFeedItemId()));

        // On the media tab, toggling played sets an episode's position to its duration and marks
        // it read.
        tab(1);
        FeedItem episode = loadedList(2).adapter.getItem(1);
        longPress(1, R.id.feeditem_context_menu_toggle_played);
        waitUntil("played", () -> played(episode, episode.getEnclosureDuration(), true));

        tab(2);
        loadedList(2);
        // Go to channel must swap the content for a module host whose list shows module 1.
        longPress(1, R.id.feeditem_context_menu_goto_channel);
        waitUntil("channel", () -> list() != null && list().moduleId == 1L && activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_content_frame) instanceof ModuleHostFragment);
    }

    @Test
    public void playedToggleResetsPlayedItemsCompletesKnownDurationsAndFlipsUnknownOnes() {
        start();
        tab(1);
        FeedItemListFragment list = loadedList(2);
        FeedItem end = list.adapter.getItem(1), known = list.adapter.getItem(3), unknown = list.adapter.getItem(4);
        // Three cases: a read item already at its end is reset to position 0 and unread; a known
        // duration is completed and read; an unknown duration gets position 1 and read, and a
        // second toggle returns it to 0 and unread.
        app.database.setRead(end, true);
        end.setEnclosureCurrentPosition(end.getEnclosureDuration());
        unknown.setEnclosureDuration(null);
        list.togglePlayed(1);
        list.togglePlayed(3);
        list.togglePlayed(4);
        waitUntil("toggled", () -> played(end, 0, false) && played(known, known.getEnclosureDuration(), true)
                && played(unknown, 1, true));
        list.togglePlayed(4);
        waitUntil("toggled back", () -> played(unknown, 0, false));
    }

    @Test
    public void menuEntriesFollowTheMetadataFlagsAndPreviewHidesThem() {
        // Preview must hide search, read filtering, sorting, marking, deleting and unsubscribe.
        launch(new Intent(app, MainActivity.class).putExtra("DisplayType", "Preview")
                .putExtra("PreviewLink", "http://localhost:8765/feeds/atom.xml"));
        loadedList(2);
        assertMenu(false, R.id.menu_search, R.id.menu_show_read, R.id.menu_hide_read, R.id.menu_sortby,
                R.id.menu_mark_all_read, R.id.menu_delete_all, R.id.menu_deleteallread, R.id.menu_unsubscribe);

        launch();
        loadedList(1);
        assertMenu(true, R.id.menu_hide_read, R.id.menu_sortby, R.id.menu_layout, R.id.menu_mark_all_read,
                R.id.menu_delete_all, R.id.menu_deleteallread);
        // Show read stays hidden while read items are shown, and unsubscribe is hidden on a module
        // list.
        assertMenu(false, R.id.menu_show_read, R.id.menu_unsubscribe);
        // The flags are changed on the loaded metadata; assertMenu rebuilds the menu so the new
        // values take effect.
        app.metadata.MetadataSetting.IsAllowHideRead = false;
        app.metadata.MetadataSetting.IsAllowDelete = false;
        app.metadata.MetadataSetting.IsAllowSwitchLayout = false;
        assertMenu(false, R.id.menu_hide_read, R.id.menu_show_read, R.id.menu_layout, R.id.menu_delete_all,
                R.id.menu_deleteallread);
        assertMenu(true, R.id.menu_sortby, R.id.menu_mark_all_read);
    }

    private FeedItemListFragment start() {
        launch();
        syncAll();
        return loadedList(2);
    }

    private void tab(int index) {
        ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(index).select();
        idle();
    }

    private void menu(int id) {
        // Runs the menu action as a tap would, then idles so any dialog or posted work appears.
        activity.toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private void assertMenu(boolean visible, int... ids) {
        // Invalidating first makes visibility reflect the current flags and settings.
        activity.invalidateOptionsMenu();
        idle();
        for (int id : ids) {
            assertEquals(activity.getResources().getResourceEntryName(id), visible,
                    activity.toolbar.getMenu().findItem(id).isVisible());
        }
    }

    private void confirmDelete(int menuId) {
        menu(menuId);
        // The delete dialog is confirmed through its own confirm button, not the alert's positive
        // button.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
    }

    private void undo() {
        // The snackbar appears only after the background delete, so its undo action is awaited.
        waitUntil("undo offered", () -> activity.findViewById(R.id.snackbar_action) != null);
        activity.findViewById(R.id.snackbar_action).performClick();
    }

    private void longPress(int position, int menuId) {
        list().recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
        // Context menu entries are found by a view tag equal to their menu id.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(menuId).performClick();
    }

    private FeedItem item(String title) {
        // Throws if no shown row has this exact title.
        return list().adapter.getItems().stream().filter(i -> i != null && title.equals(i.getTitle())).findFirst().get();
    }

    private List<FeedItem> stored(long moduleId) {
        return app.database.getModuleItems(moduleId, 1000, 0);
    }

    /**
     * Compares with Integer.equals on the expected value, so a null stored position never matches.
     */
    private boolean played(FeedItem item, Integer position, boolean read) {
        FeedItem row = stored(item);
        return position.equals(row.getEnclosureCurrentPosition()) && row.getIsRead() == read;
    }
}
