/*
 * Callback with a single method, onMenuRefresh, used for menu refresh requests.
 */
package app.feed.ui;

public interface MenuRefreshCallback {
    void onMenuRefresh();
}
