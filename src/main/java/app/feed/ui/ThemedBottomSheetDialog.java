package app.feed.ui;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The bottom sheet of the item menu, in the light or dark sheet style.
 */
public class ThemedBottomSheetDialog extends BottomSheetDialog {

    public ThemedBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
