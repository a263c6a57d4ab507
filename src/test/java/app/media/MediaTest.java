/*
 * Tests podcast playback and downloads in the second tab's list, with rows opened through their
 * long-press bottom sheet. The static block serves episode 3 from a handler that waits on the gate
 * latch. Closing the latch keeps that download in progress while the test pauses it. tap checks
 * which download entries a row's sheet offers before clicking one. waitFor and row then poll the
 * DownloadTracker state and the row's status text until they match.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.AppTestCase;
import app.feed.list.FeedItemListFragment;
import f.h.a.d.d_2;
import go.ksa.shopping.R;
import stubs.server.LocalServer;

public class MediaTest extends AppTestCase {
    /**
     * Only children tagged with one of these ids count as download-related entries; entries()
     * ignores all other children of the sheet.
     */
    private static final List<Integer> ENTRIES = Arrays.asList(R.id.menu_media_download, R.id.menu_download,
            R.id.menu_pause, R.id.menu_resume, R.id.menu_delete, R.id.feeditem_context_menu_toggle_played);
    /** Holds the answer for episode 3 while closed, so its download stays in progress. */
    private static volatile CountDownLatch gate = new CountDownLatch(0);

    static {
        // The handler reads gate when each request arrives. A test that installs a closed latch
        // before the download starts therefore holds the answer. The file comes from the folder
        // named by stubs.feeds.dir, with stubs/server/feeds as the fallback. An interrupt sends no
        // headers, and finally still closes the exchange.
        LocalServer.start(LocalServer.DEFAULT_PORT).handle("/media/episode3.mp3", exchange -> {
            try {
                gate.await();
                byte[] data = Files.readAllBytes(Paths.get(System.getProperty("stubs.feeds.dir", "stubs/server/feeds"),
                        "media", "episode3.mp3"));
                exchange.sendResponseHeaders(200, data.length);
                exchange.getResponseBody().write(data);
            } catch (InterruptedException ignored) {
            } finally {
                exchange.close();
            }
        });
    }

    @Test
    public void downloadEntriesStartPauseResumeAndDeleteTheDownload() {
        FeedItemListFragment list = podcasts();
        // Position 4 is Episode 3, the row whose answer the gate holds.
        FeedItem item = list.adapter.getItem(4);
        DownloadTracker tracker = app.downloadManager.getExoDownloadTracker();
        // The latch is closed before the tap, so the request for episode 3 waits and the download
        // stays at 0%.
        gate = new CountDownLatch(1);
        try {
            // The first id is the entry to tap, and the rest are the entries the sheet must show.
            // A row not yet downloaded offers the media-download entry and the download entry.
            tap(list, 4, R.id.menu_media_download, R.id.menu_media_download, R.id.menu_download);
            waitFor(tracker, item, Download.STATE_DOWNLOADING);
            waitUntil("progress row", () -> "Downloading 0%".equals(row(list, 4)));

            // While a download runs, the sheet offers pause and delete.
            tap(list, 4, R.id.menu_pause, R.id.menu_pause, R.id.menu_delete);
            waitFor(tracker, item, Download.STATE_STOPPED);
            waitUntil("paused row", () -> "Download paused".equals(row(list, 4)));
        } finally {
            gate.countDown();
        }
        // A paused download offers resume and delete. Now that the gate is open, the resumed
        // download completes.
        tap(list, 4, R.id.menu_resume, R.id.menu_resume, R.id.menu_delete);
        waitFor(tracker, item, Download.STATE_COMPLETED);
        waitUntil("done row", () -> "Downloaded".equals(row(list, 4)));

        // A finished download offers delete only. Removing it clears the tracker entry and hides
        // the row's status text.
        tap(list, 4, R.id.menu_delete, R.id.menu_delete);
        waitUntil("removed", () -> tracker.getDownload(item.getMediaUrl()) == null);
        waitUntil("plain row", () -> "".equals(row(list, 4)));
    }

    @Test
    public void downloadListShowsOnlyTheDownloadedItems() {
        FeedItemListFragment list = podcasts();
        FeedItem item = list.adapter.getItem(3);
        // Position 3 is Episode 2. Its download finishes at once because the gate starts open.
        download(list, 3);

        // Relaunching with DisplayType "Download" opens a list that should hold only downloaded
        // items.
        launch(new Intent(app, com.appyet.activity.MainActivity.class).putExtra("DisplayType", "Download"));
        list = loadedList(2);
        List<String> shown = new ArrayList<>();
        // Null entries are rows without an item and are skipped, which leaves only Episode 2's
        // title.
        for (FeedItem each : list.adapter.getItems()) {
            if (each != null) {
                shown.add(each.getTitle());
            }
        }
        assertEquals(Arrays.asList(item.getTitle()), shown);
    }

    @Test
    public void tapPlaysTheMediaInThePlayerSheet() {
        FeedItemListFragment list = podcasts();
        FeedItem item = list.adapter.getItem(1);
        rowView(list, 1).performClick();
        // Idles the main looper directly, so the click's playback start is done before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(item.getFeedItemId(), app.playingItemId);
        assertTrue(activity.isBottomBarShown());
        assertEquals(item.getTitle(), activity.playerTitle.getText().toString());
        assertTrue(app.downloadManager.isPlaying());

        // The sheet's button pauses playback and then reads "Play". While paused, the row shows
        // its playing mark.
        activity.playerButton.performClick();
        assertFalse(app.downloadManager.isPlaying());
        assertEquals("Play", activity.playerButton.getText().toString());
        waitUntil("playing mark", () -> find(list, 1, R.id.ui_row_playing) != null
                && find(list, 1, R.id.ui_row_playing).getVisibility() == View.VISIBLE);
        activity.playerButton.performClick();
        assertTrue(app.downloadManager.isPlaying());

        // An UP scroll pauses playback and, once idle, hides the bottom bar. A DOWN scroll resumes
        // playback and shows the bar again.
        list.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(app.downloadManager.isPlaying());
        idle();
        assertFalse(activity.isBottomBarShown());
        list.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(app.downloadManager.isPlaying());
        assertTrue(activity.isBottomBarShown());

        // Played to its end, the episode starts again from the sheet's button.
        waitUntil("ended", () -> app.playingState == Player.STATE_ENDED);
        activity.playerButton.performClick();
        assertTrue(app.downloadManager.isPlaying());
    }

    @Test
    public void menuOffersDownloadEntriesForMediaOnlyAndNoneWhenPodcastDownloadIsOff() {
        launch();
        syncAll();
        // Row 1 of the first synced list is not a podcast, so its sheet holds none of the listed
        // entries.
        assertEquals(new ArrayList<>(), entries(menu(loadedList(2), 1)));

        FeedItemListFragment list = podcasts();
        download(list, 1);
        // The flag is turned off after Episode 1 is downloaded. The downloaded row then offers
        // only toggle-played, and the undownloaded row 3 offers toggle-played and download, in
        // that order.
        app.metadata.MetadataSetting.IsAllowPodcastDownload = false;
        assertEquals(Arrays.asList(R.id.feeditem_context_menu_toggle_played), entries(menu(list, 1)));
        assertEquals(Arrays.asList(R.id.feeditem_context_menu_toggle_played, R.id.menu_download), entries(menu(list, 3)));
    }

    private FeedItemListFragment podcasts() {
        // Launches and syncs only when the test has not already done so. It then selects the
        // second tab.
        if (activity == null) {
            launch();
            syncAll();
        }
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        tabs.getTabAt(1).select();
        // Rows: header, Episode 1, placeholder, Episode 2, Episode 3.
        FeedItemListFragment list = loadedList(5);
        // Waits until the last row, Episode 3, is laid out, so later finds can reach it.
        rowView(list, 4);
        return list;
    }

    private void download(FeedItemListFragment list, int position) {
        // Uses the same menu path as the first test, then waits until the download is COMPLETED.
        tap(list, position, R.id.menu_media_download, R.id.menu_media_download, R.id.menu_download);
        waitFor(app.downloadManager.getExoDownloadTracker(), list.adapter.getItem(position), Download.STATE_COMPLETED);
    }

    /** Long-presses the row, checks the download entries its menu shows and taps one. */
    private void tap(FeedItemListFragment list, int position, int entry, Integer... expected) {
        d_2 menu = menu(list, position);
        List<Integer> shown = entries(menu);
        // The cast makes remove(Object) drop the toggle-played tag instead of removing by index.
        // Expected then lists only download entries, in sheet order.
        shown.remove((Integer) R.id.feeditem_context_menu_toggle_played);
        assertEquals(Arrays.asList(expected), shown);
        menu.findViewWithTag(entry).performClick();
        // Clicking an entry must close the sheet's dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private d_2 menu(FeedItemListFragment list, int position) {
        // The long press must report that it was handled. Its bottom sheet is then the latest
        // dialog, and the first child of design_bottom_sheet holds the entries.
        assertTrue(rowView(list, position).performLongClick());
        return (d_2) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.design_bottom_sheet)).getChildAt(0);
    }

    private List<Integer> entries(d_2 menu) {
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Entries keep the order of the sheet's children.
            if (ENTRIES.contains(menu.getChildAt(i).getTag())) {
                shown.add((Integer) menu.getChildAt(i).getTag());
            }
        }
        return shown;
    }

    private void waitFor(DownloadTracker tracker, FeedItem item, int state) {
        // getDownload gives null until the tracker knows the URL, so the null check comes before
        // reading state.
        waitUntil("download state " + state, () -> tracker.getDownload(item.getMediaUrl()) != null
                && tracker.getDownload(item.getMediaUrl()).state == state);
    }

    /** The download state the row shows, empty when it shows none, null while the row is not laid out. */
    private String row(FeedItemListFragment list, int position) {
        TextView view = (TextView) find(list, position, R.id.ui_row_download);
        // A missing view gives null, a hidden one gives "", and a visible one gives its text, for
        // example "Downloading 0%".
        return view == null ? null : view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private View rowView(FeedItemListFragment list, int position) {
        // Waits until the recycler has a view holder at that position.
        waitUntil("row " + position, () -> find(list, position, 0) != null);
        return find(list, position, 0);
    }

    private View find(FeedItemListFragment list, int position, int id) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out. An id of 0
        // stands for the row's own itemView rather than a child.
        RecyclerView.ViewHolder holder = list.recyclerView.findViewHolderForAdapterPosition(position);
        return holder == null ? null : id == 0 ? holder.itemView : holder.itemView.findViewById(id);
    }
}
