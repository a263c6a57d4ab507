/*
 * Converts dp to pixels by display density and truncates: 3 dp at density 1.5 gives 4.5, then 4.
 */
package app.feed.support;

import android.content.Context;
import android.util.TypedValue;

public final class DimenUtils {
    private DimenUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
