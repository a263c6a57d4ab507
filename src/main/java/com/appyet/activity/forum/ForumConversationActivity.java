package com.appyet.activity.forum;

import java.util.List;

import app.core.api.ForumClient.Result;
import go.ksa.shopping.R;

/**
 * The conversations the signed-in member takes part in, with their last post.
 */
public class ForumConversationActivity extends ForumListActivity {
    @Override
    protected String getScreenTitle() {
        return getString(R.string.conversations);
    }

    @Override
    protected Result<List<String>> load() {
        return toRows(appContext.forumManager.getConversations(moduleId));
    }
}
