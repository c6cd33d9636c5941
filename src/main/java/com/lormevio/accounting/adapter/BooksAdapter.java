/*
 * Shows a list of account books with a check mark on one row and lets a tap make another book the
 * current one. setData fills the adapter's own copy of the books and the checked position. Each
 * row's tap reads its live position and calls selectBook, which moves the check, stores the book
 * on the current user's UserExtra, saves it and posts a book action event.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.BookActionEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The books a record can be kept in (the add-record page's book popup). Tapping a book makes it
 * the current book, saves that, and posts a {@link BookActionEvent} of type 2.
 */
public class BooksAdapter extends RecyclerView.Adapter<BooksAdapter.BookHolder> {

    private final Context context;
    private final List<AccountBook> books = new ArrayList<>();
    private int selectedIndex = -1;

    public BooksAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the books into the adapter's own list, so later changes to the caller's list do not
     * show; a null list leaves it empty. selectedIndex is a position in this new list, and -1
     * checks no row.
     */
    public void setData(List<AccountBook> books, int selectedIndex) {
        this.books.clear();
        if (books != null) {
            this.books.addAll(books);
        }
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public BookHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BookHolder(LayoutInflater.from(context).inflate(R.layout.item_select_books, parent, false));
    }

    @Override
    public void onBindViewHolder(final BookHolder holder, int position) {
        AccountBook book = books.get(position);
        holder.name.setText(book.getName());
        // INVISIBLE rather than GONE keeps the check's space, so names stay aligned whether or not
        // a row is checked.
        holder.check.setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens rather than captured at bind time,
                // because rows can move after binding; NO_POSITION means the row has no valid
                // place in the list.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    selectBook(pos);
                }
            }
        });
    }

    /**
     * The full refresh clears the old check and draws the new one. The save is subscribed with no
     * callbacks and the event is posted straight after, so nothing here waits for or reports the
     * save's result.
     */
    private void selectBook(int position) {
        selectedIndex = position;
        notifyDataSetChanged();
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        userExtra.setAccountBook(books.get(position));
        DataManager.getInstance().getUserExtraService().updateUserExtra(context, userExtra)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe();
        JZApp.getEBus().post(new BookActionEvent(2, false));
    }

    static class BookHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final View check;

        BookHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.account_name);
            check = itemView.findViewById(R.id.iv_check);
        }
    }
}
