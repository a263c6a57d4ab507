/*
 * Tints a menu item's icon with a colour resource; an item without an icon is left unchanged.
 */
package app.feed.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public final class MenuUtils {
    private MenuUtils() {
    }

    public static void setIconTint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate() gives this icon its own state, so the tint does not spread to other uses of
            // the same drawable.
            icon = DrawableCompat.wrap(icon).mutate();
            DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
            item.setIcon(icon);
        }
    }
}
