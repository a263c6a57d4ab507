/*
 * Lists the members of the module's forum, one row per member with only the user name.
 */
package com.appyet.activity.forum;

import java.util.ArrayList;
import java.util.List;

import app.core.api.ForumClient.Result;
import app.data.model.ForumUser;
import go.ksa.shopping.R;

/**
 * The forum's members.
 */
public class ForumPeopleActivity extends ForumListActivity {
    @Override
    protected String getScreenTitle() {
        return getString(R.string.people);
    }

    @Override
    protected Result<List<String>> load() {
        Result<List<ForumUser>> members = appContext.forumManager.getMembers(moduleId);
        Result<List<String>> rows = new Result<>();
        rows.success = members.success;
        rows.message = members.message;
        // The success flag and message are copied unchanged; a null payload stays null, so the
        // list shows its empty view.
        if (members.payload != null) {
            rows.payload = new ArrayList<>();
            for (ForumUser user : members.payload) {
                rows.payload.add(user.userName);
            }
        }
        return rows;
    }
}
