package com.appyet.activity.forum;

/**
 * Registers on the forum (user name, email, password), then signs in like ForumSignInActivity.
 */
public class ForumSignUpActivity extends ForumSignInActivity {
    @Override
    protected boolean isSignUp() {
        return true;
    }
}
