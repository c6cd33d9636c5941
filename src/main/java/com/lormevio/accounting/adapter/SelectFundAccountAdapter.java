/*
 * Keeps a multi-select list of fund account entries, storing each entry's selection in its visible
 * flag and mirroring it in a count and a list of selected entries. syncSelection rebuilds that
 * mirror from the flags, while the select and clear methods change flags and mirror together and
 * then redraw the list.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.category.CategoryItem;

import java.util.ArrayList;
import java.util.List;

public class SelectFundAccountAdapter extends ListBaseAdapter<CategoryItem> {

    private int selectedCount = 0;
    private List<CategoryItem> selectedItems = new ArrayList<>();

    public SelectFundAccountAdapter(Context context) {
        super(context);
    }

    /**
     * Call after items are loaded so that the count and the list match the flags already set on
     * them.
     */
    public void syncSelection() {
        selectedCount = 0;
        selectedItems.clear();
        for (CategoryItem item : getItems()) {
            if (item.isVisible()) {
                selectedCount++;
                selectedItems.add(item);
            }
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedCount = 0;
        selectedItems.clear();
        for (CategoryItem item : getItems()) {
            item.setVisible(false);
        }
        notifyDataSetChanged();
    }

    public void selectAll() {
        selectedItems.clear();
        for (CategoryItem item : getItems()) {
            item.setVisible(true);
            selectedItems.add(item);
        }
        selectedCount = getItems().size();
        notifyDataSetChanged();
    }

    public boolean deselectItem(CategoryItem item) {
        // The count is decremented without any check, so it stays accurate only when item is
        // currently selected; the method always returns true.
        selectedCount--;
        item.setVisible(false);
        selectedItems.remove(item);
        getItems().set(getItems().indexOf(item), item);
        notifyDataSetChanged();
        return true;
    }

    public void selectItem(CategoryItem item) {
        selectedCount++;
        item.setVisible(true);
        selectedItems.add(item);
        getItems().set(getItems().indexOf(item), item);
        notifyDataSetChanged();
    }

    /**
     * Compares the running count with the item count, so an empty list reports all selected.
     */
    public boolean isAllSelected() {
        return selectedCount == getItems().size();
    }

    public List<CategoryItem> getSelectedItems() {
        // Returns the live list, which later selection calls change.
        return selectedItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_sel_fund_account, parent, false);
        }
        TextView tvName = ViewFinder.get(convertView, R.id.fund_name);
        ImageView ivSelect = ViewFinder.get(convertView, R.id.ic_sel_fund);
        CategoryItem fundItem = getItems().get(position);
        tvName.setText(fundItem.getCode());
        // The icon follows the visible flag, which this adapter treats as the selection state.
        ivSelect.setImageResource(
                fundItem.isVisible() ? R.drawable.ic_book_edit_sel : R.drawable.ic_book_edit_nol);
        return convertView;
    }
}
