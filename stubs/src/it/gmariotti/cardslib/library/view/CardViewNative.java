/*
 * Stand-in for the card library's card view (outside code that no registry serves under this
 * name): written from this app's callers, with only what they use.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

/**
 * The card library's view is a CardView subclass; this one lays the header and each row straight
 * out as its own children.
 */
public class CardViewNative extends LinearLayout {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return card;
    }

    /** Shows the card: its header, then one row per child of a list card. */
    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (card.header != null) {
            View header = inflater.inflate(card.header.layoutId, this, false);
            card.header.setupInnerViewElements(header);
            addView(header);
        }
        if (card instanceof CardWithList) {
            CardWithList list = (CardWithList) card;
            for (final CardWithList.ListObject item : list.children) {
                View row = list.setupChildView(item, inflater.inflate(list.getChildLayoutId(), this, false));
                if (item instanceof CardWithList.DefaultListObject && ((CardWithList.DefaultListObject) item).listener != null)
                    row.setOnClickListener(view -> ((CardWithList.DefaultListObject) item).listener.onItemClick(item));
                addView(row);
            }
        }
    }

    /** Replaces the card shown. */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
