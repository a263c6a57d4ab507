/*
 * Lists the private messages of the module in ARG_MODULE_ID; they load in the background through
 * the forum manager and become rows through toRows.
 */
package com.appyet.activity.forum;

import java.util.List;

import app.core.api.ForumClient.Result;
import go.ksa.shopping.R;

/**
 * The signed-in member's private messages.
 */
public class ForumMessageActivity extends ForumListActivity {
    @Override
    protected String getScreenTitle() {
        return getString(R.string.messages);
    }

    @Override
    protected Result<List<String>> load() {
        return toRows(appContext.forumManager.getMessages(moduleId));
    }
}
