/*
 * Builds each book row as a plain TextView in code, with no layout file. The row whose book id
 * matches the current book gets a trailing check mark and its own colour. The list is copied at
 * construction, so later changes to the caller's list are not seen. A tap resolves the row's
 * position at click time and passes that book to the listener.
 */
package com.lormevio.accounting.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.adapter.BaseViewHolder;
import com.lormevio.accounting.db.AccountBook;

import java.util.ArrayList;
import java.util.List;

/**
 * Book chooser rows (53dp each): the book names, the current book marked; a tap reports the book.
 */
public class AccountBookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final AccountBook current;
    private final List<AccountBook> books = new ArrayList<>();
    private final OnBookSelectedListener listener;

    public AccountBookAdapter(Context context, AccountBook current, List<AccountBook> books, OnBookSelectedListener listener) {
        this.context = context;
        this.current = current;
        if (books != null) {
            this.books.addAll(books);
        }
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        float density = context.getResources().getDisplayMetrics().density;
        TextView row = new TextView(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Sizes are scaled by screen density: at density 2.0 the side padding is 40 px and the row
        // height is 53 * 2 = 106 px.
        row.setPadding((int) (20 * density), 0, (int) (20 * density), 0);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (53 * density)));
        return new BaseViewHolder(row);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        AccountBook book = books.get(position);
        // TextUtils.equals accepts null ids, and a null current book marks no row.
        boolean isCurrent = current != null && TextUtils.equals(current.getBooksId(), book.getBooksId());
        TextView row = (TextView) holder.itemView;
        row.setText(isCurrent ? book.getName() + "  ✓" : book.getName());
        row.setTextColor(isCurrent ? 0xFFF5A623 : 0xFF333333);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, so a moved
                // row reports the book now at that place; taps that give NO_POSITION are ignored.
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onBookSelected(books.get(pos));
                }
            }
        });
    }

    public interface OnBookSelectedListener {
        void onBookSelected(AccountBook book);
    }
}
