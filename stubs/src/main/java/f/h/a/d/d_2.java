// Stand-in for the bottom-sheet menu view of an unknown library: lists a menu resource's items as rows.
package f.h.a.d;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

public class d_2 extends LinearLayout {

    public enum c_2 {
        LIST
    }

    public interface d_3 {
        boolean onMenuItemClick(MenuItem item);
    }

    private final String title;
    private final d_3 listener;
    private final boolean dark;

    public d_2(Context context, c_2 mode, String title, d_3 listener, boolean dark) {
        super(context);
        this.title = title;
        this.listener = listener;
        this.dark = dark;
        setOrientation(VERTICAL);
    }

    /**
     * Shows one row per visible item of the menu resource, less the hidden ids.
     */
    public void g(int menuRes, List<Integer> hiddenIds) {
        removeAllViews();
        PopupMenu popup = new PopupMenu(getContext(), this);
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(menuRes, menu);

        if (title != null) {
            TextView header = createRow(title);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            addView(header);
        }

        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible() || (hiddenIds != null && hiddenIds.contains(item.getItemId()))) {
                continue;
            }
            TextView row = createRow(item.getTitle());
            row.setTag(item.getItemId());
            row.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onMenuItemClick(item);
                }
            });
            addView(row);
        }
    }

    private TextView createRow(CharSequence text) {
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTextColor(dark ? Color.WHITE : Color.BLACK);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinHeight((int) (48 * density));
        row.setPadding(padding, 0, padding, 0);
        row.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }
}
