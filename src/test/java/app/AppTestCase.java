package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import app.feed.list.FeedItemListFragment;
import stubs.server.LocalServer;

/**
 * Runs the app as it starts, against the local stand-in server of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ApplicationContext app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startServer() {
        LocalServer.start(LocalServer.DEFAULT_PORT);
    }

    @Before
    public void setUpApp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    protected MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected MainActivity launch() {
        return launch(new Intent(app, MainActivity.class));
    }

    /** Runs what is posted on the UI thread, including work due within the next 600 ms. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
    }

    /** Lets background work and the UI thread run until the condition holds (10 s at most). */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Syncs every feed from the server, as the app does, and waits for it to end. A list that is
     * loading drops the update broadcast, so the shown list finishes loading first.
     */
    protected void syncAll() {
        waitUntil("list idle", () -> activity == null || list() == null || list().refreshTask == null);
        app.feedService.syncAll(true);
        waitUntil("sync", () -> !app.feedService.isSyncing());
    }

    /** The list shown now: the deepest resumed FeedItemListFragment. */
    protected FeedItemListFragment list() {
        return find(activity.getSupportFragmentManager());
    }

    private FeedItemListFragment find(FragmentManager manager) {
        FeedItemListFragment found = null;
        for (Fragment fragment : manager.getFragments()) {
            if (!fragment.isResumed()) {
                continue;
            }
            FeedItemListFragment child = find(fragment.getChildFragmentManager());
            if (child != null) {
                found = child;
            } else if (fragment instanceof FeedItemListFragment) {
                found = (FeedItemListFragment) fragment;
            }
        }
        return found;
    }

    /** The item as the database holds it now. */
    protected FeedItem stored(FeedItem item) {
        return app.database.refreshItems(java.util.Collections.singletonList(item)).get(0);
    }

    /** Waits until the shown list has loaded and holds at least that many entries. */
    protected FeedItemListFragment loadedList(int minEntries) {
        waitUntil("list", () -> list() != null && list().adapter != null && list().refreshTask == null
                && list().adapter.getItemCount() >= minEntries);
        return list();
    }
}
