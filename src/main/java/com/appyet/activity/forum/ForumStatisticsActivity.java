/*
 * Shows the forum statistics of the module in ARG_MODULE_ID inside a plain forum screen and passes
 * that ID on to StatisticsFragment.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import app.forum.account.StatisticsFragment;
import go.ksa.shopping.R;

/**
 * Hosts StatisticsFragment for ARG_MODULE_ID.
 */
public class ForumStatisticsActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupScreen(R.layout.forum_activity_fragment, getString(R.string.statistics));
        // After the screen is re-created, the fragment manager restores the fragment itself, so
        // the fragment is added only on a first start.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", moduleId);
            StatisticsFragment fragment = new StatisticsFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_fragment_container, fragment).commit();
        }
    }
}
