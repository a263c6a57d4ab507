/*
 * Hosts the main screen: one content frame, whose fragment is swapped between home tabs, feed
 * lists, search results and module screens, plus a bottom player sheet. Lists open items through
 * onOpenFeed. It marks the item read in memory and saves that in a background task, then plays the
 * item's enclosure or opens its link. Background tasks use appContext.database and report back on
 * the UI thread, where the unread count goes into the toolbar subtitle. Whether the sheet is shown
 * follows appContext.playingItemId.
 */
package com.appyet.activity;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.view.BottomSheetBehaviorEx;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import app.feed.core.FeedConstants.DisplayType;
import app.feed.list.FeedItemListFragment;
import app.feed.list.HomeFragment;
import app.feed.list.ModuleHostFragment;
import app.feed.list.adapter.FeedItemAdapter;
import app.feed.store.ThemeUtils;
import app.feed.support.ManagedAsyncTask;
import app.feed.util.AppLog;
import go.ksa.shopping.R;

/**
 * The launcher: toolbar, the home tab strip, the content frame and the player sheet.
 */
public class MainActivity extends AppCompatActivity implements FeedItemListFragment.OnFeedOpenListener {
    /**
     * Bundle key under which the player title survives recreation; onCreate reads it back.
     */
    private static final String STATE_PLAYER_TITLE = "PlayerTitle";

