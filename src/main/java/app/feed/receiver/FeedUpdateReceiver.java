package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the feed update broadcast to the list that registered it.
 */
public class FeedUpdateReceiver extends BroadcastReceiver {
    private final OnRefreshListener listener;

    public FeedUpdateReceiver(OnRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onFeedRefresh(intent);
    }
}
