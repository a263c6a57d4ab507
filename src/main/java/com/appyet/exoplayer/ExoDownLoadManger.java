/*
 * Routes download control and playback of feed items through one shared download tracker and one
 * player, each created on first use. The constructor stores the instance in a static field, so
 * other code reaches the latest one through getSingle. Download calls address the tracker by the
 * item's id as text, while play looks up a download by the media URL and picks the cache or the
 * HTTP data source from that download's state. Playback methods copy the current item id and
 * player state into the application context, and the player's listener keeps that state current.
 */
package com.appyet.exoplayer;

import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * The app's media downloads and its player. Both are created on first use, so the app starts
 * without them. The player must be used from the main thread.
 */
public class ExoDownLoadManger {
    /**
     * Set by each constructor call, so getSingle returns the most recently built instance, or null
     * before any exists.
     */
    private static ExoDownLoadManger single;

    private final ApplicationContext appContext;
    private DownloadTracker downloadTracker;
    private ExoPlayer player;

    public ExoDownLoadManger(ApplicationContext appContext) {
        this.appContext = appContext;
        single = this;
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    /**
     * Synchronized so that concurrent first calls build only one tracker; every later call returns
     * that same tracker.
     */
    public synchronized DownloadTracker getExoDownloadTracker() {
        if (downloadTracker == null) {
            downloadTracker = new DownloadTracker(appContext);
        }
        return downloadTracker;
    }

    public void pauseDownload(FeedItem item) {
        // Downloads are addressed by the feed item id converted to text, not by the media URL that
        // play uses for its lookup.
        getExoDownloadTracker().pauseDownload(item.getFeedItemId().toString());
    }

    public void resumeDownload(FeedItem item) {
        getExoDownloadTracker().resumeDownload(item.getFeedItemId().toString());
    }

    public void deleteDownload(FeedItem item) {
        getExoDownloadTracker().removeDownload(item.getFeedItemId().toString());
    }

    /** Plays the item's media: from the cache when its download completed, else from the network. */
    public void play(FeedItem item) {
        if (item == null || item.getMediaUrl() == null) {
            return;
        }
        // Built once on the main looper; its listener copies each playback state change into the
        // application context, so readers need not touch the player.
        if (player == null) {
            player = new ExoPlayer.Builder(appContext).setLooper(Looper.getMainLooper()).build();
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    appContext.playingState = playbackState;
                }
            });
        }

        DownloadTracker tracker = getExoDownloadTracker();
        Download download = tracker.getDownload(item.getMediaUrl());
        MediaItem mediaItem;
        DataSource.Factory dataSourceFactory;
        // Only a completed download plays from the cache; a queued, running or failed one streams
        // the URL over HTTP instead.
        if (download != null && download.state == Download.STATE_COMPLETED) {
            mediaItem = download.request.toMediaItem();
            dataSourceFactory = tracker.getCacheDataSourceFactory();
        } else {
            mediaItem = MediaItem.fromUri(item.getMediaUrl());
            dataSourceFactory = tracker.getHttpDataSourceFactory();
        }
        // Setting a new media source replaces what was loaded, so a second play call switches
        // items rather than queuing them.
        player.setMediaSource(new DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(mediaItem));
        player.prepare();
        player.play();

        appContext.playingItemId = item.getFeedItemId();
        // The state is copied at once, so readers see a value before the listener's first callback
        // arrives.
        appContext.playingState = player.getPlaybackState();
    }

    public void pausePlayback() {
        if (player != null) {
            player.pause();
        }
    }

    public void resumePlayback() {
        // Without a current item id nothing was started, or it was stopped, so the call does
        // nothing.
        if (player != null && appContext.playingItemId != null) {
            // An episode that played to its end starts again.
            if (player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekTo(0);
            }
            player.play();
        }
    }

    /** True while playback is wanted and neither ended nor stopped. */
    public boolean isPlaying() {
        // getPlayWhenReady stays true after playback ends, so the idle and ended states are
        // excluded; a buffering player still counts as playing.
        return player != null && player.getPlayWhenReady()
                && player.getPlaybackState() != Player.STATE_IDLE && player.getPlaybackState() != Player.STATE_ENDED;
    }

    public void stopPlayback() {
        if (player != null) {
            player.stop();
        }
        // The context fields are cleared even when no player exists, which leaves resumePlayback
        // nothing to resume.
        appContext.playingItemId = null;
        appContext.playingState = Player.STATE_IDLE;
    }
}
