/*
 * Colours the main toolbar with the theme's action bar colour, and picks black or white title and
 * subtitle text through ColorUtils for contrast.
 */
package app.feed.store;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

import com.appyet.context.ApplicationContext;

import app.feed.util.ColorUtils;
import go.ksa.shopping.R;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Colours the activity's toolbar (if it has the main toolbar) with the theme's action bar colour.
     */
    public static void apply(Activity activity) {
        if (activity == null) {
            return;
        }
        Toolbar toolbar = activity.findViewById(R.id.ui_toolbar);
        if (toolbar == null) {
            return;
        }
        // Assumes the application object is an ApplicationContext; otherwise the cast throws.
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        int color = appContext.theme.getThemeColors().ActionBarBgColor;
        // Pure blue gives a luminance of 0.114, so the text is white.
        int textColor = ColorUtils.getContrastColor(color);
        toolbar.setBackgroundColor(color);
        toolbar.setTitleTextColor(textColor);
        toolbar.setSubtitleTextColor(textColor);
    }
}
