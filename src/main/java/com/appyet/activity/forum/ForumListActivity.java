/*
 * Loads a list off the main thread and shows it as one plain text row per string. onCreate starts
 * a LoadTask, which calls the subclass's load in the background. Subclasses that load forum
 * entries pass them through toRows, which keeps the success flag and message. An exception, a
 * failed result or an empty list all end with the empty view, which shows the forum's message when
 * a failure has one.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.core.api.ForumClient.Result;
import app.data.model.ForumEntry;
import app.feed.support.ManagedAsyncTask;
import app.feed.util.AppLog;
import go.ksa.shopping.R;

/**
 * A forum screen that lists rows of text loaded from the forum; a failure shows the forum's message.
 */
public abstract class ForumListActivity extends ForumActivity {
    public ListView listView;
    public TextView emptyView;
    public ProgressBar progressBar;
    public LoadTask loadTask;

    /**
     * Read once, in onCreate, before the list loads.
     */
    protected abstract String getScreenTitle();

    /**
     * Runs in the background.
     */
    protected abstract Result<List<String>> load();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupScreen(R.layout.forum_activity_list, getScreenTitle());
        listView = findViewById(R.id.forum_list);
        emptyView = findViewById(R.id.forum_empty);
        progressBar = findViewById(R.id.forum_progress);
        // Each creation of the screen, including one after a configuration change, starts a new
        // load.
        loadTask = new LoadTask();
        loadTask.execute();
    }

    /**
     * One row per entry: title, then author and text.
     */
    protected Result<List<String>> toRows(Result<List<ForumEntry>> entries) {
        Result<List<String>> rows = new Result<>();
        rows.success = entries.success;
        rows.message = entries.message;
        // A null payload stays null, and the task then shows an empty list.
        if (entries.payload != null) {
            rows.payload = new ArrayList<>();
            // Built once per call rather than once per entry: medium date with short time, in the
            // device's locale.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            for (ForumEntry entry : entries.payload) {
                // entry.date is read as milliseconds since the epoch; for title "Hi", user "ann"
                // and text "Yes", the row has three lines: "Hi", then "ann, " plus the formatted
                // date, then "Yes".
                rows.payload.add(entry.title + "\n" + entry.userName + ", " + dateFormat.format(new Date(entry.date))
                        + "\n" + entry.text);
            }
        }
        return rows;
    }

    public class LoadTask extends ManagedAsyncTask<Void, Void, Result<List<String>>> {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected Result<List<String>> doInBackground(Void... params) {
            try {
                return load();
            } catch (Exception ex) {
                AppLog.logError(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Result<List<String>> result) {
            // The task can finish after the screen has closed, and then it leaves the views alone.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            // A failed result shows no rows even if it carries a payload.
            List<String> rows = result != null && result.success && result.payload != null ? result.payload : new ArrayList<String>();
            listView.setAdapter(new ArrayAdapter<>(ForumListActivity.this, android.R.layout.simple_list_item_1, rows));
            if (rows.isEmpty()) {
                // Only a failure with a message shows that message; a null result (load threw) or
                // a successful empty list shows forum_empty.
                if (result != null && !result.success && !TextUtils.isEmpty(result.message)) {
                    emptyView.setText(result.message);
                } else {
                    emptyView.setText(R.string.forum_empty);
                }
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
}
