/*
 * Stand-in for the card library's card header (outside code that no registry serves under this
 * name): written from this app's callers, with only what they use.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

/**
 * Abstract here; the card library's CardHeader is a concrete class whose setupInnerViewElements
 * also takes the parent ViewGroup.
 */
public abstract class CardHeader {
    /** The title. */
    public String mTitle;
    /** The layout the card view inflates for this header. */
    public final int layoutId;

    /** The card view inflates the header with its own context, so the given one is not kept. */
    public CardHeader(Context context, int layoutId) {
        this.layoutId = layoutId;
    }

    /** Sets up the inflated header layout. */
    public abstract void setupInnerViewElements(View view);
}
