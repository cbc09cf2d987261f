/*
 * Stand-in for the card library's card (outside code that no registry serves under this name):
 * written from this app's callers, with only what they use.
 */
package it.gmariotti.cardslib.library.a;

import android.content.Context;

public class b_2 {
    /** The context the card was made with; subclasses make their header with it. */
    protected final Context v;
    /** The header the card view shows above the rows, if the card has one. */
    public i header;

    public b_2(Context context) {
        this.v = context;
    }
}
