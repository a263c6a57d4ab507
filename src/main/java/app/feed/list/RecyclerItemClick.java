/*
 * Adds tap and long-press handling to a RecyclerView's rows so the adapter does not have to. of()
 * returns the instance kept in the recycler's tag, or creates one whose constructor stores itself
 * there and registers an attach listener. Each row view gets the two shared view listeners when it
 * is attached. A tap resolves the row's adapter position and forwards it to whichever item
 * listener is currently set.
 */
package app.feed.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import go.ksa.shopping.R;

/**
 * Tap and long press on the rows of a RecyclerView. One instance per recycler, kept in its tag.
 */
public class RecyclerItemClick {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = getPosition(v);
            // A tap is dropped when no listener is set, or when the row has no adapter position,
            // for example while it is being removed.
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClicked(recyclerView, position, v);
            }
        }
    };

    private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = getPosition(v);
            if (onItemLongClickListener != null && position != RecyclerView.NO_POSITION) {
                return onItemLongClickListener.onItemLongClicked(recyclerView, position, v);
            }
            // Returning false leaves the long press unconsumed, so the view's normal handling
            // continues.
            return false;
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Set on each attach, so both new and recycled row views carry the listeners; nothing
            // is undone on detach.
            view.setOnClickListener(onClickListener);
            view.setOnLongClickListener(onLongClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    private RecyclerItemClick(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.ui_item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    public static RecyclerItemClick of(RecyclerView recyclerView) {
        // Reusing the tagged instance keeps one attach listener per recycler. A second of() call
        // returns the same object, and its setters replace the earlier listeners.
        RecyclerItemClick support = (RecyclerItemClick) recyclerView.getTag(R.id.ui_item_click_support);
        if (support == null) {
            support = new RecyclerItemClick(recyclerView);
        }
        return support;
    }

    public RecyclerItemClick setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public RecyclerItemClick setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }

    private int getPosition(View v) {
        RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(v);
        // The adapter position can differ from the layout position while adapter changes are still
        // pending.
        return holder == null ? RecyclerView.NO_POSITION : holder.getAdapterPosition();
    }
}
