/*
 * Shows account books as a selectable list of titles and reports the chosen book to a listener.
 * setBooks replaces the list and sets the highlighted row, and a tap on another row moves the
 * highlight and calls OnAccountBookSelectListener with that row's book. selectedPosition is the
 * only selection state: onBindViewHolder compares each position with it to pick the title colour,
 * and every change rebinds all rows.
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
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Logger;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;

import java.util.ArrayList;
import java.util.List;

public class AccountBookTitleAdapter extends RecyclerView.Adapter<AccountBookTitleAdapter.AccountBookTitleViewHolder> {

    /**
     * Row index of the highlighted book; -1 highlights nothing until setBooks or a tap sets it.
     */
    private int selectedPosition = -1;

    /**
     * Kept as the adapter's own list, so later changes to the caller's list do not reach the rows.
     */
    private List<AccountBook> books = new ArrayList<>();

    private Context context;

    private Logger logger = new Logger("AccountBooksTitleAdapter");

    private OnAccountBookSelectListener listener;

    public AccountBookTitleAdapter(Context context) {
        this.context = context;
    }

    public void setOnBookSelectListener(OnAccountBookSelectListener listener)
    {
        this.listener=listener;
    }


    /**
     * A null list is ignored and leaves both the rows and the selection as they were. currBook is
     * a row index used as given, and no listener is called here.
     */
    public void setBooks(List<AccountBook> books,int currBook) {
        if (books != null) {
            this.books.clear();
            this.books.addAll(books);
            this.selectedPosition=currBook;
            notifyDataSetChanged();
        }
    }

    @Override
    public AccountBookTitleAdapter.AccountBookTitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=LayoutInflater.from(context).inflate(R.layout.item_account_book_title,parent,false);
        final AccountBookTitleAdapter.AccountBookTitleViewHolder holder=new AccountBookTitleAdapter.AccountBookTitleViewHolder(view);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos=holder.getAdapterPosition();
                // NO_POSITION means the holder no longer maps to a row. Tapping the row that is
                // already highlighted does nothing, so the listener is not called twice for the
                // same book.
                if(pos!=RecyclerView.NO_POSITION && pos!=selectedPosition)
                {
                    selectedPosition=pos;
                    // Rebinds every row so the old row loses the highlight colour and the new row
                    // gets it.
                    notifyDataSetChanged();
                    if(listener!=null)
                    {
                        listener.onSelected(books.get(selectedPosition));
                    }
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(AccountBookTitleAdapter.AccountBookTitleViewHolder holder, int position) {

        AccountBook book=books.get(position);
        holder.titleView.setText(book.getName());
        // BooksType rows get the normal books icon, and every other AccountBook gets the shared
        // icon.
        if(book instanceof BooksType)
        {
            holder.iconView.setImageResource(R.drawable.ic_books_normal);
        }else{
            holder.iconView.setImageResource(R.drawable.ic_books_share);
        }

        // Colours are looked up from the current skin on each bind, so a skin change shows on rows
        // as they are next bound.
        SkinResources resources=SkinManager.getInstance().getInnerResources();

        int colorThird=resources.getColor("skin_color_text_third");

        int colorPrimary=resources.getColor("skin_color_text_primary");

        if(position==selectedPosition)
        {
            holder.titleView.setTextColor(colorThird);
        }else{
            holder.titleView.setTextColor(colorPrimary);
        }
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    public interface OnAccountBookSelectListener
    {
        void onSelected(AccountBook book);
    }

    static class AccountBookTitleViewHolder extends RecyclerView.ViewHolder
    {
        TextView titleView;
        JZImageView iconView;
        public AccountBookTitleViewHolder(View itemView) {
            super(itemView);
            titleView=itemView.findViewById(R.id.tv_books_title);
            iconView=itemView.findViewById(R.id.book_type_icon);
        }
    }
}
