package app.feed.support;

import android.os.AsyncTask;

/**
 * The app's background task: work in doInBackground, results on the UI thread.
 */
public abstract class ManagedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
