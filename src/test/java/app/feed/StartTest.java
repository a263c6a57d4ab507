/*
 * Launches the app and checks that the home screen opens on the first module, "News": one tab per
 * module, with that tab selected and the toolbar titled after it. Its list shows only the empty
 * view until the feeds sync, then real items. Pausing and resuming the activity must reach the
 * list's adapter.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import app.AppTestCase;
import app.feed.list.FeedItemListFragment;
import go.ksa.shopping.R;

public class StartTest extends AppTestCase {
    @Test
    public void opensOnTheFirstModuleWithItsTabsAndItsList() {
        launch();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        assertEquals(app.database.getModules().size(), tabs.getTabCount());
        assertEquals("News", tabs.getTabAt(0).getText().toString());
        assertEquals(0, tabs.getSelectedTabPosition());

        // Before any sync the list shows its empty view and no items.
        FeedItemListFragment list = loadedList(1);
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        assertEquals("News", activity.toolbar.getTitle().toString());

        syncAll();
        list = loadedList(2);
        // Positions 0 and 2 are rows without an item (null), and position 1 carries a titled item.
        // The count above 50 checks that the sync filled the list.
        assertNull(list.adapter.getItem(0));
        assertEquals(View.GONE, list.emptyView.getVisibility());
        assertNotNull(list.adapter.getItem(1).getTitle());
        assertNull(list.adapter.getItem(2));
        assertTrue(list.adapter.getItemCount() > 50);

        // Pausing and resuming through the activity controller must set and clear the adapter's
        // paused flag.
        controller.pause();
        assertTrue(list.adapter.paused);
        controller.resume();
        assertFalse(list.adapter.paused);
    }
}
