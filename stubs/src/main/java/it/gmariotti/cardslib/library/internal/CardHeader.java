// A small stand-in for the cardslib library, with only the members the fragments call.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A card header inflated from its inner layout; subclasses fill it in setupInnerViewElements.
 */
public class CardHeader {
    protected Context mContext;
    protected int mInnerLayout;
    protected String mTitle;

    public CardHeader(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public Context getContext() {
        return mContext;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Called with the inflated header view each time the card view is built.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
