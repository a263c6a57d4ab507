/*
 * Runs one form for both signing in and signing up: isSignUp sets the title, whether the email
 * field shows, and whether the task registers before it logs in. Each tap starts a new SignInTask
 * with the values the fields hold at that moment. The task disables the button while it runs and
 * does its forum work off the main thread. When it finishes, it either closes the screen with
 * RESULT_OK or enables the form again and shows why it failed.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.api.ForumClient.Result;
import app.data.model.ForumModule;
import app.data.model.ForumUser;
import app.feed.support.ManagedAsyncTask;
import app.feed.util.AppLog;
import go.ksa.shopping.R;

/**
 * Signs in with a user name and password: on success the credentials are stored, the user is
 * loaded and the result is OK; a failure shows the forum's message.
 */
public class ForumSignInActivity extends ForumActivity {
    public EditText userNameView;
    public EditText emailView;
    public EditText passwordView;
    public Button submitButton;
    public ProgressBar progressBar;
    public TextView messageView;

    /**
     * The sign-up screen overrides this; onCreate and the task both read it, so it must return the
     * same value every time.
     */
    protected boolean isSignUp() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getString(isSignUp() ? R.string.sign_up : R.string.sign_in);
        setupScreen(R.layout.forum_activity_sign_in, title);
        userNameView = findViewById(R.id.forum_user_name);
        emailView = findViewById(R.id.forum_email);
        passwordView = findViewById(R.id.forum_password);
        submitButton = findViewById(R.id.forum_submit);
        progressBar = findViewById(R.id.forum_progress);
        messageView = findViewById(R.id.forum_message);
        emailView.setVisibility(isSignUp() ? View.VISIBLE : View.GONE);
        submitButton.setText(title);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user name and email are trimmed; the password is sent exactly as typed.
                new SignInTask(userNameView.getText().toString().trim(), emailView.getText().toString().trim(),
                        passwordView.getText().toString()).execute();
            }
        });
    }

    public class SignInTask extends ManagedAsyncTask<Void, Void, Result<ForumUser>> {
        /**
         * Copied when the button is tapped, so edits made while the task runs do not change this
         * attempt.
         */
        public String userName;
        public String email;
        public String password;

        public SignInTask(String userName, String email, String password) {
            this.userName = userName;
            this.email = email;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            // Disabling the button keeps a second task from starting while this one runs.
            submitButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
        }

        @Override
        protected Result<ForumUser> doInBackground(Void... params) {
            try {
                ForumModule module = appContext.forumManager.getModule(moduleId);
                if (isSignUp()) {
                    Result<ForumUser> registered = appContext.forumManager.register(moduleId, userName, email, password);
                    // A failed registration is returned as it is, so its message is shown and no
                    // login is tried.
                    if (!registered.success) {
                        return registered;
                    }
                }
                // getModule above made this module the one login works on.
                Result<ForumUser> result = appContext.forumManager.login(userName, password);
                // The credentials are stored for the module, and the user is loaded, only after a
                // login succeeds.
                if (result.success) {
                    appContext.settings.setForumUserName(module, userName);
                    appContext.settings.setForumPassword(module, password);
                    appContext.forumManager.loadUser(moduleId);
                }
                return result;
            } catch (Exception ex) {
                AppLog.logError(ex);
                // A null result makes onPostExecute show the generic failure text.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Result<ForumUser> result) {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (result != null && result.success) {
                // The form is not reset on success, since the screen closes.
                setResult(RESULT_OK);
                finish();
                return;
            }
            submitButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            // The forum's message comes first; without one, the text matches the mode.
            if (result != null && !TextUtils.isEmpty(result.message)) {
                messageView.setText(result.message);
            } else {
                messageView.setText(isSignUp() ? R.string.forum_sign_up_failed : R.string.forum_sign_in_failed);
            }
            messageView.setVisibility(View.VISIBLE);
        }
    }
}
