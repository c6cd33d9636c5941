/*
 * Shows a book's categories in a RecyclerView as one row per category, followed by one fixed
 * explanation row at the end. setCategories replaces the list and stores the book id and types.
 * The row click listener later passes those values, with the clicked category's id, to the
 * category manage screen. getItemViewType decides the row kind from the position alone, and both
 * onCreateViewHolder and onBindViewHolder rely on that choice.
 */
package com.lormevio.accounting.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.CategoryItem;
import com.lormevio.accounting.jz.chargeCategory.CategoryManageActivity;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter {

    private List<CategoryItem> items;
    private String booksId;
    private int bookType;
    private int categoryType;
    private final Context context;

    public CategoryAdapter(Context context) {
        this.items = new ArrayList<>();
        this.context = context;
    }

    /**
     * The list is copied into the adapter's own list, so later changes to the caller's list do not
     * affect it. The book's id, book and category type are kept for the manage screen.
     */
    public void setCategories(List<CategoryItem> items, String booksId, int bookType, int categoryType) {
        this.booksId = booksId;
        this.bookType = bookType;
        this.categoryType = categoryType;
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        ViewHolder viewHolder;
        if (type == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.view_parent_category, viewGroup, false);
            final ParentCategoryViewHolder parentHolder = new ParentCategoryViewHolder(view);
            viewHolder = parentHolder;
            parentHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, not captured at bind time, so
                    // it stays correct after the list changes. The range check also rejects
                    // NO_POSITION (-1) and the trailing explanation row.
                    int position = parentHolder.getAdapterPosition();
                    if (position >= 0 && position < items.size()) {
                        CategoryItem category = items.get(position);
                        String categoryId = category.getCategoryId();
                        context.startActivity(CategoryManageActivity.createIntent(context, categoryId, booksId, bookType, categoryType));
                    }
                }
            });
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.view_category_explain, viewGroup, false);
            // The explanation row has static content, so an anonymous holder with no fields is
            // enough.
            viewHolder = new RecyclerView.ViewHolder(view) {
            };
        }
        return viewHolder;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        int type = getItemViewType(position);
        // The explanation row has no data to bind, and items.get would fail for it because its
        // position equals items.size().
        if (type == 1) return;
        CategoryItem item = items.get(position);
        ParentCategoryViewHolder holder = (ParentCategoryViewHolder) viewHolder;
        // The title is followed by the count in full-width parentheses, e.g. a title with a count
        // of 5 shows the title then （5）.
        holder.nameView.setText(item.getTitle() + "（" + item.getCount() + "）");
    }

    @Override
    public int getItemCount() {
        // One extra row is added for the trailing explanation. With 3 categories the count is 4:
        // positions 0 to 2 are categories and position 3 is the explanation. An empty list still
        // shows the explanation row.
        return 1 + items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a category row and type 1 is the explanation row; any position at or past
        // items.size() maps to 1.
        if (position >= 0 && position < items.size()) return 0;
        return 1;
    }

    static class ParentCategoryViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;

        public ParentCategoryViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_name);
        }
    }
}
