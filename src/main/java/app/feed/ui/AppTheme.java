/*
 * Holds the app's colours. The action bar colour is read once from colorPrimary when the theme is
 * built. Light or dark is read from the settings on each call, so a changed setting shows without
 * a new AppTheme. Snackbars get swapped colours in each mode, and the action text is always the
 * accent colour.
 */
package app.feed.ui;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.appyet.context.ApplicationContext;
import com.google.android.material.snackbar.Snackbar;

import go.ksa.shopping.R;

/**
 * The app's colours: light or dark (from the settings) and the action bar colour.
 */
public class AppTheme {

    public static class ThemeColors {
        public int ActionBarBgColor;
    }

    private final Context context;
    private final ThemeColors themeColors = new ThemeColors();

    public AppTheme(Context context) {
        this.context = context;
        themeColors.ActionBarBgColor = ContextCompat.getColor(context, R.color.colorPrimary);
    }

    public boolean isDarkTheme() {
        // The context must be the ApplicationContext, whose settings hold the dark flag; any other
        // context fails the cast.
        return ((ApplicationContext) context).settings.isDarkTheme();
    }

    public ThemeColors getThemeColors() {
        return themeColors;
    }

    public void styleSnackbar(Snackbar snackbar) {
        if (isDarkTheme()) {
            snackbar.setBackgroundTint(ContextCompat.getColor(context, R.color.main_background_light));
            snackbar.setTextColor(ContextCompat.getColor(context, R.color.theme_light_title));
        } else {
            snackbar.setBackgroundTint(ContextCompat.getColor(context, R.color.theme_light_title));
            snackbar.setTextColor(ContextCompat.getColor(context, R.color.white));
        }
        snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.colorAccent));
    }
}
