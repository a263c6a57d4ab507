/*
 * Searches the module's forum for the ARG_SEARCH_QUERY extra and lists the matching entries; the
 * query itself becomes the screen's title.
 */
package com.appyet.activity.forum;

import java.util.List;

import app.core.api.ForumClient.Result;

/**
 * The threads matching ARG_SEARCH_QUERY.
 */
public class ForumSearchActivity extends ForumListActivity {
    @Override
    protected String getScreenTitle() {
        return getIntent().getStringExtra("ARG_SEARCH_QUERY");
    }

    @Override
    protected Result<List<String>> load() {
        return toRows(appContext.forumManager.search(moduleId, getIntent().getStringExtra("ARG_SEARCH_QUERY")));
    }
}
