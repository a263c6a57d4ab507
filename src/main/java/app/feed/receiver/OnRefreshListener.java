/*
 * Receives the intent of a feed update broadcast.
 */
package app.feed.receiver;

import android.content.Intent;

public interface OnRefreshListener {
    void onFeedRefresh(Intent intent);
}
