package com.appyet.activity.forum;

import android.os.Bundle;

import go.ksa.shopping.R;

/**
 * A plain screen: no row of the account card reaches it.
 */
public class ForumSettingsActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupScreen(R.layout.forum_activity_fragment, getString(R.string.forum_settings));
    }
}
