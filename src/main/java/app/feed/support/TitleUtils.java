package app.feed.support;

import android.content.Context;

public final class TitleUtils {
    private TitleUtils() {
    }

    /**
     * A title that names a string resource ("@string/name") in the app's language; any other
     * title as it is.
     */
    public static String localize(Context context, String title) {
        if (title != null && title.startsWith("@string/")) {
            int id = context.getResources().getIdentifier(title.substring(8), "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return title;
    }
}
