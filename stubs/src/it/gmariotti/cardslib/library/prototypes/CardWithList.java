/*
 * Stand-in for the card library's list card and its rows (outside code that no registry serves
 * under these names): written from this app's callers, with only what they use.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.ArrayList;
import java.util.List;

public abstract class CardWithList extends Card {
    /** The rows, as initChildren() made them. */
    public List<ListObject> children = new ArrayList<ListObject>();
    /** A card option that initCard() sets; nothing here reads it. */
    protected boolean option;

    public CardWithList(Context context) {
        super(context);
    }

    /** Builds the card: its header, its options, then its rows. */
    public void init() {
        header = initCardHeader();
        initCard();
        children = initChildren();
    }

    public void a(boolean option) {
        this.option = option;
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    /** Sets up a row's view, inflated from the layout getChildLayoutId() names. */
    public abstract View setupChildView(ListObject item, View view);

    public abstract int getChildLayoutId();

    /** A row. */
    public interface ListObject {
    }

    /** Called with the row that was tapped. */
    public interface OnItemClickListener {
        /**
         * The card library's listener also receives the list view, the row's view and its
         * position; here it gets only the row.
         */
        void onItemClick(ListObject row);
    }

    /** A row of a card that calls its listener when tapped. */
    public static class DefaultListObject implements ListObject {
        public OnItemClickListener listener;

        /**
         * Ignores the card, unlike the card library's DefaultListObject, which keeps it as the
         * row's parent card.
         */
        public DefaultListObject(Card card) {
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }
}
