/*
 * Shows feed items in a RecyclerView run by a GridLayoutManager, and picks the query from a
 * DisplayType read from the fragment arguments. RefreshModulesTask rebuilds the module and feed
 * lookup maps and loads the first page, or fetches a preview feed. It inserts null placeholder
 * slots and a null header at index 0, then passes the list to setupLayout, which builds the
 * adapter and layout manager from the module's layout string. Reaching the end of the list runs
 * LoadMoreTask for 50-item pages. Item actions run as ManagedAsyncTask subclasses between
 * startLoadingIndicator and finishLoading.
 */
package app.feed.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import app.feed.core.FeedCache;
import app.feed.core.FeedConstants.DisplayType;
import app.feed.core.FeedConstants.ScreenType;
import app.feed.fetch.parser.AtomFeedFetcher;
import app.feed.fetch.parser.FetchResult;
import app.feed.fetch.parser.RdfFeedFetcher;
import app.feed.fetch.parser.RssFeedFetcher;
import app.feed.list.adapter.FeedItemAdapter;
import app.feed.model.FeedGroupData;
import app.feed.receiver.FeedUpdateReceiver;
import app.feed.receiver.OnRefreshListener;
import app.feed.store.AppDatabase;
import app.feed.store.ThemeUtils;
import app.feed.support.DimenUtils;
import app.feed.support.ManagedAsyncTask;
import app.feed.support.MenuUtils;
import app.feed.support.TitleUtils;
import app.feed.ui.MenuRefreshCallback;
import app.feed.ui.ThemedBottomSheetDialog;
import app.feed.util.AppLog;
import app.feed.util.ColorUtils;
import f.h.a.d.d_2;
import go.ksa.shopping.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment implements every listener itself, so the search view, swipe layout, scroll
 * callbacks, update receiver and layout dialog all call back into this one instance. Almost all
 * state sits in public fields that the inner task classes read and write directly from their
 * callbacks.
 */