    public ApplicationContext appContext;
    public Toolbar toolbar;
    public RelativeLayout tabFrame;
    public TabLayout tabLayout;
    public View playerSheet;
    public TextView playerTitle;
    public Button playerButton;
    public BottomSheetBehaviorEx<View> playerBehavior;
    /**
     * Set by registerFragment; MarkReadTask reads it to refresh the shown row after a read is
     * saved.
     */
    public Fragment currentFragment;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.ui_main_activity);

        toolbar = findViewById(R.id.ui_toolbar);
        setSupportActionBar(toolbar);
        // Runs after setContentView, because ThemeUtils looks the toolbar up by id and does
        // nothing if it is absent.
        ThemeUtils.apply(this);

        tabFrame = findViewById(R.id.home_tab_frame);
        tabLayout = findViewById(R.id.home_tab_pager_tab);

        playerSheet = findViewById(R.id.bottom_sheet_frame);
        playerTitle = findViewById(R.id.ui_player_title);
        playerButton = findViewById(R.id.ui_player_play_pause);
        // The sheet's layout behaviour must be a BottomSheetBehaviorEx, or this cast throws.
        playerBehavior = (BottomSheetBehaviorEx<View>) BottomSheetBehavior.from(playerSheet);
        // setHideable comes first because the behaviour accepts STATE_HIDDEN only when it is
        // hideable; the sheet starts hidden until something plays.
        playerBehavior.setHideable(true);
        playerBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        playerButton.setOnClickListener(v -> togglePlayback());

        // On recreation the fragment manager restores the content fragment itself, so the start
        // screen is built only on first creation; the player bar comes back only if an item is
        // still playing.
        if (savedInstanceState == null) {
            openStart(getIntent());
        } else if (appContext.playingItemId != null) {
            showPlayer(savedInstanceState.getString(STATE_PLAYER_TITLE));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current. Only search intents are acted on, and their results
        // go on the back stack, so Back returns to the screen shown before.
        setIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            openSearch(intent.getStringExtra(SearchManager.QUERY), true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shown title so a recreated activity can show the player bar again.
        outState.putString(STATE_PLAYER_TITLE, playerTitle.getText().toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback stops only when the activity is really finishing, not when it is recreated for
        // a configuration change.
        if (isFinishing() && appContext.playingItemId != null) {
            appContext.downloadManager.stopPlayback();
        }
    }

    /**
     * The first screen: a search list for a search intent, a feed list when the intent names a
     * DisplayType (its extras are the list's arguments), else the home tabs.
     */
    public void openStart(Intent intent) {
        if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            openSearch(intent.getStringExtra(SearchManager.QUERY), false);
            return;
        }
        Fragment fragment;
        if (intent != null && intent.hasExtra("DisplayType")) {
            fragment = new FeedItemListFragment();
            Bundle args = intent.getExtras();
            // The list shows all items when its arguments name no DisplayType.
            if ("All".equals(args.getString("DisplayType"))) {
                args.remove("DisplayType");
            }
            fragment.setArguments(args);
        } else {
            fragment = new HomeFragment();
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, fragment, "ContentFrameFragment")
                .commit();
    }

    public void openSearch(String query, boolean addToBackStack) {
        // A null or empty query does nothing: no suggestion is saved and the screen stays as it
        // is.
        if (TextUtils.isEmpty(query)) {
            return;
        }
        // Records the query as a recent suggestion; the authority is the package name plus
        // ".suggestion.provider".
        new SearchRecentSuggestions(this, getPackageName() + ".suggestion.provider",
                SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES).saveRecentQuery(query, null);

        Fragment fragment = new FeedItemListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        // From onNewIntent the search is pushed on the back stack; from openStart it replaces the
        // start screen outright.
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /** Shows or hides the tab strip's frame (never the toolbar). */
    public void setAppBarVisibility(int visibility) {
        tabFrame.setVisibility(visibility);
    }

    /** Tabs belong to the home screen: a list shown outside it hides the strip. */
    public void setupTabs() {
        tabFrame.setVisibility(View.GONE);
    }

    public void registerFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    public boolean isPlayerExpanded() {
        return playerBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public void collapsePlayer(Object unused, boolean animate) {
        playerBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public boolean isBottomBarShown() {
        // True for any state but hidden, so a collapsed, expanded or moving sheet counts as shown.
        return playerBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN;
    }

    public void hideBottomBar(Object unused) {
        playerBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /** The bar comes back only while an item is playing. */
    public void showBottomBar(Object unused) {
        if (appContext.playingItemId != null) {
            playerBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    public void refreshMenu() {
        invalidateOptionsMenu();
    }

    /** The activity's title, which the toolbar shows and onPostCreate keeps. */
    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    public int getFeedItemOptions() {
        // Gives the adapter its dark flag when the dark theme is on, and no options (0) otherwise.
        return appContext.theme.isDarkTheme() ? FeedItemAdapter.OPTION_DARK : 0;
    }

    public void refreshFeedList() {
        // Only the unread count is refreshed; the list's items are left as they are.
        updateBadge();
    }

    /** The unread count, in the toolbar's subtitle. */
    public void updateBadge() {
        // Each call starts a new UpdateBadgeTask; the count query runs in the background and the
        // subtitle changes on the UI thread.
        new UpdateBadgeTask().execute();
    }

    /**
     * Shows a module in a ModuleHostFragment in the content frame.
     */
    public void openModule(String type, Long id, String guid, boolean addToBackStack, boolean animate) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The open transition is set only when animate is true; without addToBackStack, Back does
        // not return to the replaced screen.
        if (animate) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        transaction.replace(R.id.main_content_frame, ModuleHostFragment.newInstance(type, id, guid), "ContentFrameFragment");
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Reopens the module's screen where it shows (the home tab or the module host).
     */
    public void refreshModule(boolean reload, boolean animate, long moduleId) {
        // The fragment is looked up by container id; only HomeFragment and ModuleHostFragment
        // handle the reload, and other content is left alone.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        if (fragment instanceof HomeFragment) {
            ((HomeFragment) fragment).reloadModule(moduleId);
        } else if (fragment instanceof ModuleHostFragment) {
            ((ModuleHostFragment) fragment).reloadModule(moduleId);
        }
    }

    @Override
    public void onOpenFeed(List<FeedItem> items, Module module, DisplayType displayType, String searchTerm, int pageIndex,
                           boolean endReached, int idx, Long moduleId) {
        // Bad input is ignored: a null list, an index outside the list, or a null item. For
        // example, idx 3 in a list of 3 items returns here.
        if (items == null || idx < 0 || idx >= items.size() || items.get(idx) == null) {
            return;
        }
        FeedItem item = items.get(idx);
        try {
            // Preview items are not stored: their ids are only positions.
            if (displayType != DisplayType.Preview && !item.getIsRead()) {
                // The item is marked read in memory first, so lists see the change at once;
                // MarkReadTask then saves it and refreshes the badge. The mark stays even if
                // opening the link fails below.
                item.setIsRead(true);
                new MarkReadTask(item).execute();
            }

            // An enclosure wins over a link, so an item with both is played in the bar rather than
            // opened. An item with neither is only marked read.
            if (item.getEnclosureLink() != null) {
                appContext.downloadManager.play(item);
                showPlayer(item.getTitle());
            } else if (item.getLink() != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
            }
        } catch (ActivityNotFoundException ex) {
            // No app can handle the link's VIEW intent; the error is logged and nothing is shown
            // to the user.
            AppLog.logError(ex);
        }
    }

    public void showPlayer(String title) {
        // The button shows Pause and the sheet collapses to its bar, which also brings the sheet
        // back from hidden.
        playerTitle.setText(title);
        playerButton.setText(R.string.ui_pause);
        playerBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void togglePlayback() {
        // The playing state comes from the download manager, and the label then names the next
        // action: Play after pausing, Pause after resuming.
        if (appContext.downloadManager.isPlaying()) {
            appContext.downloadManager.pausePlayback();
            playerButton.setText(R.string.ui_play);
        } else {
            appContext.downloadManager.resumePlayback();
            playerButton.setText(R.string.ui_pause);
        }
    }

    /**
     * Sign-in (3) and sign-up (7) come back here: the forum modules reload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3 || requestCode == 7) {
            // A null module list skips the reload.
            List<Module> modules = appContext.database.getModules();
            if (modules != null) {
                for (Module module : modules) {
                    if ("Forum".equals(module.getType())) {
                        refreshModule(true, false, module.getModuleId());
                    }
                }
            }
        }
    }

    /**
     * Saves one item's read flag off the UI thread, then refreshes its row and the unread count.
     */
    public class MarkReadTask extends ManagedAsyncTask<Void, Void, Void> {
        public final FeedItem item;

        public MarkReadTask(FeedItem item) {
            this.item = item;
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                appContext.database.setRead(item, true);
            } catch (Exception ex) {
                // A failed write is only logged; onPostExecute still refreshes the row and the
                // badge.
                AppLog.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // The row is refreshed only when the registered fragment is a feed list whose adapter
            // exists.
            if (currentFragment instanceof FeedItemListFragment && ((FeedItemListFragment) currentFragment).adapter != null) {
                ((FeedItemListFragment) currentFragment).adapter.refreshItem(item);
            }
            updateBadge();
        }
    }

    /**
     * Counts unread items off the UI thread and shows the count as the toolbar subtitle; a failed
     * query leaves the subtitle unchanged.
     */
    public class UpdateBadgeTask extends ManagedAsyncTask<Void, Void, Integer> {
        @Override
        public Integer doInBackground(Void... params) {
            try {
                return appContext.database.getUnreadCount();
            } catch (Exception ex) {
                AppLog.logError(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(Integer count) {
            if (isFinishing() || count == null) {
                return;
            }
            // A positive count fills the ui_unread_count string, so 5 unread gives that string
            // with 5; zero clears the subtitle.
            toolbar.setSubtitle(count > 0 ? getString(R.string.ui_unread_count, count) : null);
        }
    }
}
