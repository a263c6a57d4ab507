// A small stand-in for the cardslib library, with only the members the fragments call.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/**
 * Shows a card: its header, then for a CardWithList one row per list object; a row tap calls the
 * object's listener.
 */
public class CardViewNative extends FrameLayout {
    protected Card mCard;

    public CardViewNative(Context context) {
        super(context);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Card getCard() {
        return mCard;
    }

    public void setCard(Card card) {
        mCard = card;
        buildViews();
    }

    /**
     * Replaces the card and rebuilds the views.
     */
    public void replaceCard(Card card) {
        setCard(card);
    }

    /**
     * Builds only a plain column: the inflated header, then one row per child. The library's card
     * view also draws the card frame and handles expand and collapse, which this stub leaves out.
     */
    protected void buildViews() {
        removeAllViews();
        if (mCard == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        CardHeader header = mCard.getCardHeader();
        if (header != null) {
            View headerView = inflater.inflate(header.getInnerLayout(), content, false);
            content.addView(headerView);
            header.setupInnerViewElements(content, headerView);
        }

        if (mCard instanceof CardWithList) {
            CardWithList card = (CardWithList) mCard;
            final LinearListView list = new LinearListView(getContext());
            content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            List<CardWithList.ListObject> children = card.getChildren();
            for (int i = 0; i < children.size(); i++) {
                final int position = i;
                final CardWithList.ListObject object = children.get(i);
                View row = inflater.inflate(card.getChildLayoutId(), list, false);
                row = card.setupChildView(i, object, row, list);
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CardWithList.OnItemClickListener listener = object.getOnItemClickListener();
                        if (listener != null) {
                            listener.onItemClick(list, view, position, object);
                        }
                    }
                });
                list.addView(row);
            }
        }
    }
}
