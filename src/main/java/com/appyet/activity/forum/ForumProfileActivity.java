/*
 * Shows one member's profile as list rows. The title is the ARG_USER_NAME extra, and the rows come
 * from the forum manager's profile for ARG_USER_ID.
 */
package com.appyet.activity.forum;

import android.text.TextUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.core.api.ForumClient.Result;
import app.data.model.ForumUser;
import go.ksa.shopping.R;

/**
 * The profile of ARG_USER_ID: name, post count and join date.
 */
public class ForumProfileActivity extends ForumListActivity {
    @Override
    protected String getScreenTitle() {
        String userName = getIntent().getStringExtra("ARG_USER_NAME");
        // A null or empty name falls back to the generic profile title.
        return TextUtils.isEmpty(userName) ? getString(R.string.profile) : userName;
    }

    @Override
    protected Result<List<String>> load() {
        // A missing user ID is read as 0.
        Result<ForumUser> profile = appContext.forumManager.getProfile(moduleId, getIntent().getLongExtra("ARG_USER_ID", 0));
        Result<List<String>> rows = new Result<>();
        rows.success = profile.success;
        rows.message = profile.message;
        if (profile.payload != null) {
            rows.payload = new ArrayList<>();
            rows.payload.add(profile.payload.userName);
            // The name row always comes first; the post-count and join-date rows are added only
            // when the profile has them, so a profile gives one to three rows.
            if (profile.payload.postCount != null) {
                rows.payload.add(getString(R.string.forum_post_count, profile.payload.postCount));
            }
            if (profile.payload.joinDate != null) {
                rows.payload.add(getString(R.string.forum_joined, DateFormat.getDateInstance().format(new Date(profile.payload.joinDate))));
            }
        }
        return rows;
    }
}