public class FeedItemListFragment extends Fragment implements OnRefreshListener, SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks,
        MenuRefreshCallback, PlaybackSpeedDialog.Listener {

    public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");

    /**
     * Cast from the activity's application context in onCreate. Database, settings, theme, feed
     * cache, feed service and download manager are all reached through it.
     */
    public ApplicationContext appContext;
    public MainActivity mainActivity;
    /**
     * Assigned in onAttach from the host activity. openFeedItem forwards each tapped position to
     * it.
     */
    public OnFeedOpenListener itemOpenListener;
    /**
     * RefreshModulesTask looks this up from moduleId, or sets it to a new empty Module after a
     * successful preview fetch. It is null for the All list and when the id matches no module. Its
     * layout string chooses the branch taken in setupLayout and insertPlaceholders.
     */
    public Module module;

    /**
     * Filled only for the Search display type, from the SearchTerm argument. updateTitle shows it
     * first when it is not empty, and every Search query is run with it.
     */
    public String searchTerm;

    /**
     * Controls which query RefreshModulesTask, LoadMoreTask and DeleteItemsTask run. It is All
     * when no DisplayType argument exists, and an unmatched name leaves it unchanged.
     */
    public DisplayType displayType;

    public SearchView searchView;
    public TextView appBarSearchView;
    public AppBarLayout appBarLayout;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;

    /**
     * Its item list holds null entries: a header at index 0 plus the placeholder slots from
     * insertPlaceholders. The field survives view recreation, so onActivityCreated reuses it
     * instead of reloading. showSortDialog nulls it so that the next refresh builds a fresh
     * adapter.
     */
    public FeedItemAdapter adapter;

    public ObservableRecyclerView recyclerView;

    /**
     * Rebuilt by RefreshModulesTask and then stored in appContext.feedCache.feedsById. The cache
     * and this fragment therefore share the same table object, and the preview feed is added under
     * id -1 through the cache.
     */
    public Hashtable<Long, Feed> feedsById;
    /**
     * Filled from database.getModules() in RefreshModulesTask. It is handed to every new
     * FeedItemAdapter with feedsById.
     */
    public Hashtable<Long, Module> modulesById;

    public MultiSwipeRefreshLayout swipeRefresh;

    public TextView emptyView;

    /**
     * Each slot holds the instance that is running. refreshList and reloadItems start a new task
     * only when their slot is null or FINISHED, so a call made while one runs is dropped, not
     * queued.
     */
    public RefreshModulesTask refreshTask;
    public ReloadItemsTask reloadTask;
    public LoadMoreTask loadMoreTask = null;

    /**
     * Read from the HideTabStrip argument and true when the argument is absent. When true,
     * onActivityCreated hides the activity's app bar.
     */
    public boolean hideTabStrip = true;

    /**
     * Row limit of the first page. It is 50, or the adapter's current count when that exceeds 50,
     * so a refresh keeps at least as many rows as were shown. LoadMoreTask also uses it as the
     * base offset, for example pageSize 120 gives offsets 120, 170 and so on.
     */
    public long pageSize;
    /**
     * Counts the extra pages LoadMoreTask has requested since the last refresh. RefreshModulesTask
     * resets it to 0, and openFeedItem passes it on.
     */
    public int pageIndex = 0;
    /**
     * Set when a load-more returns nothing or fewer than 50 entries. After that, LoadMoreTask
     * skips its query until a refresh sets it back to false.
     */
    public boolean endReached = true;

    /**
     * Stays -1 until onActivityCreated records the configuration's orientation.
     * onConfigurationChanged and onResume compare against it to detect rotation, and
     * getActionBarHeight reads it.
     */
    public int orientation = -1;

    /**
     * Set in onPause so that the next onResume runs reloadItems and picks up changes made while
     * the fragment was away.
     */
    public boolean paused = false;

    /**
     * Only onRefresh uses this handler, to turn off the swipe spinner one second after a pull.
     */
    public final Handler uiHandler = new Handler();

    /**
     * Preview fields come from the PreviewLink, PreviewTitle and PreviewImages arguments. The
     * first image, when present, becomes the preview feed's image link.
     */
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;

    /**
     * columnSpacing is 0 px, so the column-width thresholds in setupLayout and insertPlaceholders
     * reduce to 660 dp and 980 dp.
     */
    public int columnSpacing;
    public int gridInset;

    /**
     * Computed in onCreate from 150 dp on tablets or 130 dp elsewhere.
     */
    public int gridItemWidth;

    /**
     * A new receiver is created on every resume; unregisterUpdateReceiver removes whichever
     * instance this field holds.
     */
    public FeedUpdateReceiver receiver;
    /**
     * Saved layout-manager state. setupLayout restores it once into the next GridLayoutManager it
     * creates and then clears it, so stale state is never applied twice.
     */
    public Parcelable listState;

    /**
     * Comes from the ModuleId argument. Bundle.getLong returns 0 when that key is missing but
     * DisplayType is present, so the field is then 0, not null. It stays null only without
     * arguments.
     */
    public Long moduleId = null;
    /**
     * Id of the first fully visible row, captured in onConfigurationChanged. scrollToAnchor
     * consumes it and always resets it to null.
     */
    public Long scrollAnchorId;
    /**
     * startLoadingIndicator increments this counter. finishLoading sets it back to 0 instead of
     * decrementing, so one finished task cancels the pending spinner for all of them.
     */
    public int loadingCount = 0;
    /**
     * Holds the row count before placeholders after a refresh, and the adapter's full count, nulls
     * included, after each load-more.
     */
    public int loadedCount = 0;

    /**
     * Set in onCreateOptionsMenu. onPause and onQueryTextSubmit collapse it, and the app-bar
     * search box expands it.
     */
    public MenuItem searchMenuItem = null;

    /**
     * Both flags are written in onSaveInstanceState and read back in onActivityCreated under the
     * STATE_PAUSE_ON_SCROLL and STATE_PAUSE_ON_FLING keys.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These casts require the host to be MainActivity and the application to be
        // ApplicationContext; otherwise onCreate throws ClassCastException.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();

        pageIndex = 0;
        endReached = false;
        scrollAnchorId = null;

        // Without this call the fragment would not receive onCreateOptionsMenu,
        // onPrepareOptionsMenu or onOptionsItemSelected.
        setHasOptionsMenu(true);

        // Settings are reloaded before any setting is read, so the sort order, hide-read flag and
        // default layout come from current storage.
        appContext.settings.reload();
        // Converted from dp to pixels with the display metrics. At density 2.0 this gives 300 px
        // on a tablet and 260 px elsewhere.
        this.gridItemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appContext.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130, appContext.getResources().getDisplayMetrics());

        columnSpacing = DimenUtils.dpToPx(appContext, 0);
        // A 2 dp inset converted to pixels; it is stored here for use by the layout code.
        gridInset = DimenUtils.dpToPx(appContext, 2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The row layout is inflated without a parent, and the fragment attaches it.
        View rootView = inflater.inflate(R.layout.feeditem, null);
        return rootView;
    }

    /**
     * All setup sits in one try block, so an exception at any step is logged and the steps after
     * it are skipped for this creation.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View rootView = getView();

            // The app bar and tab views belong to the activity layout, not to this fragment's
            // view, which is why they are looked up through getActivity().
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);

            emptyView = rootView.findViewById(R.id.empty);
            // The empty-list text takes the footer colour of the dark or light theme.
            if (appContext.theme.isDarkTheme())
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            else
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));

            recyclerView = rootView.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // The recycled view pool is taken from the application context, so view holders can be
            // shared with other lists that use the same pool.
            recyclerView.setRecycledViewPool(appContext.viewPool);

            swipeRefresh = rootView.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // Pull-to-refresh has to work whether the list, the empty container or the empty text
            // is on screen, so all three are registered as swipeable.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle args = getArguments();
            // The string argument is mapped onto DisplayType. Preview and Search also read their
            // extra arguments here, and "Feed" loads by module id just like "Module".
            if (args != null && args.containsKey("DisplayType")) {
                String displayTypeName = args.getString("DisplayType");
                moduleId = args.getLong("ModuleId");
                if (displayTypeName.equals("Module")) {
                    displayType = DisplayType.Module;
                } else if (displayTypeName.equals("Search")){
                    displayType = DisplayType.Search;
                    searchTerm = args.getString("SearchTerm");
                } else if (displayTypeName.equals("FeedQuery")) {
                    displayType = DisplayType.FeedQuery;
                } else if (displayTypeName.equals("Feed")) {
                    displayType = DisplayType.Module;
                }  else if (displayTypeName.equals("FeedGroup")) {
                    displayType = DisplayType.FeedGroup;
                }
                else if (displayTypeName.equals("Preview")) {
                    displayType = DisplayType.Preview;
                    previewLink = args.getString("PreviewLink");
                    previewTitle = args.getString("PreviewTitle");
                    previewImages = args.getStringArrayList("PreviewImages");
                } else if (displayTypeName.equals("Download")) {
                    displayType = DisplayType.Download;
                } else if (displayTypeName.equals("Media")) {
                    displayType = DisplayType.Media;
                }
            } else {
                displayType = DisplayType.All;
            }

            if (args != null && args.containsKey("HideTabStrip")) {
                hideTabStrip = args.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            // Hiding the app bar is the default unless HideTabStrip is passed as false.
            if (hideTabStrip) {
                mainActivity.setAppBarVisibility(View.GONE);
            }

            // Tabs are set up by the activity only when this list is not nested inside a
            // HomeFragment.
            if (!(getParentFragment() instanceof HomeFragment)) {
                mainActivity.setupTabs();
            }

            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            appContext.analytics.trackScreen("FeedArticleList");

            // Records the starting orientation so that later rotation checks have a baseline.
            orientation = getActivity().getResources().getConfiguration().orientation;

            // A null adapter means first creation, so data is loaded. Otherwise the instance was
            // retained, for example by setRetainInstance in onQueryTextSubmit, and only the layout
            // is rebuilt around the existing adapter. Unlike the task callbacks, which treat a
            // count of 1 as empty, this path shows the empty view only at 0.
            if (adapter == null) {
                refreshList();
            } else {
                setupLayout(false, null, false, false);
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);

                    // After a view recreation the new RecyclerView has no adapter yet, so the
                    // retained adapter is attached here.
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);

                }
            }

            // Cleared so that the first onResume after creation does not also run reloadItems.
            paused = false;
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            itemOpenListener = (OnFeedOpenListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFeedOpenListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Theme resources are reapplied for the new configuration before the layout is
            // rebuilt.
            ThemeUtils.apply(getActivity());

            // Remember the first fully visible item so the list can return to it
            if (recyclerView.getLayoutManager() != null) {
                if (adapter != null) {
                    // The first completely visible item is captured as the anchor. The header slot
                    // at position 0 returns null, so no anchor is set when the header is fully
                    // visible.
                    FeedItem item = adapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager())
                            .findFirstCompletelyVisibleItemPosition());
                    if (item != null) {
                        scrollAnchorId = item.getFeedItemId();
                    }
                }
            }

            int newOrientation = newConfig.orientation;
            // The rebuild happens only when the orientation differs, not on every configuration
            // change.
            if (newOrientation != orientation) {
                orientation = newOrientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    // Scroll state is saved before the manager is dropped, because setupLayout
                    // restores it into the replacement.
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                // Clearing the manager makes setupLayout create a new GridLayoutManager with the
                // column count for the new width.
                recyclerView.setLayoutManager(null);
                if (adapter != null && adapter.getItems() != null && !appContext.isRestricted) {
                    // All nulls, including the header, are removed and the placeholders reinserted
                    // at the new spacing, then the header is put back at index 0. Restricted mode
                    // keeps the old nulls.
                    insertPlaceholders(adapter.getItems(), true, false);
                    adapter.getItems().add(0, null);
                }
            }

            setupLayout(false, null, false, false);
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            // The adapter is told the fragment is paused; onResume clears this again.
            adapter.setPaused(true);
        }
        // Pairs with registerUpdateReceiver in onResume, so no refresh broadcast reaches a paused
        // fragment.
        unregisterUpdateReceiver();

        // An expanded search action view is collapsed so that it is not left open when the user
        // returns.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        // Captures scroll position for the next setupLayout or onSaveInstanceState.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        paused = true;

        // Clears what is pending on handler, which includes the first updateVisibleItemsRunnable
        // posted in onResume. Later runs are posted through the fragment's view, not this handler.
        handler.removeCallbacksAndMessages(null);

        // Removes the callback added in onResume. The cast requires the behavior on
        // bottom_sheet_frame to be a BottomSheetBehaviorEx.
        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity is told which list fragment is currently active each time this one resumes.
        mainActivity.registerFragment(this);
        if (adapter != null) {
            adapter.setPaused(false);
        }
        // While read items are hidden, a long toast reminds the user on every resume.
        if (appContext.settings.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }
        setMenuVisibility(true);

        appBarLayout.setExpanded(true);

        //Close player
        if (mainActivity.isPlayerExpanded()) {
            mainActivity.collapsePlayer(null, false);
        }

        appBarSearchView = getActivity().findViewById(R.id.app_bar_search);
        // The search box in the app bar is hidden inside ModuleHostFragment and for previews.
        // Otherwise it is shown only in search mode 2, and tapping it expands the options-menu
        // search item.
        if ((getParentFragment() instanceof ModuleHostFragment) || displayType == DisplayType.Preview) {
            appBarSearchView.setVisibility(View.GONE);
        } else if (appBarSearchView != null) {
            appBarSearchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This relies on onCreateOptionsMenu having already assigned searchMenuItem.
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.searchMode.getMode() == 2) {
                appBarSearchView.setVisibility(View.VISIBLE);
            } else {
                appBarSearchView.setVisibility(View.GONE);
            }
        }

        // Paired with unregisterUpdateReceiver in onPause, so the receiver is registered only
        // while resumed.
        registerUpdateReceiver();

        appContext.analytics.trackScreenView(ScreenType.FeedArticleView);

        // A rotation that happened while the fragment was away is detected here. setupLayout only
        // installs a new manager when none is set, so an existing manager is kept.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            setupLayout(false, null, false, false);

            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // After an onPause, rows already shown are re-read from the database instead of being
        // reloaded from scratch.
        if (paused) {
            reloadItems();
            paused = false;
        }

        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        // The list refreshes when the activity's bottom sheet is hidden or collapsed; the callback
        // is removed in onPause.
        behavior.addBottomSheetCallback(bottomSheetCallback);

        // Starts the once-per-second updateVisibleItems loop after a one-second delay.
        handler.postDelayed(updateVisibleItemsRunnable, 1000);

        int swipeRefreshStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeRefreshEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);

        // The refresh spinner is pushed below the toolbar. In portrait, as a top-level list, it
        // appears between 56 dp plus the start margin and 56 dp plus the end margin.
        int actionbarHeight = getActionBarHeight();
        swipeRefresh.setProgressViewOffset(false,
                swipeRefreshStart + actionbarHeight,
                actionbarHeight + swipeRefreshEnd);

        // The activity badge is updated only when appContext.isRestricted is false.
        if (!appContext.isRestricted) {
            mainActivity.updateBadge();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the scroll state stored under LIST_STATE_KEY so setupLayout can apply it to
            // its next layout manager.
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // Re-read from the live manager, so the bundle gets the latest scroll position rather
            // than one saved earlier.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Scrolling up hides the bottom bar and pauses playback, and scrolling down shows it and
        // resumes. Each happens only when the bar is not already in that state.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isBottomBarShown()) {
                mainActivity.hideBottomBar(null);
                appContext.downloadManager.pausePlayback();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isBottomBarShown()) {
                mainActivity.showBottomBar(null);
                appContext.downloadManager.resumePlayback();
            }
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // The menu info is cast to AdapterView.AdapterContextMenuInfo. A header or placeholder
            // row yields null, and then no menu is built.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            FeedItem feedItem = getFeedItem(toAdapterPosition(info.position));
            if (feedItem == null) {
                return;
            }

            if (feedItem.getTitle() != null) {
                menu.setHeaderTitle(feedItem.getTitle());
            }

            // Looks up the feed's metadata entry to decide whether delete is offered. A feed
            // without an entry always allows delete.
            MetadataModuleFeed feed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());

            // Inflate menu
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);
            MenuItem delete = menu.findItem(R.id.feeditem_context_menu_delete);

            if (feed != null) {
                delete.setVisible(feed.IsAllowDelete);
            } else {
                delete.setVisible(true);
            }
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        try {
            // toAdapterPosition returns its argument unchanged, so menu positions index the
            // adapter list directly, header included.
            int pos = toAdapterPosition(info.position);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(pos);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(pos);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(pos);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(pos);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception e) {
            AppLog.logError(e);
            return super.onContextItemSelected(item);
        }

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            // Search mode 1 shows the toolbar search icon; mode 2 uses the app-bar search box set
            // up in onResume instead.
            if (appContext.searchMode.getMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();

            // Runs after the action view is fetched, because configureSearchView sets listeners
            // and searchable info on searchView.
            configureSearchView();

            // Both branches use the magnifier icon. The tint is white when the action bar's
            // contrast colour is white, and grey600 otherwise.
            if (ColorUtils.getContrastColor(appContext.theme.getThemeColors().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuUtils.setIconTint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuUtils.setIconTint(appContext, searchMenuItem, R.color.grey600);
            }


        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuShowRead = menu.findItem(R.id.menu_show_read);
        MenuItem menuHideRead = menu.findItem(R.id.menu_hide_read);
        MenuItem menuUnsubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem menuSearch = menu.findItem(R.id.menu_search);
        MenuItem menuMarkAllAsRead = menu.findItem(R.id.menu_mark_all_read);
        MenuItem menuDelete = menu.findItem(R.id.menu_delete_all);
        MenuItem menuDeleteRead = menu.findItem(R.id.menu_deleteallread);
        MenuItem menuSortBy = menu.findItem(R.id.menu_sortby);
        MenuItem menuLayout = menu.findItem(R.id.menu_layout);

        // A preview hides read, search, mark-all, delete, sort and unsubscribe entries; only the
        // layout item is left unchanged there.
        if (displayType == DisplayType.Preview) {
            menuShowRead.setVisible(false);
            menuHideRead.setVisible(false);
            menuSearch.setVisible(false);
            menuMarkAllAsRead.setVisible(false);
            menuDelete.setVisible(false);
            menuDeleteRead.setVisible(false);
            menuSortBy.setVisible(false);
            menuUnsubscribe.setVisible(false);
        } else {
            menuShowRead.setEnabled(true);
            menuHideRead.setEnabled(true);
            // Only one of show-read and hide-read is visible, whichever would switch the current
            // setting.
            if (appContext.settings.isHideRead()) {
                menuShowRead.setVisible(true);
                menuHideRead.setVisible(false);
            } else {
                menuShowRead.setVisible(false);
                menuHideRead.setVisible(true);
            }

            // The global metadata flags override the choices above, hiding read toggles, delete
            // entries or the layout switch when disallowed.
            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                menuShowRead.setVisible(false);
                menuHideRead.setVisible(false);
            }
            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                menuDelete.setVisible(false);
                menuDeleteRead.setVisible(false);
            }
            menuUnsubscribe.setVisible(false);
            // The layout item needs a module id; with no arguments moduleId is null and the item
            // is hidden.
            menuLayout.setVisible(moduleId != null);
            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                menuLayout.setVisible(false);
            }

        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete_all:
                // Delete-all and delete-read share one path; the flag limits deletion to read
                // items.
                confirmDeleteItems(false);
                break;
            case R.id.menu_deleteallread:
                confirmDeleteItems(true);
                break;
            case R.id.menu_hide_read:
                // Toggling hide-read saves the setting and reloads the list with the new filter.
                appContext.settings.setHideRead(true);
                refreshList();
                break;
            case R.id.menu_layout:
                showLayoutDialog();
                break;
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_show_read:
                appContext.settings.setHideRead(false);
                refreshList();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            default:
                break;
        }

        // Every branch falls through to the superclass, so its return value is what the menu
        // system receives.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // The adapter is detached from the view but kept in the field, so a retained instance
            // can reattach it in onActivityCreated.
            if (recyclerView != null)
                recyclerView.setAdapter(null);

        } catch (Exception e) {
            AppLog.logError(e);
        }
    }

    @Override
    public void onLowMemory() {
        // The application's caches are trimmed before the default low-memory handling runs.
        appContext.trimCaches();
        super.onLowMemory();
    }

    public void confirmMarkAllRead() {
        try {
            // One listener serves both dialog buttons; only the positive button starts
            // MarkAllReadTask.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        new MarkAllReadTask().execute();
                    }
                }


            };
            // The confirmation dialog appears only when the confirm-mark-all setting is on;
            // otherwise marking starts straight away.
            if (appContext.settings.isConfirmMarkAll()) {
                new MaterialAlertDialogBuilder(getActivity())
                        .setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), listener)
                        .setNegativeButton(getString(R.string.cancel), listener)
                        .show();
            } else {
                new MarkAllReadTask().execute();
            }

        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    public void confirmDeleteItems(final boolean readOnly) {
        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    // A null list makes DeleteItemsTask query the rows itself. Undo is on, and
                    // readOnly limits deletion to read items.
                    new DeleteItemsTask(null, true, readOnly).execute();
                    sDialog.dismiss();
                }
            });

            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });

            pDialog.show();
        } catch (Exception e) {
            AppLog.logError(e);
        }
    }

    public final void confirmUnsubscribe() {
        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    // On confirm, UnsubscribeTask runs and then pops this fragment off the back
                    // stack.
                    new UnsubscribeTask().execute();
                    sDialog.dismiss();
                }
            });

            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });

            pDialog.show();
        } catch (Exception e) {
            AppLog.logError(e);
        }
    }

    public final void showSortDialog() {
        try {
            CharSequence[] entries = getResources().getTextArray(R.array.sortarticleby_entries);
            new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(entries, appContext.settings.getSortBy(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            appContext.settings.setSortBy(which);
                            // Nulling and detaching the adapter sends RefreshModulesTask through
                            // setupLayout(true, ...), which builds a new adapter. It also resets
                            // pageSize to 50, because the size check finds no adapter.
                            adapter = null;
                            recyclerView.setAdapter(null);
                            refreshList();
                            dialog.dismiss();
                        }
                    }).show();
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    public void deleteItem(int index) {
        FeedItem item = getFeedItem(index);
        if (item == null) {
            return;
        }

        // setIsDeleted(true) is set before the task starts, so a second delete of the same item is
        // ignored while the first runs.
        if (item.getIsDeleted()) {
            return;
        } else {
            item.setIsDeleted(true);

            new DeleteItemTask(item, true).execute();
        }
    }

    public void downloadItem(int index) {
        FeedItem item = getFeedItem(index);
        if (item == null) {
            return;
        }

        // Nothing happens when the download manager singleton does not exist.
        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }

        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        // A download is started only when the tracker has none for this media URL. The feed item
        // id, as a string, becomes the request id that getDownloadIds later parses back.
        if (tracker.getDownload(item.getMediaUrl()) == null) {
            tracker.download(getFragmentManager(), item.getFeedItemId().toString(), item.getTitle(),
                    item.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));

            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                    getResources().getString(R.string.downloading) + ": " + item.getTitle(), 6000);
            appContext.theme.styleSnackbar(snackbar);
            snackbar.show();

            mainActivity.updateBadge();
        }
    }

    /**
     * These wrappers only start the task. Each task looks up the item at the index in
     * onPreExecute, on the UI thread, before touching the database.
     */
    public final void togglePlayed(int index) {
        try {
            new TogglePlayedTask(index).execute();
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    public final void toggleRead(int index) {
        try {
            new ToggleReadTask(index).execute();
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    public final void toggleStar(int index) {
        try {
            new ToggleStarTask(index).execute();
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    public final void goToChannel(int index) {
        // Opens the module that owns the item's feed, looked up by GoToChannelTask in the
        // background.
        new GoToChannelTask(index).execute();
    }

    public final void syncModule() {
        // Syncs only this fragment's module, passing true as the second argument.
        appContext.feedService.syncModule(moduleId, true);
    }

    public final void registerUpdateReceiver() {
        // A new receiver is created on each resume, and unregisterUpdateReceiver removes the
        // latest one.
        receiver = new FeedUpdateReceiver(this);
        // The receiver listens only for appContext.feedUpdateAction broadcasts and is given this
        // fragment when constructed.
        IntentFilter intentFilter = new IntentFilter(appContext.feedUpdateAction);
        getActivity().registerReceiver(receiver, intentFilter);
    }

    public final void unregisterUpdateReceiver() {
        // Removes whatever receiver the field holds, which is the one registered by the most
        // recent onResume.
        getActivity().unregisterReceiver(receiver);
    }

    public void refreshList() {
        try {
            // At most one refresh runs at a time; a request made during a refresh is dropped.
            if (refreshTask == null || refreshTask.getStatus() == ManagedAsyncTask.Status.FINISHED) {
                refreshTask = new RefreshModulesTask();
                refreshTask.execute();
            }
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    public void reloadItems() {
        try {
            // At most one reload runs at a time, like refreshList.
            if (reloadTask == null || reloadTask.getStatus() == ManagedAsyncTask.Status.FINISHED) {
                reloadTask = new ReloadItemsTask();
                reloadTask.execute();
            }
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    public void updateTitle() {
        try {
            // No title is set until onResume has found the app-bar search view. Then the search
            // term comes first, then the preview title, then the module's localized name.
            if (appBarSearchView != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String title = TitleUtils.localize(appContext, module.getName());
                    mainActivity.setToolbarTitle(title);
                }
            }
        } catch (Exception ex) {
            // Exceptions without a message are swallowed without logging.
            if (ex.getMessage() != null) {
                AppLog.logError(ex);
            }
        }
    }

    /**
     * Rebuilds the lookup maps and loads the first page of rows in the background, then swaps the
     * list into the adapter or builds a new one. onPreExecute resets paging, doInBackground fills
     * items, and onPostExecute updates the view.
     */
    public class RefreshModulesTask extends ManagedAsyncTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // The empty view is hidden while loading so that it does not flash before results
            // arrive.
            emptyView.setVisibility(View.GONE);
            startLoadingIndicator();

            pageIndex = 0;
            endReached = false;
            // The endless-scroll listener's own state is reset to match the paging restart.
            if (scrollListener != null) {
                scrollListener.reset();
            }
            // Reloads at least as many rows as are currently shown. With 120 adapter entries,
            // pageIndex 0 gives a limit of (0 + 1) × 120 = 120 from offset 0. With 30 entries the
            // limit is 50.
            if (adapter != null && adapter.getItemCount() > 50) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50;
            }

        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                List<Module> modules = appContext.database.getModules();

                // The table is created on first use. A null module list clears it; otherwise each
                // returned module is put in by id.
                if (modulesById == null) {
                    modulesById = new Hashtable<>();
                }

                if (modules != null) {
                    for (Module module : modules) {
                        modulesById.put(module.getModuleId(), module);
                    }
                } else {
                    modulesById.clear();
                }

                // The module is resolved after the map is filled. An id with no matching module
                // leaves module null, and the layout code then falls back to its default branch.
                if (moduleId != null) {
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                List<Feed> feeds = appContext.database.getFeeds();

                // The cache receives the full feed list as well as the id table below.
                appContext.feedCache.feedList = feeds;

                if (feedsById == null) {
                    feedsById = new Hashtable<>();
                }

                // Metadata entries are rebuilt from scratch on each refresh, so a feed whose
                // metadata disappeared loses its delete restriction.
                FeedCache feedCache = appContext.feedCache;
                if (feedCache.metadataFeedsById == null) {
                    feedCache.metadataFeedsById = new Hashtable<>();
                } else {
                    feedCache.metadataFeedsById.clear();
                }

                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);
                        // Each feed is matched to the first metadata feed with the same Guid; the
                        // search is linear over all metadata feeds for every feed.
                        for (MetadataModuleFeed metadataModuleFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (metadataModuleFeed.Guid.equals(feed.getGuid())) {
                                appContext.feedCache.metadataFeedsById.put(feed.getFeedId(), metadataModuleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }

                appContext.feedCache.feedsById = feedsById;
                // pageIndex was just reset to 0, so each limit below equals pageSize, and the
                // offset is always 0.
                switch (displayType) {
                    case Media:
                    case Module: {
                        AppDatabase database = appContext.database;
                        items = database.getModuleItems(moduleId, (pageIndex + 1) * pageSize, 0L);
                        break;
                    }
                    case FeedGroup: {
                        // The group's feed ids are parsed from the module's JSON. With no ids,
                        // items stays null and becomes an empty list below.
                        FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                        if (data != null && data.feedIds != null && data.feedIds.size() > 0) {
                            items = appContext.database.getGroupItems(data, (pageIndex + 1) * pageSize, 0L);
                        }
                        break;
                    }
                    case All:
                        items = appContext.database.getAllItems(pageSize * (pageIndex + 1), 0L);
                        break;
                    case Search:
                        items = appContext.database.getSearchItems(searchTerm, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case FeedQuery:
                        // Query modules are loaded through the feed cache rather than the
                        // database.
                        items = appContext.feedCache.getQueryItems(module, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case Download:
                        // Only rows that have an enclosure link, are not deleted, and belong to
                        // downloads known to the tracker are listed.
                        items = appContext.database.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), (pageIndex + 1) * pageSize, 0L);
                        break;
                    case Preview:
                        // Any exception during the preview fetch is logged and leaves items as
                        // they are, which becomes an empty list below.
                        try {
                            Feed feed = new Feed();
                            feed.setLink(previewLink);

                            // Try RSS first, then Atom, then RDF
                            FetchResult result;
                            RssFeedFetcher rss = new RssFeedFetcher(appContext);
                            result = rss.fetch(feed);

                            // Each successful fetch tags the feed type, so the saved items know
                            // which format they came from.
                            if (result != null && result.getStatus() == FetchResult.Status.Success) {
                                result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            // Atom and then RDF are tried only after a null or Failed result.
                            // NoChange ends the chain just like Success.
                            if (result == null || result.getStatus() == FetchResult.Status.Failed) {
                                AtomFeedFetcher atom = new AtomFeedFetcher(appContext);
                                result = atom.fetch(feed);
                                if (result != null && result.getStatus() == FetchResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }

                            if (result == null || result.getStatus() == FetchResult.Status.Failed) {
                                RdfFeedFetcher rdf = new RdfFeedFetcher(appContext);
                                result = rdf.fetch(feed);
                                if (result != null && result.getStatus() == FetchResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            // Nothing fetched leaves items null: the steps below give an empty
                            // list with its header.
                            if (result == null || result.getStatus() == FetchResult.Status.Failed || result.getFeed() == null || result.getFeed().getFeedItems() == null) {
                                break;
                            } else if (result.getStatus() == FetchResult.Status.NoChange) {
                                break;
                            } else {
                                items = result.getFeed().getFeedItems();

                                // A blank module stands in for the preview, so later code that
                                // needs a module has one.
                                module = new Module();

                                Feed previewFeed = new Feed();
                                // Id -1 keeps the preview feed apart from stored feeds, and the
                                // cache entry lets rows look up its title and image.
                                previewFeed.setFeedId(-1L);
                                previewFeed.setLink(previewLink);
                                previewFeed.setTitle(previewTitle);

                                if (previewImages != null && previewImages.size() > 0) {
                                    previewFeed.setImageLink(previewImages.get(0));
                                }

                                appContext.feedCache.feedsById.put(previewFeed.getFeedId(), previewFeed);

                                // Preview rows get sequential ids starting at 0, so three fetched
                                // items become ids 0, 1 and 2.
                                long idx = 0;
                                for (FeedItem feedItem : items) {
                                    feedItem.setFeed(previewFeed);
                                    feedItem.setFeedItemId(idx);
                                    appContext.feedService.saveItem(previewFeed, feedItem);
                                    idx++;
                                }

                                // After each item is saved individually, the whole list is saved
                                // once more, with false as the second argument.
                                appContext.feedService.saveItems(items, false);
                            }
                        } catch (Exception ex) {
                            AppLog.logError(ex);
                        }
                        break;
                    default:
                        break;
                }

                if (items == null) {
                    items = new ArrayList<>();
                }

                // Counts real rows before any placeholders or the header are added.
                loadedCount = items.size();

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        // Every row's flag is reset to None before it reaches the adapter.
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                if (!appContext.isRestricted) {
                    // An empty list gets no placeholders, because the first slot index is at least
                    // 1. The list then holds only the header.
                    insertPlaceholders(items, false, false);
                }

                // Header slot
                items.add(0, null);

            } catch (Exception ex) {
                AppLog.logError(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // The fragment may have been detached while the task ran; touching views then
                // would fail.
                if (!isAdded()) {
                    return;
                }

                finishLoading();

                // set tab title
                if (!(getParentFragment() instanceof HomeFragment)) {
                    updateTitle();
                }

                // An attached adapter keeps its layout and only swaps the list; otherwise
                // setupLayout creates a new adapter around the loaded items.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.replaceItems(items);
                } else {
                    setupLayout(true, items, false, false);
                }

                // A count of 1 means only the header slot is present, so the empty view is shown.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);

                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }

            // The slot is cleared even when the update failed, so the next refreshList can start.
            refreshTask = null;
        }
    }

    /**
     * Re-reads the rows already in the adapter and copies any changes into those same objects.
     * Positions and paging are unchanged, so the list updates in place after returning from
     * elsewhere.
     */
    public class ReloadItemsTask extends ManagedAsyncTask<Void, Void, Void> {

        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            emptyView.setVisibility(View.GONE);
            startLoadingIndicator();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                // The database receives the adapter's current list and returns fresh copies; they
                // are indexed by id below.
                items = appContext.database.refreshItems(adapter.getItems());

                itemsById = new Hashtable<>();
                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    // Null slots and rows without a positive or zero id are skipped.
                    if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                        FeedItem newItem = itemsById.get(item.getFeedItemId());
                        if (newItem != null) {
                            // When compare reports a difference, applyChange copies the new values
                            // into the existing object, so the adapter's references stay valid.
                            if (!newItem.compare(item, appContext)) {
                                // Replace
                                item.applyChange(newItem);
                                changed = true;
                            }
                        }
                    }
                }


            } catch (Exception ex) {
                AppLog.logError(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                finishLoading();

                // set tab title
                if (!(getParentFragment() instanceof HomeFragment)) {
                    updateTitle();
                }

                if (adapter != null && recyclerView.getAdapter() != null) {
                    // A full redraw happens only when at least one row changed.
                    if (changed) {
                        adapter.notifyDataSetChanged();
                    }
                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);

                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // Layout is re-checked after the reload. No new adapter is made, and the manager
                // is replaced only if none is set.
                setupLayout(false, null, false, false);
            } catch (Exception ex) {
                AppLog.logError(ex);
            }

            // Cleared so that a later reloadItems call can start a new task.
            reloadTask = null;
        }
    }

    public class MarkAllReadTask extends ManagedAsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();

            startLoadingIndicator();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The action depends on module type. Feed, Media and FeedGroup go by module id.
                // FeedQuery runs the stored query of the first matching metadata entry and stops
                // there. Anything else, and a list without a module, passes the rows currently in
                // the adapter.
                if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup"))) {
                    appContext.database.setModuleRead(moduleId, true);
                } else if (module != null && module.getType().equals("FeedQuery")) {
                    for (MetadataModuleFeedSql metadataModuleFeedSql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                            // The query whose metadata module matches by both numeric id and Guid
                            // is used; the loops end at the first match.
                            if ((metadataModule.Id == metadataModuleFeedSql.ModuleId) && (metadataModule.Guid.equals(module.getGuid()))) {
                                appContext.database.markQueryItemsRead(metadataModuleFeedSql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    List<FeedItem> items = adapter.getItems();
                    appContext.database.markItemsRead(items);
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            // The list is reloaded so that read rows change or disappear, and the activity is
            // asked to refresh its feed list.
            refreshList();

            finishLoading();

            mainActivity.refreshFeedList();
        }

    }

    /**
     * Flips the starred state of one row in memory and in the database, then redraws that row.
     */
    public class ToggleStarTask extends ManagedAsyncTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            startLoadingIndicator();

            try {
                // The row is captured on the UI thread before the background step; a null row
                // makes doInBackground do nothing.
                item = getFeedItem(position);

                if (item == null) {
                    return;
                }
            } catch (Exception e) {
                AppLog.logError(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item == null) {
                    return null;
                }

                // Unstarring never touches read state. Starring also marks the row read when the
                // mark-read-on-star setting is on.
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.database.setStarred(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.database.setStarred(item.getFeedItemId(), true);
                    if (appContext.settings.isMarkReadOnStar()) {
                        item.setIsRead(true);
                        appContext.database.setRead(item, true);
                    }
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            finishLoading();

            // Only the affected row is redrawn, not the whole list.
            adapter.refreshItem(item);
        }

    }

    /**
     * Flips the read flag of one row, saves it, redraws the row and asks the activity to refresh
     * its feed list.
     */
    public class ToggleReadTask extends ManagedAsyncTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            startLoadingIndicator();

            try {
                item = getFeedItem(position);

                if (item == null) {
                    return;
                }
            } catch (Exception e) {
                AppLog.logError(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The in-memory flag and the database row are always set to the same new value.
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.database.setRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.database.setRead(item, true);
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            finishLoading();

            adapter.refreshItem(item);

            mainActivity.refreshFeedList();
        }

    }

    /**
     * Toggles a media row between played and not played, using the stored position and duration.
     * The read flag is kept in step with the played state.
     */
    public class TogglePlayedTask extends ManagedAsyncTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            startLoadingIndicator();

            try {
                item = getFeedItem(position);

                if (item == null) {
                    return;
                }
            } catch (Exception e) {
                AppLog.logError(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A row played to its end resets. With duration 300 and position 300, position
                // becomes 0 and the row becomes unread; duration 0 never counts as finished here.
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0
                    && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    // Played to the end, so reset it
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.database.setRead(item, false);
                    }

                    item.setEnclosureCurrentPosition(0);
                    appContext.database.setPlaybackPosition(item.getFeedItemId(), 0);
                } else {
                    // With a known, non-zero duration, the row is marked played. Duration 300 at
                    // position 120 becomes position 300 and read.
                    if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                        // Known duration: mark as played
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.database.setRead(item, true);
                        }
                    } else { // Unknown duration
                        // With an unknown duration, position 1 stands for played. A positive
                        // position goes back to 0 and unread, while 0 or null becomes 1 and read.
                        if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                            item.setEnclosureCurrentPosition(0);

                            if (item.getIsRead()) {
                                item.setIsRead(false);
                                appContext.database.setRead(item, false);
                            }
                        } else {
                            item.setEnclosureCurrentPosition(1);

                            if (!item.getIsRead()) {
                                item.setIsRead(true);
                                appContext.database.setRead(item, true);
                            }
                        }
                    }
                    // The played, reset and unknown-duration paths all store the new position
                    // here, so the database matches the in-memory row.
                    appContext.database.setPlaybackPosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            finishLoading();

            adapter.refreshItem(item);

            mainActivity.refreshFeedList();
        }

    }

    /**
     * Finds the module that owns a row's feed and asks the activity to open it; a null module does
     * nothing.
     */
    public class GoToChannelTask extends ManagedAsyncTask<Void, Void, Void> {
        public Module module;
        public final int position;

        public GoToChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                startLoadingIndicator();
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The row's feed id is looked up in feedsById, and the stored module is fetched by
                // that feed's module id.
                FeedItem feedItem = adapter.getItem(position);

                if (feedItem != null && feedItem.getFeed() != null) {
                    Feed feed = feedsById.get(feedItem.getFeed().getFeedId());

                    if (feed != null) {
                        module = appContext.database.getModule(feed.getModuleId());
                    }
                }

            } catch (Exception ex) {
                AppLog.logError(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                if (module != null) {
                    // The activity opens the module by type, id and Guid, with true for both
                    // flags.
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }

            } catch (Exception ex) {
                AppLog.logError(ex);
            }
        }

    }

    /**
     * Fetches the next 50 rows after those already loaded and appends them to the adapter.
     */
    public class LoadMoreTask extends ManagedAsyncTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // pageIndex is incremented even when endReached skips the query.
                pageIndex++;
                if (adapter != null && !endReached) {
                    switch (displayType) {
                        case Media:
                        case Module:
                            // The offset is pageSize + (pageIndex - 1) × 50. After a 50-row first
                            // page, the first load-more reads rows 50 to 99 and the second reads
                            // 100 to 149.
                            items = appContext.database.getModuleItems(moduleId, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case FeedGroup: {
                            FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (data != null && data.feedIds != null && data.feedIds.size() > 0) {
                                items = appContext.database.getGroupItems(data, 50L, pageSize + (pageIndex - 1) * 50L);
                            }
                            break;
                        }
                        case All:
                            items = appContext.database.getAllItems(50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case Search:
                            items = appContext.database.getSearchItems(searchTerm, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case FeedQuery:
                            items = appContext.feedCache.getQueryItems(module, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case Download:
                            items = appContext.database.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        default:
                            break;
                    }
                }
                if (!appContext.isRestricted) {
                    // In load-more mode, slot positions continue the spacing of the list already
                    // in the adapter.
                    insertPlaceholders(items, false, true);
                }

            } catch (Exception ex) {
                AppLog.logError(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                // Nothing returned ends paging for this list until the next refresh.
                if (items == null || items.size() == 0) {
                    endReached = true;
                } else {
                    adapter.addItems(items);

                    loadedCount = adapter.getItemCount();

                    // The size checked here includes inserted placeholders, so a short page plus
                    // its slots can reach 50; the following empty page then sets endReached.
                    if (items.size() < 50) {
                        endReached = true;
                    }
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
        }

    }

    /**
     * Despite its name, this calls setModuleRead(moduleId, false), commits the database, and then
     * leaves the screen by popping the back stack.
     */
    public class UnsubscribeTask extends ManagedAsyncTask<Void, Void, Void> {

        public UnsubscribeTask() {
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.database.setModuleRead(moduleId, false);
            appContext.database.commit();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            // Popping the back stack returns to the previous screen once the write is done.
            getActivity().getSupportFragmentManager().popBackStack();
        }

    }

    /**
     * Deletes or restores one row. With showUndo true, the row is removed at once and an undo
     * snackbar is offered. With false, the list refreshes after a delay.
     */
    public class DeleteItemTask extends ManagedAsyncTask<Void, Void, Void> {
        public FeedItem item;
        public final boolean showUndo;

        public DeleteItemTask(FeedItem item, boolean showUndo) {
            this.item = item;
            this.showUndo = showUndo;
        }

        /**
         * Undo runs the same task for the same item with showUndo false. That passes false to
         * setDeleted and refreshes the list afterwards.
         */
        private void undoDelete(View view) {
            new DeleteItemTask(item, false).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            startLoadingIndicator();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Only delete when the feed allows it
                MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());
                // A feed with no metadata entry allows delete; otherwise its IsAllowDelete flag
                // decides.
                if ((metadataModuleFeed == null) || (metadataModuleFeed.IsAllowDelete)) {
                    appContext.database.setDeleted(item, showUndo);
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            if (showUndo) {
                // The row is removed from the adapter, and also from the list returned by
                // adapter.getItems(), so later reads of that list no longer see it.
                adapter.removeItem(item);

                List<FeedItem> items = adapter.getItems();

                if (appContext.feedCache != null && items != null) {
                    items.remove(item);
                }

                // The snackbar stays for 6000 ms, and its undo action calls undoDelete.
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.theme.styleSnackbar(snackbar);

                snackbar.setAction(R.string.undo, v -> undoDelete(v));
                snackbar.show();

                mainActivity.updateBadge();
            } else {
                // After an undo, the list is reloaded 500 ms later on a new Handler.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                }, 500);
            }

            finishLoading();

            mainActivity.refreshFeedList();
        }

    }

    /**
     * Deletes many rows in one call and reports how many were deleted. Undo replays it with the
     * same list and showUndo false.
     */
    public class DeleteItemsTask extends ManagedAsyncTask<Void, Void, Void> {
        public List<FeedItem> deletedItems;
        public int deletedCount = 0;
        public final boolean showUndo;
        public List<FeedItem> items;
        public boolean onlyRead;
        public boolean prefilled;

        /**
         * A null list means the task builds the list itself in doInBackground; a given list is
         * used as it is and skips the query.
         */
        public DeleteItemsTask(List<FeedItem> items, boolean showUndo, boolean onlyRead) {
            this.showUndo = showUndo;
            if (items == null) {
                this.items = new ArrayList<>();
                this.onlyRead = onlyRead;
                prefilled = false;
            } else {
                this.items = items;
                this.onlyRead = onlyRead;
                prefilled = true;
            }
        }

        /**
         * The undo reuses the exact list that was deleted, so the same rows are passed back with
         * showUndo false.
         */
        private void undoDeleteAll(View view) {
            new DeleteItemsTask(items, false, onlyRead).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                startLoadingIndicator();
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (!prefilled) {
                    switch (displayType) {
                        case Media:
                        case Module:
                            // Up to 50000 rows of the current view are read from offset 0, with
                            // the same per-display-type queries as the list.
                            deletedItems = appContext.database.getModuleItems(moduleId, 50000L, 0L);
                            break;
                        case FeedGroup: {
                            FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (data != null && data.feedIds != null && data.feedIds.size() > 0) {
                                deletedItems = appContext.database.getGroupItems(data, 50000L, 0L);
                            }
                            break;
                        }
                        case All:
                            deletedItems = appContext.database.getAllItems(50000L, 0L);
                            break;
                        case Search:
                            deletedItems = appContext.database.getSearchItems(searchTerm, 50000L, 0L);
                            break;
                        case FeedQuery:
                            deletedItems = appContext.feedCache.getQueryItems(module, 50000L, 0L);
                            break;
                        case Download:
                            deletedItems = appContext.database.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50000L, 0L);
                            break;
                        default:
                            break;
                    }

                    // A row is kept only if it is read when onlyRead is set, is not starred, and
                    // its feed allows delete.
                    for (FeedItem item : deletedItems) {
                        if (!onlyRead || item.getIsRead()) {
                            if (!item.getIsStar()) {
                                // Only delete when the feed allows it
                                MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());
                                if ((metadataModuleFeed == null) || (metadataModuleFeed.IsAllowDelete)) {
                                    items.add(item);
                                }
                            }
                        }
                    }
                }

                if (items != null) {
                    // The database call returns the count that the snackbar reports.
                    deletedCount = appContext.database.deleteItemsAndCount(items, showUndo);
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                // Undo mode refreshes, shows the count with an undo action, and updates the badge.
                // The undo pass only refreshes the list.
                if (showUndo) {
                    refreshList();

                    finishLoading();

                    mainActivity.refreshFeedList();

                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.theme.styleSnackbar(snackbar);

                    snackbar.setAction(R.string.undo, v -> undoDeleteAll(v));
                    snackbar.show();

                    // Set badge counter
                    mainActivity.updateBadge();
                } else {
                    refreshList();
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
        }

    }

    /**
     * Its only use in the fragment is in onPause, which clears its callbacks, and in onResume,
     * which posts the first visible-items update.
     */
    public Handler handler = new Handler();

    /**
     * Wraps updateVisibleItems for posting. The method reposts this same runnable itself, forming
     * a one-second loop.
     */
    public final Runnable updateVisibleItemsRunnable = new Runnable() {
        @Override
        public void run() {
            updateVisibleItems();
        }
    };

    /**
     * Polls download progress and playback state for rows on screen and redraws only rows whose
     * state changed.
     */
    public final void updateVisibleItems() {
        try {
            DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null){
                return;
            }
            // Only the visible range is checked, so the cost stays bounded by what fits on screen.
            int start = layoutManager.findFirstVisibleItemPosition();
            int end = layoutManager.findLastVisibleItemPosition();
            for (int i = start; i <= end; i++) {
                FeedItem item = adapter.getItem(i);
                // Null slots and rows with negative ids are skipped.
                if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                    if (item.getEnclosureLink() != null && tracker != null) {
                        Download download = tracker.getDownload(item.getMediaUrl());

                        if (download != null) {
                            // Download state and percentage are copied from the tracker only when
                            // either differs, which keeps redraws to real changes.
                            if ((item.DownloadState != download.state) || (item.PercentDownloaded != download.getPercentDownloaded())) {
                                item.DownloadState = download.state;
                                item.PercentDownloaded = download.getPercentDownloaded();
                                adapter.notifyItemChanged(i, item);
                                AppLog.logDebug("mAdapter: " + i);
                            }
                        } else {
                            // With no tracked download, the state is set to -1 and the row
                            // redrawn, unless it is already -2 or -1.
                            if (item.DownloadState != -2 && item.DownloadState != -1) {
                                item.DownloadState = -1;
                                adapter.notifyItemChanged(i, item);
                                AppLog.logDebug("mAdapter: " + i);
                            }
                        }
                    }

                    // A row is redrawn when its isPlaying flag disagrees with whether its id
                    // equals appContext.playingItemId.
                    if ((!item.isPlaying && item.getFeedItemId().equals(appContext.playingItemId))
                            || (item.isPlaying && !item.getFeedItemId().equals(appContext.playingItemId))) {
                        adapter.notifyItemChanged(i, item);
                        AppLog.logDebug("mAdapter: " + i);
                    }

                    // The playing row is also redrawn when its play state lags behind
                    // appContext.playingState.
                    if (item.isPlaying && item.getFeedItemId().equals(appContext.playingItemId) && item.playState != appContext.playingState) {
                        adapter.notifyItemChanged(i, item);
                        AppLog.logDebug("mAdapter: " + i);
                    }
                }
            }
        } catch (Exception ex) {
            AppLog.logError(ex);
        }

        // The repost sits outside the try block, so a failing pass does not stop the loop. It
        // stops once the view is gone.
        if (getView() != null) {
            getView().postDelayed(updateVisibleItemsRunnable, 1000);
        }
    }

    /**
     * The spinner is shown only if a task is still pending after 500 ms.
     */
    private static final long LOADING_INDICATOR_DELAY_MS = 500;

    /**
     * Assigned in configureScrollListener; RefreshModulesTask calls reset on it.
     */
    public EndlessScrollListener scrollListener;

    /**
     * Heights depend on the saved orientation field rather than the live configuration. Nested
     * lists get 46 dp more in both orientations: 94 against 48 in landscape, 102 against 56 in
     * portrait.
     */
    public int getActionBarHeight() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return DimenUtils.dpToPx(appContext, 94);
            }
            return DimenUtils.dpToPx(appContext, 48);
        }
        if (getParentFragment() != null) {
            return DimenUtils.dpToPx(appContext, 102);
        }
        return DimenUtils.dpToPx(appContext, 56);
    }

    /**
     * A new listener is always built around the current GridLayoutManager, so it tracks the
     * manager that setupLayout just installed.
     */
    public final void configureScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {

            if (scrollListener == null) {

                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {

                        // A new LoadMoreTask starts only when none exists or the previous one is
                        // pending or finished; a trigger while one runs is ignored.
                        if (loadMoreTask == null || loadMoreTask.getStatus() == ManagedAsyncTask.Status.PENDING || loadMoreTask.getStatus() == ManagedAsyncTask.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };

            } else {

                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {

                        if (loadMoreTask == null || loadMoreTask.getStatus() == ManagedAsyncTask.Status.PENDING || loadMoreTask.getStatus() == ManagedAsyncTask.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };

                // When a listener already existed, pageSize is recomputed from the adapter size,
                // 50 at minimum, which keeps load-more offsets matched to what is on screen.
                if (adapter != null && adapter.getItemCount() > 50) {
                    pageSize = adapter.getItemCount();
                } else {
                    pageSize = 50;
                }

            }
        }

        // Old listeners are removed first so that only the new one can trigger loads.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    public final void clearItemDecorations() {
        // Removes decorations from index 0 until none remain.
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Despite its name, this sets tap and long-press handlers: a tap opens the item, and a long
     * press shows the item's bottom-sheet menu.
     */
    public final void setupSwipeListeners() {
        RecyclerItemClick.of(recyclerView).setOnItemClickListener((recyclerView, position, v) -> {
            onItemClick(recyclerView, position, v);
        });
        RecyclerItemClick.of(recyclerView).setOnItemLongClickListener((recyclerView, position, v) -> {
            return onItemLongClick(recyclerView, position, v);
        });
    }

    /**
     * Builds the adapter when newAdapter is true and the GridLayoutManager when none is set or
     * forceLayout is true. The module's layout string picks one of five branches, and each branch
     * returns. Otherwise only the background colour changes.
     */
    public final void setupLayout(boolean newAdapter, List<FeedItem> items, boolean rememberScroll, boolean forceLayout) {

        int columnCount = 1;
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float scale = getResources().getDisplayMetrics().density;
        // Width in dp is widthPixels / density. A 1600 px screen at density 2 gives 800 dp,
        // reaching the 660 dp threshold for 2 columns; 1080 px at density 2.625 gives about 411 dp
        // and stays at 1 column.
        float widthDp = outMetrics.widthPixels / scale;

        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            if (widthDp >= 640 + 10 + 10 + columnSpacing * 2) {
                columnCount = 2;
            }
            if (widthDp >= 960 + 10 + 10 + columnSpacing * 2) {
                columnCount = 2;
            }
        }

        if (module != null) {

            // An empty layout is filled from the default-layout setting and written to the module
            // object, so later calls see it.
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }

            // Grid and tile layouts use three spans per column (two for tile); each row item takes
            // one span.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT")
                    || module.getLayout().equals("TILE")) {

                if (appContext.theme.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // One column gives 3 spans and two columns give 6, so 3 or 6 grid cells fit per
                // row.
                int spanCount = columnCount * 3;
                int layoutId;

                if (module.getLayout().equals("GRID_COMPACT")) {
                    layoutId = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    spanCount = columnCount * 2;
                    layoutId = R.layout.feeditem_tile_item_classic_simple;
                } else {
                    layoutId = R.layout.feeditem_grid_item_classic_simple;
                }

                if (newAdapter) {
                    // The last adapter argument is spanCount + 1, for example 4 on a one-column
                    // grid.
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, layoutId, -1, DimenUtils.dpToPx(appContext, 6), true, false, module.getLayout(), mainActivity.getFeedItemOptions(), spanCount + 1);
                    adapter.setHasStableIds(false);
                }
                // A new manager is built only when none exists or forceLayout is set, so repeated
                // calls keep the current scroll.
                if (recyclerView.getLayoutManager() == null || forceLayout) {
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, spanCount);

                    int fullRowSpan = spanCount;
                    // Header, footer and placeholder rows span the full width
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int i) {
                            // The adapter field is read at lookup time, so every position takes
                            // one span while it is null.
                            if (adapter == null){
                                return 1;
                            }
                            switch (adapter.getItemViewType(i)) {
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                case FeedItemAdapter.TYPE_HEADER:
                                case 0:
                                    return fullRowSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    // Saved state is applied before the manager is attached, then cleared so it is
                    // used only once.
                    if (listState != null) {
                        gridLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(gridLayoutManager);

                    // The scroll listener, decorations and click handlers are set up right after
                    // the manager is attached, because the scroll listener is bound to this
                    // manager.
                    configureScrollListener();
                    clearItemDecorations();
                    setupSwipeListeners();

                    // In grid mode the anchor is scrolled back by the span count, leaving one row
                    // above it.
                    if (rememberScroll) {
                        scrollToAnchor(spanCount);
                    }
                }
                return;
            }

            if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {

                if (appContext.theme.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    // Lists use the card background in light theme, where the other branches use
                    // the main background.
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                if (newAdapter) {
                    // LIST_RICH rows use the rich_ex layout, while plain LIST uses classic_rich;
                    // both use a three-thumbnail layout as the second layout.
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex
                            : R.layout.feeditem_list_item_classic_rich,
                            R.layout.feeditem_list_item_classic_rich_3thumb,
                            DimenUtils.dpToPx(appContext, 4), false, true, module.getLayout(), mainActivity.getFeedItemOptions(), columnCount + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || forceLayout) {
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, columnCount);
                    int fullRowSpan = columnCount;
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int i) {
                            if (adapter == null){
                                return 1;
                            }
                            switch (adapter.getItemViewType(i)) {
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                case FeedItemAdapter.TYPE_HEADER:
                                case 0:
                                    return fullRowSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        gridLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(gridLayoutManager);

                    configureScrollListener();
                    clearItemDecorations();

                    setupSwipeListeners();

                    if (rememberScroll) {
                        // For list layouts the anchor is scrolled to its exact position.
                        scrollToAnchor(0);
                    }
                }
                return;
            }

            if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                if (appContext.theme.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int layoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                int layoutIdThumb = R.layout.feeditem_list_item_classic_mg_card_light;
                // The FLAT variants swap in flat card layouts. X2 doubles and X3 triples the
                // column count, so a one-column screen shows 3 cards per row for X3.
                if (module.getLayout().contains("FLAT")) {
                    layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    layoutIdThumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columnCount = columnCount * 2;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layoutIdThumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columnCount = columnCount * 3;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        layoutIdThumb = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columnCount = columnCount * 2;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                        layoutIdThumb = R.layout.feeditem_list_item_classic_mg_card_light;
                    }
                    if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columnCount = columnCount * 3;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        layoutIdThumb = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    }
                }

                if (newAdapter) {
                    // Magazine cards pass the multiplied column count plus 1 to the adapter.
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, layoutId, layoutIdThumb, DimenUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getFeedItemOptions(), columnCount + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || forceLayout) {
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, columnCount);
                    int fullRowSpan = columnCount;
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int i) {
                            if (adapter == null){
                                return 1;
                            }
                            switch (adapter.getItemViewType(i)) {
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                case FeedItemAdapter.TYPE_HEADER:
                                case 0:
                                    return fullRowSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        gridLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(gridLayoutManager);

                    configureScrollListener();
                    clearItemDecorations();
                    setupSwipeListeners();

                    if (rememberScroll) {
                        scrollToAnchor(1);
                    }
                }
                return;
            }

            // The flat card layout uses stroked flat rows, with a three-thumbnail variant as the
            // second layout.
            if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.theme.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (newAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DimenUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getFeedItemOptions(), columnCount + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || forceLayout) {
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, columnCount);
                    int fullRowSpan = columnCount;
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int i) {
                            if (adapter == null){
                                return 1;
                            }
                            switch (adapter.getItemViewType(i)) {
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                case FeedItemAdapter.TYPE_HEADER:
                                case 0:
                                    return fullRowSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        gridLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(gridLayoutManager);

                    configureScrollListener();
                    clearItemDecorations();
                    setupSwipeListeners();

                    if (rememberScroll) {
                        scrollToAnchor(1);
                    }
                }
                return;
            }
        }

        // Reached with no module or with a layout string matching no branch. Rows use the
        // classic_nice layouts.
        if (appContext.theme.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }

        if (newAdapter) {
            // Without a module, the adapter is given "LIST" as the layout name.
            adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DimenUtils.dpToPx(appContext, 4), false, true, module != null ? module.getLayout() : "LIST", mainActivity.getFeedItemOptions(), columnCount + 1);
            adapter.setHasStableIds(false);
        }

        if (recyclerView.getLayoutManager() == null || forceLayout) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, columnCount);
            int fullRowSpan = columnCount;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int i) {
                    if (adapter == null){
                        return 1;
                    }
                    switch (adapter.getItemViewType(i)) {
                        case FeedItemAdapter.TYPE_PLACEHOLDER:
                        case FeedItemAdapter.TYPE_HEADER:
                        case 0:
                            return fullRowSpan;
                        default:
                            return 1;
                    }
                }
            });

            if (listState != null) {
                gridLayoutManager.onRestoreInstanceState(listState);
                listState = null;
            }
            recyclerView.setLayoutManager(gridLayoutManager);

            configureScrollListener();

            clearItemDecorations();

            setupSwipeListeners();

            if (rememberScroll) {
                scrollToAnchor(1);
            }
        }
    }

    /**
     * Scrolls to the anchor row minus columnCount, so earlier rows stay visible; the anchor is
     * always cleared afterwards.
     */
    public final void scrollToAnchor(int columnCount) {
        try {
            if (scrollAnchorId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    // The scan does not stop at a match, so the last row with the anchor id wins.
                    // An anchor at 10 in a 3-span grid scrolls to position 7.
                    if (item != null && item.getFeedItemId().equals(scrollAnchorId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - columnCount);
                    }
                }
            }
        } catch (Exception ex) {
            AppLog.logError(ex);
        } finally {
            // The anchor is cleared even after a failure, so it is never applied to a later
            // layout.
            scrollAnchorId = null;
        }
    }

    /**
     * The whole adapter list is passed, nulls included, with the paging state, so the receiver can
     * tell the position within that list and whether more rows exist.
     */
    public interface OnFeedOpenListener {
        /**
         * Called when an item of the list is opened.
         *
         * @param idx position of the opened item
         */
        void onOpenFeed(List<FeedItem> items, Module module, DisplayType displayType, String searchTerm, int pageIndex,
                        boolean endReached, int idx, Long moduleId);
    }

    /**
     * Saves the query in recent suggestions and opens a new Search instance of this fragment in
     * the main content frame.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // The suggestion provider's authority is the package name followed by
        // ".suggestion.provider".
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        Fragment fragment = new FeedItemListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        // The current module id is passed on when there is one.
        if (moduleId != null) {
            args.putLong("ModuleId", moduleId);
        }
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);
        fragment.setArguments(args);
        // The new instance is retained, so its adapter survives view recreation and
        // onActivityCreated reattaches it instead of searching again.
        fragment.setRetainInstance(true);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        // Adding the transaction to the back stack lets Back return to this list.
        transaction.addToBackStack(null);
        transaction.commit();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        // Returning true tells the search view that the submit was handled here.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Returning false leaves text changes to the search view's default handling.
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false lets the search view close in its default way.
        return false;
    }

    public boolean k() {
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    public final String getSuggestionText(int position) {
        // Suggestion rows are cursor rows; the text comes from the SUGGEST_COLUMN_TEXT_1 column.
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        int index = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        return cursor.getString(index);
    }

    @Override
    public boolean onSuggestionClick(int position) {
        String query = getSuggestionText(position);
        // Passing true submits the query, which calls onQueryTextSubmit and opens the search
        // results.
        searchView.setQuery(query, true);
        return true;
    }

    public final void configureSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

        // The search view starts as an icon and shows "search" as its hint.
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));

        // Assumes current activity is the searchable activity
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        // Without a search manager, no searchable info is set, and suggestions from the activity's
        // searchable configuration are not shown.
        if (searchManager != null) {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(searchableInfo);
        }

        // All three callbacks go to this fragment.
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    public final void finishLoading() {
        // The counter is set to 0 rather than decremented, so any delayed show still pending will
        // see nothing loading.
        loadingCount = 0;

        // The spinner is turned off 500 ms later. A load started at t = 0 and finished at t = 200
        // never shows a spinner, because the show check at t = 500 finds the counter at 0.
        swipeRefresh.postDelayed(() -> stopRefreshing(), 500);
    }

    private void stopRefreshing() {
        // setRefreshing(false) is called only while the spinner is showing.
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    public final void startLoadingIndicator() {
        // Each task start increments the counter and schedules a check. The spinner appears only
        // if something is still loading when the check runs.
        loadingCount++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingCount > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, LOADING_INDICATOR_DELAY_MS);
    }

    private void onItemClick(RecyclerView view, int position, View v) {
        openFeedItem(position);
    }

    /**
     * Applies a newly chosen layout. It strips and reinserts nulls at the new spacing, re-adds the
     * header, drops adapter and manager, and rebuilds both with forceLayout.
     */
    @Override
    public void onLayoutSelected(String layout) {
        module.setLayout(layout);
        List<FeedItem> items = adapter.getItems();

        // In restricted mode the existing nulls, header included, are left as they are.
        if (!appContext.isRestricted) {
            insertPlaceholders(items, true, false);
            items.add(0, null);
        }

        // Both are cleared so the RecyclerView holds no views built for the old layout when
        // setupLayout attaches the new ones.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);

        setupLayout(true, items, false, true);

        // This path treats 0 as empty, so a list holding only the header stays visible.
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public final void showLayoutDialog() {
        // The dialog is given the module and its id, with this fragment as its listener.
        PlaybackSpeedDialog dialog = PlaybackSpeedDialog.newInstance();
        dialog.moduleId = moduleId;
        dialog.module = module;
        dialog.listener = this;
        dialog.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
    }

    // Inserts null placeholder slots into the list at regular intervals
    public final void insertPlaceholders(List<FeedItem> items, boolean remove, boolean loadmore) {
        if (remove) {
            Iterator<FeedItem> iter = items.iterator();
            while (iter.hasNext()) {
                FeedItem item = iter.next();
                if (item == null) {
                    iter.remove();
                }
            }
        }

        int columnCount = 1;
        // Plain lists and the other card layouts default to a slot every 10 rows, starting after
        // the first row of columns.
        int itemsColl = 10;
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float scale = getResources().getDisplayMetrics().density;
        float widthDp = outMetrics.widthPixels / scale;

        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            if (widthDp >= 640 + 10 + 10 + columnSpacing * 2) {
                columnCount = 2;
            }

            if (widthDp >= 960 + 10 + 10 + columnSpacing * 2) {
                columnCount = 2;
            }
        }

        int firstIndex = columnCount;

        if (module != null) {

            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }

            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT")
                    || module.getLayout().equals("TILE")) {

                // A one-column grid gets its first slot at index 3, right after one full row of
                // three, and then every 16 positions, which leaves 15 rows of cells (five grid
                // rows) between slots.
                firstIndex = columnCount * 3;
                itemsColl = firstIndex * 5;

                // A one-column tile gets its first slot at index 2, right after one row of two
                // tiles, and then every 11 positions.
                if (module.getLayout().equals("TILE")) {
                    columnCount = columnCount * 2;
                    itemsColl = columnCount * 5;
                    firstIndex = columnCount;
                }

            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columnCount = columnCount * 2;
                        itemsColl = columnCount * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columnCount = columnCount * 3;
                        itemsColl = columnCount * 5;
                    }

                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columnCount = columnCount * 2;
                        itemsColl = columnCount * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columnCount = columnCount * 3;
                        itemsColl = columnCount * 5;
                    }
                }
                // Magazine layouts start after one row of their multiplied column count. X2 and X3
                // space slots every five rows; the others every 10 rows.
                firstIndex = columnCount;
            }
        }

        if (loadmore && !remove) {
            int countSubtract = 2;
            // The phase comes from the adapter's current size. For a one-column list with 30
            // entries: (30 - 1 - 2) % 11 = 5, so the first slot goes at index 10 - 5 = 5 of the
            // new page, and then every 11.
            int index = (adapter.getItems().size() - firstIndex - countSubtract) % (itemsColl + 1);

            if (items != null) {
                for (int i = itemsColl - index; i <= items.size(); i = i + itemsColl + 1) {
                    items.add(i, null);
                }
            }
        } else {
            if (items != null) {
                // The size grows with each insertion, so the loop can add a trailing slot. For a
                // 25-row list, slots go at 1, 12 and 23, and the loop stops at 34.
                for (int i = firstIndex; i <= items.size(); i = i + itemsColl + 1) {
                    items.add(i, null);
                }
            }
        }
    }

    @Override
    public void onFeedRefresh(Intent intent) {
        try {
            // Broadcasts are ignored while the fragment is not visible.
            if (isVisible()) {
                refreshList();
            }
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is forced off one second after a pull, however long the sync takes.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        refreshList();
        // A preview has nothing to sync, so a pull there only reloads.
        if (displayType != DisplayType.Preview) {
            // Feed modules call syncModule for their own module only. Other lists start
            // syncAll only when getConnectionType() returns 0.
            if (module != null && module.getType().equals("Feed")) {
                syncModule();
            } else {
                if (appContext.getConnectionType() == 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.feedService.syncAll(true);
                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onMenuRefresh() {
        // Menu refresh requests are passed on to the activity.
        mainActivity.refreshMenu();
    }

    public final void openFeedItem(int position) {
        // The position indexes the adapter list, header included, which is the list passed along.
        itemOpenListener.onOpenFeed(adapter.getItems(), module, displayType, searchTerm, pageIndex,
                endReached, position, moduleId);
    }

    public final int toAdapterPosition(int position) {
        // Returns the position unchanged. The context menu and bottom sheet both route through it,
        // so any future offset would only need to change here.
        return position;
    }

    private boolean onItemLongClick(RecyclerView view, int position, View v) {
        showItemMenu(position);
        // The long press is always consumed, so no click follows it.
        return true;
    }

    public final FeedItem getFeedItem(int index) {
        // Returns null for header and placeholder slots, and callers treat null as nothing to act
        // on.
        return adapter.getItem(index);
    }

    /**
     * Builds the bottom-sheet item menu. Entries are hidden by feed permission, module type,
     * enclosure and download state, and global flags. Nothing is shown without a module, for
     * previews, or for a null row.
     */
    public final void showItemMenu(final int index) {
        if (module == null) return;
        if (displayType == DisplayType.Preview) return;

        final FeedItem item = getFeedItem(toAdapterPosition(index));
        if (item == null) {
            return;
        }

        // The row's feed metadata decides whether delete is hidden; with no metadata entry only
        // the global delete flag is skipped.
        final MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());

        int style = appContext.theme.isDarkTheme() ? R.style.BottomSheetDialogDark
                : R.style.BottomSheetDialogLight;
        final ThemedBottomSheetDialog dialog = new ThemedBottomSheetDialog(getActivity(), style);
        // The click callback given here first dismisses the sheet, then dispatches on the menu id.
        // Every path returns true.
        d_2 bottomMenu = new d_2(getActivity(), d_2.c_2.LIST, null,
                new d_2.d_3() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                            toggleStar(index);
                            return true;
                        } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                            toggleRead(index);
                            return true;
                        } else if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                            goToChannel(index);
                            return true;
                        } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                            // The played and pause entries fall through to the final return true
                            // instead of returning at once.
                            togglePlayed(index);
                        } else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                            deleteItem(index);
                            return true;
                        }
                        else if (menuItem.getItemId() == R.id.menu_media_download) {
                            downloadItem(index);
                            return true;
                        } else if (menuItem.getItemId() == R.id.menu_delete) {
                            // Delete, resume and pause act on the download manager and then redraw
                            // the row so its download state updates.
                            appContext.downloadManager.deleteDownload(item);
                            adapter.refreshItem(item);
                            return true;
                        } else if (menuItem.getItemId() == R.id.menu_resume) {
                            appContext.downloadManager.resumeDownload(item);
                            adapter.refreshItem(item);
                            return true;
                        } else if (menuItem.getItemId() == R.id.menu_pause) {
                            appContext.downloadManager.pauseDownload(item);
                            adapter.refreshItem(item);
                        }
                        return true;
                    }
                }, appContext.theme.isDarkTheme());

        List<Integer> hidden = new ArrayList<>();

        // Delete is hidden when this feed forbids it or the global setting does, but only for
        // feeds that have a metadata entry.
        if (metadataModuleFeed != null && (!metadataModuleFeed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete)) {
            hidden.add(R.id.feeditem_context_menu_delete);
        }

        // Go-to-channel is offered only in FeedQuery and FeedGroup modules, where rows can come
        // from several feeds.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            hidden.add(R.id.feeditem_context_menu_goto_channel);
        }

        if(item.getEnclosureLink() != null)
        {
            // For a media row without a download manager singleton, no menu is shown at all.
            if (ExoDownLoadManger.getSingle() == null){
                return;
            }

            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());

            // Without a download, only starting one makes sense. With one, the start entry is
            // hidden and the state filters the rest: downloading hides resume, failed, stopped or
            // queued hides pause, completed hides both.
            if (download == null) {
                hidden.add(R.id.menu_resume);
                hidden.add(R.id.menu_pause);
                hidden.add(R.id.menu_delete);
            } else {
                hidden.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    hidden.add(R.id.menu_resume);
                }
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    hidden.add(R.id.menu_pause);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    hidden.add(R.id.menu_resume);
                    hidden.add(R.id.menu_pause);
                }
            }
        }
        else
        {
            // Rows without an enclosure hide every media entry, and the played toggle too.
            hidden.add(R.id.menu_resume);
            hidden.add(R.id.menu_pause);
            hidden.add(R.id.menu_delete);
            hidden.add(R.id.menu_media_download);
            hidden.add(R.id.feeditem_context_menu_toggle_played);
        }

        // menu_download is hidden unless the row has an enclosure but no tracked download; a row
        // without an enclosure always hides it.
        boolean allowDownload = true;
        if(item.getEnclosureLink() != null)
        {
            if (ExoDownLoadManger.getSingle() == null){
                return;
            }
            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());

            if (download == null) {
                allowDownload = false;
            }
        }

        if (allowDownload) {
            hidden.add(R.id.menu_download);
        }

        // The global podcast-download flag hides all media download entries regardless of state;
        // the hidden list may name an id more than once.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            hidden.add(R.id.menu_resume);
            hidden.add(R.id.menu_pause);
            hidden.add(R.id.menu_delete);
            hidden.add(R.id.menu_media_download);
        }

        bottomMenu.g(R.menu.feeditem_context_menu, hidden);

        if (appContext.theme.isDarkTheme())
            bottomMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        else
            bottomMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);

        // The sheet opens fully expanded and skips the collapsed state, so the whole menu shows at
        // once.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog dialog = (BottomSheetDialog)dialogInterface;
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // The dialog can be dismissed by touching outside it or by pressing Back.
        dialog.setContentView(bottomMenu);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Collects the request ids of every tracked download as Long values, used to filter the
     * Download display type.
     */
    public final List<Long> getDownloadIds() {
        ArrayList<Long> downloadIds = new ArrayList<>();
        for (Map.Entry<Uri,Download> entry : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
            Download download = entry.getValue();
            if (download != null) {
                DownloadRequest request = download.request;
                if (request != null) {
                    // Request ids are parsed as numbers; downloadItem sets them from feed item
                    // ids.
                    downloadIds.add(Long.valueOf(request.id));
                }
            }
        }

        return downloadIds;
    }

    /**
     * Reloads the list whenever the activity's bottom sheet reaches the hidden or collapsed state.
     * Other states do nothing.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View view, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN){
                    refreshList();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED){
                    refreshList();
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
        }

        @Override
        public void onSlide(View view, float v) {

        }
    };
}
