/*
 * Shows account books as gradient tiles with their names stacked one character per line, and lets
 * the user tap tiles to add or remove books from a selection list. The selection is held apart
 * from the adapter's data and is matched with contains and remove, so it relies on AccountBook's
 * equals. selectAll and setSelectedBooks refill the same list in place, so the list handed out by
 * getSelectedBooks stays the live selection.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class AccountBookSelectAdapter extends BaseRecyclerAdapter<AccountBook> {

    /**
     * Kept as one instance for the adapter's life; every change clears and refills it rather than
     * replacing it.
     */
    private ArrayList<AccountBook> selectedBooks = new ArrayList<>();


    public AccountBookSelectAdapter(Context context) {
        super(context);
    }

    public AccountBookSelectAdapter(List<AccountBook> list, Context context) {
        super(list, context);
    }

    public ArrayList<AccountBook> getSelectedBooks() {
        return selectedBooks;
    }

    /**
     * A null argument is ignored and the current selection stays. Otherwise the entries are copied
     * in, so later changes to the caller's list do not reach the adapter.
     */
    public void setSelectedBooks(ArrayList<AccountBook> selectedBooks) {
        if (selectedBooks != null) {
            this.selectedBooks.clear();
            this.selectedBooks.addAll(selectedBooks);
        }
    }

    /**
     * Compares counts only, so it is true whenever the selection has as many entries as the data,
     * e.g. 3 selected of 3 books.
     */
    public boolean isAllSelected() {
        return selectedBooks.size() == getData().size();
    }

    /**
     * Clearing first means an unchecked call leaves nothing selected; every row is then redrawn to
     * update its check mark.
     */
    public void selectAll(boolean checked) {
        selectedBooks.clear();
        if (checked) {
            selectedBooks.addAll(getData());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemLayout(int viewType) {
        return R.layout.item_select_books;
    }

    @Override
    public void bindItem(BaseViewHolder holder, final AccountBook book, final int position) {
        View booksBack = holder.findView(R.id.books_back);
        // The first two entries are used as the gradient's two colors, so the parsed array must
        // hold at least two.
        int[] colors = AppUtils.parseGradientColors(book.getColor());
        GradientBackgroundDrawable drawable = new GradientBackgroundDrawable(context, colors[0], colors[1], false, true);
        int corner = (int) context.getResources().getDimension(R.dimen.def_corner_radius);
        drawable.setShadowSize(0);
        drawable.setCornerRadius(corner);
        booksBack.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        booksBack.setBackgroundDrawable(drawable);
        // A newline goes before each character after the first, e.g. "Food" becomes "F\no\no\nd".
        // A low surrogate gets no newline, so a surrogate pair such as an emoji stays on one line.
        StringBuilder nameBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(book.getName())) {
            for (char chr : book.getName().toCharArray()) {
                if (nameBuilder.length() > 0 && !Character.isLowSurrogate(chr)) {
                    nameBuilder.append("\n");
                }
                nameBuilder.append(chr);
            }
        }
        holder.setText(R.id.account_name, nameBuilder.toString());
        final View checkView = holder.findView(R.id.iv_check);
        // The check mark's visibility doubles as the row's selection state, which the click
        // handler reads back.
        checkView.setVisibility(selectedBooks.contains(book) ? View.VISIBLE : View.GONE);
        holder.setOnClickListener(R.id.books_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles by the mark's visibility instead of querying the list. The two agree
                // because every bind sets the mark from selectedBooks. The row is then refreshed
                // at the position captured when it was bound.
                if (checkView.getVisibility() == View.VISIBLE) {
                    selectedBooks.remove(book);
                } else {
                    selectedBooks.add(book);
                }
                notifyItemChanged(position);
            }
        });
    }
}
