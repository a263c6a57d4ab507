// A small stand-in for the cardslib library, with only the members the fragments call.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

/**
 * A card with a header and one row per list object; init() builds both.
 */
public abstract class CardWithList extends Card {
    protected List<ListObject> mChildren = new ArrayList<>();

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        CardHeader header = initCardHeader();
        if (header != null) {
            addCardHeader(header);
        }
        List<ListObject> children = initChildren();
        mChildren = children != null ? children : new ArrayList<ListObject>();
        initCard();
    }

    public List<ListObject> getChildren() {
        return mChildren;
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent);

    public abstract int getChildLayoutId();

    /**
     * The library's list objects also carry an object id and swipe settings. Here only the parent
     * card and the click listener remain.
     */
    public interface ListObject {
        Card getParentCard();

        OnItemClickListener getOnItemClickListener();
    }

    public static class DefaultListObject implements ListObject {
        protected Card mParentCard;
        protected OnItemClickListener mOnItemClickListener;

        public DefaultListObject(Card parentCard) {
            mParentCard = parentCard;
        }

        @Override
        public Card getParentCard() {
            return mParentCard;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return mOnItemClickListener;
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            mOnItemClickListener = onItemClickListener;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }
}
