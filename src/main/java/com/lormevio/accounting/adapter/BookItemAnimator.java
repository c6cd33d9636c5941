package com.lormevio.accounting.adapter;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animations of the drawer's book list: books are added, removed and moved with the default
 * animations, while a changed book is redrawn in place rather than cross-faded.
 */
public class BookItemAnimator extends DefaultItemAnimator {
    public BookItemAnimator() {
        // A changed row keeps its holder and is rebound in place.
        setSupportsChangeAnimations(false);
    }
}
