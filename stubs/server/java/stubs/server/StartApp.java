// The README's start command: starts the local server, launches MainActivity under Robolectric, pulls the
// first list to refresh and prints what the screen shows. Run with -Dtest=StartApp (surefire does not pick
// it up by itself).
package stubs.server;

import androidx.appcompat.widget.Toolbar;

import com.appyet.data.FeedItem;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import app.AppTestCase;
import app.feed.list.FeedItemListFragment;
import go.ksa.shopping.R;

public class StartApp extends AppTestCase {
    @Test
    public void start() {
        launch();
        FeedItemListFragment list = loadedList(1);
        list.onRefresh();
        waitUntil("sync", () -> !app.feedService.isSyncing());
        list = loadedList(2);

        Toolbar toolbar = activity.findViewById(R.id.ui_toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle() + (toolbar.getSubtitle() != null ? " (" + toolbar.getSubtitle() + ")" : ""));
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.append(i == tabs.getSelectedTabPosition() ? " [" + tabs.getTabAt(i).getText() + "]" : "  " + tabs.getTabAt(i).getText());
        }
        System.out.println("Tabs:" + names);
        System.out.println("Rows of the first list (" + list.module.getLayout() + "):");
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            FeedItem item = list.adapter.getItem(i);
            System.out.println(i == 0 ? "  (header)" : item == null ? "  (ad placeholder)"
                    : "  " + item.getTitle() + " | " + item.getFeed().getTitle() + (item.getIsRead() ? " | read" : ""));
        }
    }
}
