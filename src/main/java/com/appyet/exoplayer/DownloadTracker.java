/*
 * Owns one ExoPlayer DownloadManager and the cache it writes into. It mirrors the manager's
 * downloads in a map keyed by media URI, which a listener keeps current after a first fill from
 * the stored index. Commands reach the manager by request ID, lookups reach the map by URL, and
 * playback reads the same cache.
 */
package com.appyet.exoplayer;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.feed.util.AppLog;

/**
 * Media downloads over ExoPlayer's DownloadManager, without a DownloadService. Keeps the known
 * downloads by media URI.
 */
public class DownloadTracker {
    private final DefaultHttpDataSource.Factory httpDataSourceFactory;
    private final SimpleCache cache;
    private final DownloadManager downloadManager;
    /**
     * Keyed by URI, not by request ID; a concurrent map, so it can be read while the listener
     * writes to it.
     */
    private final Map<Uri, Download> downloads = new ConcurrentHashMap<>();

    public DownloadTracker(Context context) {
        // One database provider serves both the cache index and the download index.
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never evicts, so downloaded media stays until it is removed. ExoPlayer
        // allows only one SimpleCache per folder, so only one tracker may exist at a time.
        cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        httpDataSourceFactory = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
        downloadManager = new DownloadManager(context, databaseProvider, cache, httpDataSourceFactory, Runnable::run);
        // No network requirement: the app checks connectivity itself, and a download that cannot
        // connect fails after its retries instead of waiting.
        downloadManager.setRequirements(new Requirements(0));
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
        // The manager starts paused; DownloadService would resume it.
        downloadManager.resumeDownloads();
    }

    /** Starts downloading url; fm, extension and factory are not needed for a plain media file. */
    public void download(FragmentManager fm, String id, String title, String url, String extension, RenderersFactory factory) {
        // id is the handle that pause, resume and remove use, while the URL becomes the map key.
        DownloadRequest.Builder builder = new DownloadRequest.Builder(id, Uri.parse(url));
        if (title != null) {
            // The title travels as UTF-8 bytes in the request's data.
            builder.setData(title.getBytes(StandardCharsets.UTF_8));
        }
        downloadManager.addDownload(builder.build());
        downloadManager.resumeDownloads();
    }

    public Download getDownload(String url) {
        return url == null ? null : downloads.get(Uri.parse(url));
    }

    public Map<Uri, Download> getDownloads() {
        // Returns the live map, not a copy, so callers see later changes.
        return downloads;
    }

    public void pauseDownload(String id) {
        // A non-zero stop reason stops this one download and keeps its data; STOP_REASON_NONE in
        // resumeDownload lets it run again.
        downloadManager.setStopReason(id, 1);
    }

    public void resumeDownload(String id) {
        downloadManager.setStopReason(id, Download.STOP_REASON_NONE);
    }

    public void removeDownload(String id) {
        // Deletes the download and its cached data; the listener's onDownloadRemoved then drops it
        // from the map.
        downloadManager.removeDownload(id);
    }

    /** Reads downloaded media from the cache, the rest from the network; writes nothing. */
    public CacheDataSource.Factory getCacheDataSourceFactory() {
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(httpDataSourceFactory)
                .setCacheWriteDataSinkFactory(null);
    }

    public DefaultHttpDataSource.Factory getHttpDataSourceFactory() {
        // The same instance that the downloads use, so a change to it affects both.
        return httpDataSourceFactory;
    }
}
