// A small stand-in for the cardslib library, with only the members the fragments call.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/**
 * A card: a context and an optional header. CardViewNative builds its views.
 */
public class Card {
    protected Context mContext;
    protected CardHeader mCardHeader;

    public Card(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void addCardHeader(CardHeader cardHeader) {
        mCardHeader = cardHeader;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }
}
