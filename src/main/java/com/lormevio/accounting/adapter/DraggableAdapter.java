package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.helper.ItemTouchHelperAdapter;
import android.support.v7.helper.SimpleItemTouchHelperCallback;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.lormevio.accounting.data.AccountBookDraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter of account-book tiles that the user reorders by dragging (long press). It attaches its
 * own drag helper to the list it is made for; a move swaps the books one step at a time.
 */
public abstract class DraggableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

    protected final List<AccountBookDraft> data = new ArrayList<>();
    private final RecyclerView recyclerView;
    private final SimpleItemTouchHelperCallback itemTouchCallback;

    public DraggableAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        itemTouchCallback = new SimpleItemTouchHelperCallback(this);
        // The helper is attached here, so each adapter needs its own list and is made once per
        // list.
        new ItemTouchHelper(itemTouchCallback).attachToRecyclerView(recyclerView);
    }

    public Context getContext() {
        return recyclerView.getContext();
    }

    public SimpleItemTouchHelperCallback getItemTouchCallback() {
        return itemTouchCallback;
    }

    /** Shows these books, or adds them after the shown ones when {@code append} is true. */
    public void setBookList(List<AccountBookDraft> books, boolean append) {
        if (!append) {
            data.clear();
        }
        if (books != null) {
            data.addAll(books);
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Adjacent swaps shift the books in between. Example: moving from 1 to 4 on [A,B,C,D,E]
        // gives [A,C,D,E,B], not a swap of B and E.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(data, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(data, i, i - 1);
            }
        }
        // A single move notice matches the shifted range.
        notifyItemMoved(fromPosition, toPosition);
        // True tells the drag helper that the move was applied.
        return true;
    }
}
