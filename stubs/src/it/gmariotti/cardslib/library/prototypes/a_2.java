/*
 * Stand-in for the card library's list card and its rows (outside code that no registry serves
 * under these names): written from this app's callers, with only what they use.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.ArrayList;
import java.util.List;

public abstract class a_2 extends b_2 {
    /** The rows, as c() made them. */
    public List<c_2> children = new ArrayList<c_2>();
    /** A card option that b() sets; nothing here reads it. */
    protected boolean option;

    public a_2(Context context) {
        super(context);
    }

    /** Builds the card: its header, its options, then its rows. */
    public void w() {
        header = a();
        b();
        children = c();
    }

    public void a(boolean option) {
        this.option = option;
    }

    protected abstract i a();

    protected abstract void b();

    protected abstract List<c_2> c();

    /** Sets up a row's view, inflated from the layout d() names. */
    public abstract View a(c_2 item, View view);

    public abstract int d();

    /** A row. */
    public interface c_2 {
    }

    /** Called with the row that was tapped. */
    public interface d_2 {
        void a(c_2 row);
    }

    /** A row of a card that calls its listener when tapped. */
    public static class a_3 implements c_2 {
        public d_2 listener;

        public a_3(b_2 card) {
        }

        public void a(d_2 listener) {
            this.listener = listener;
        }
    }
}
