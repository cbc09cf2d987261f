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

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.prototypes.a_2;

public class CardViewNative extends LinearLayout {
    private b_2 card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public b_2 getCard() {
        return card;
    }

    /** Shows the card: its header, then one row per child of a list card. */
    public void setCard(b_2 card) {
        this.card = card;
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (card.header != null) {
            View header = inflater.inflate(card.header.layoutId, this, false);
            card.header.a(header);
            addView(header);
        }
        if (card instanceof a_2) {
            a_2 list = (a_2) card;
            for (final a_2.c_2 item : list.children) {
                View row = list.a(item, inflater.inflate(list.d(), this, false));
                if (item instanceof a_2.a_3 && ((a_2.a_3) item).listener != null)
                    row.setOnClickListener(view -> ((a_2.a_3) item).listener.a(item));
                addView(row);
            }
        }
    }

    /** Replaces the card shown. */
    public void a(b_2 card) {
        setCard(card);
    }
}
