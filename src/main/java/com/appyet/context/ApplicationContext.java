/*
 * Builds the app-wide objects once in onCreate and makes them public fields; screens reach them by
 * casting getApplicationContext(). It also reports whether a network is connected and clears
 * memory caches. Every activity started through it gets a new task.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.analytics.Analytics;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;

import app.core.api.ForumManager;
import app.feed.core.FeedCache;
import app.feed.core.FeedService;
import app.feed.store.AppDatabase;
import app.feed.store.Settings;
import app.feed.ui.AppTheme;

/**
 * The application: creates the app's parts once, at start.
 */
public class ApplicationContext extends Application {
    public Metadata metadata;
    public Settings settings;
    public AppTheme theme;
    public AppDatabase database;
    public FeedCache feedCache;
    public FeedService feedService;
    public ForumManager forumManager;
    public ExoDownLoadManger downloadManager;
    public Analytics analytics;
    public SearchMode searchMode;
    public RecyclerView.RecycledViewPool viewPool;
    /**
     * Starts false, and nothing in this class changes it.
     */
    public boolean isRestricted = false;
    public String feedUpdateAction;
    public Long playingItemId;
    public int playingState;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco must be initialised before any of its views is inflated.
        Fresco.initialize(this);
        // Unique for each installed package, giving "<package name>.FEED_UPDATE".
        feedUpdateAction = getPackageName() + ".FEED_UPDATE";
        // Loaded before the database, because the database imports from it.
        metadata = Metadata.load(this);
        settings = new Settings(this);
        theme = new AppTheme(this);
        database = new AppDatabase(this);
        // On first start the database takes its modules and feeds from the metadata.
        database.importMetadata(metadata);
        feedCache = new FeedCache(this);
        feedService = new FeedService(this);
        forumManager = new ForumManager(this);
        downloadManager = new ExoDownLoadManger(this);
        analytics = new Analytics();
        searchMode = new SearchMode();
        viewPool = new RecyclerView.RecycledViewPool();
    }

    /**
     * 0 when a network is connected, -1 otherwise.
     */
    public int getConnectionType() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no connection.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? 0 : -1;
    }

    public void trimCaches() {
        // Frees memory only, Fresco's in-memory images and the shared pool of recycled list views,
        // and leaves disk caches alone.
        Fresco.getImagePipeline().clearMemoryCaches();
        viewPool.clear();
    }

    /**
     * The screens start activities with this context, which has no task of its own.
     */
    @Override
    public void startActivity(Intent intent) {
        // Android requires this flag when an activity is started from a context that is not an
        // activity; without it the call throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
