/*
 * Reads and writes the user's settings in the app-private SharedPreferences file "settings". Each
 * getter supplies its own default when the key is missing. Each setter uses apply(), which updates
 * the in-memory values at once and writes to disk in the background. Forum credentials are stored
 * per module, under keys that end with the module id.
 */
package app.feed.store;

import android.content.Context;
import android.content.SharedPreferences;

import app.data.model.ForumModule;

/**
 * The user's settings, kept in SharedPreferences.
 */
public class Settings {
    private static final String PREFS = "settings";

    private final Context context;
    private SharedPreferences prefs;

    public Settings(Context context) {
        // The application context is preferred, so a Settings object kept for a long time does not
        // hold on to an activity; the given context is the fallback.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        reload();
    }

    public void reload() {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isHideRead() {
        return prefs.getBoolean("HideRead", false);
    }

    public void setHideRead(boolean hideRead) {
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    /** 0 newest first, 1 oldest first. */
    public int getSortBy() {
        return prefs.getInt("SortBy", 0);
    }

    public void setSortBy(int sortBy) {
        prefs.edit().putInt("SortBy", sortBy).apply();
    }

    public boolean isConfirmMarkAll() {
        return prefs.getBoolean("ConfirmMarkAll", true);
    }

    public boolean isMarkReadOnStar() {
        return prefs.getBoolean("MarkReadOnStar", false);
    }

    public String getDefaultLayout() {
        return prefs.getString("DefaultLayout", "LIST");
    }

    public boolean isDarkTheme() {
        return prefs.getBoolean("DarkTheme", false);
    }

    public String getForumUserName(ForumModule module) {
        return prefs.getString("ForumUserName_" + module.moduleId, null);
    }

    public void setForumUserName(ForumModule module, String userName) {
        put("ForumUserName_" + module.moduleId, userName);
    }

    public String getForumPassword(ForumModule module) {
        return prefs.getString("ForumPassword_" + module.moduleId, null);
    }

    public void setForumPassword(ForumModule module, String password) {
        put("ForumPassword_" + module.moduleId, password);
    }

    /**
     * A null value removes the key, so the getter falls back to its null default; for example
     * setForumPassword(module, null) deletes ForumPassword_ plus the module id.
     */
    private void put(String key, String value) {
        if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }
}
