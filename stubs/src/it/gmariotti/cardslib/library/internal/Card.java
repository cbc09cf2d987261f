/*
 * Stand-in for the card library's card (outside code that no registry serves under this name):
 * written from this app's callers, with only what they use.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {
    /** The context the card was made with; subclasses make their header with it. */
    protected final Context mContext;
    /** The header the card view shows above the rows, if the card has one. */
    public CardHeader header;

    public Card(Context context) {
        this.mContext = context;
    }
}
