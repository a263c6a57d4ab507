/*
 * Sets up every forum screen the same way. A subclass calls setupScreen from its onCreate to get
 * the application object, the module ID, its layout and a toolbar with an up arrow. Pressing that
 * arrow closes the screen.
 */
package com.appyet.activity.forum;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appyet.context.ApplicationContext;

import go.ksa.shopping.R;

/**
 * Base of the forum screens: the layout with its toolbar (home goes back) and the ARG_MODULE_ID extra.
 */
public abstract class ForumActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;

    /**
     * Must run after super.onCreate and before any findViewById, because it sets the content view;
     * the layout must hold forum_toolbar, and a missing ARG_MODULE_ID gives 0.
     */
    protected void setupScreen(int layoutId, String title) {
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(layoutId);
        Toolbar toolbar = findViewById(R.id.forum_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
