// Stand-in for the analytics service: it only logs each screen that is shown.
package com.appyet.analytics;

import android.util.Log;

import app.feed.core.FeedConstants.ScreenType;

public class Analytics {
    private static final String TAG = "Analytics";

    public void trackScreen(String screen) {
        Log.i(TAG, "screen " + screen);
    }

    public void trackScreenView(ScreenType screen) {
        trackScreen(screen.name());
    }
}
