/*
 * Shows a single-choice list of item layouts. module, moduleId and listener are public fields set
 * by the caller before the dialog is built; module only decides the preselected row. Tapping a row
 * maps its index to a name in LAYOUTS, writes that name to the module's row in the database,
 * passes it to the listener and dismisses. A dismiss listener set through setOnDismissListener
 * runs after the default dismiss handling.
 */
package app.feed.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;

import app.feed.util.AppLog;
import go.ksa.shopping.R;

/**
 * The layout chooser of a module: lists the layouts the feed list knows, stores the choice for
 * the module and hands it to the listener.
 */
public class PlaybackSpeedDialog extends DialogFragment {

    /**
     * Must match the ui_layout_entries array in order and length, because a tapped row's index is
     * looked up here.
     */
    public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE", "CARD_MAGAZINE",
            "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2",
            "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};

    public interface Listener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public Listener listener;
    private DialogInterface.OnDismissListener onDismissListener;

    public static PlaybackSpeedDialog newInstance() {
        return new PlaybackSpeedDialog();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // -1 leaves no row checked, which happens for a null module or a layout that is not in
        // LAYOUTS.
        int checked = module == null ? -1 : Arrays.asList(LAYOUTS).indexOf(module.getLayout());
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(R.array.ui_layout_entries, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectLayout(LAYOUTS[which]);
                        dismiss();
                    }
                })
                .create();
    }

    public void selectLayout(String layout) {
        try {
            ApplicationContext appContext = (ApplicationContext) requireContext().getApplicationContext();
            // A null moduleId skips the database write, but the listener is still told.
            if (moduleId != null) {
                appContext.database.setModuleLayout(moduleId, layout);
            }
            if (listener != null) {
                listener.onLayoutSelected(layout);
            }
        } catch (Exception ex) {
            // A failed write is logged; in that case the listener is not called.
            AppLog.logError(ex);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
