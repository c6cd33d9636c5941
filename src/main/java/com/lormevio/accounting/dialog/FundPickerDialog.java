package com.lormevio.accounting.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.category.CategoryItem;
import com.lormevio.accounting.ui.JZImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the fund account of a record from the user's accounts (a fund item holds the account id
 * as its name, the account name as its code and the colour icon as its tag). Selecting a position (by a tap,
 * by id or by position) tells the listener; a position merely checked (the transfer sides) does
 * not. With filterDefaultFund, entries without an account id are left out of the list.
 */
public class FundPickerDialog extends BaseBottomDialog {

    /**
     * The item is null, and position -1 or out of range, when nothing is selected.
     */
    public interface OnFundSelectListener {
        void onFundSelected(CategoryItem item, int position);
    }

    private final OnFundSelectListener listener;
    private final ViewGroup fundList;
    private final View emptyView;
    private final TextView titleView;
    /**
     * allFunds holds every item given; funds is the filtered view that positions refer to.
     */
    private List<CategoryItem> allFunds = new ArrayList<>();
    private List<CategoryItem> funds = new ArrayList<>();
    private boolean filterDefaultFund;
    private int selectedPosition = -1;

    public FundPickerDialog(Context context, OnFundSelectListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_fund_picker);
        fundList = (ViewGroup) findViewById(R.id.fund_list);
        emptyView = findViewById(R.id.fund_empty);
        titleView = (TextView) findViewById(R.id.fund_title);
        findViewById(R.id.fund_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setFilterDefaultFund(boolean filterDefaultFund) {
        if (this.filterDefaultFund != filterDefaultFund) {
            // The selection is kept by account id across the refilter. If the filter drops the
            // selected account, the position becomes -1. The listener is not told either way.
            String selectedId = getSelectedId();
            this.filterDefaultFund = filterDefaultFund;
            applyFilter();
            selectedPosition = indexOf(selectedId);
            bindFunds();
        }
    }

    /**
     * In a shared book the title says that the record is kept in the shared book.
     */
    public void setHasShareBooks(boolean hasShareBooks) {
        titleView.setText(hasShareBooks ? R.string.fund_picker_title_share : R.string.fund_picker_title);
    }

    /**
     * Shows the accounts and selects the one with selectedFundId, else the first one.
     */
    public void setFundList(List<CategoryItem> items, String selectedFundId) {
        // The list is copied, so later changes to the caller's list do not affect the dialog. A
        // null list counts as empty.
        allFunds = items == null ? new ArrayList<CategoryItem>() : new ArrayList<>(items);
        applyFilter();
        int index = indexOf(selectedFundId);
        // An unknown or null id falls back to the first entry. On an empty list the listener is
        // told null with position -1.
        setSelectedPosition(index == -1 && !funds.isEmpty() ? 0 : index);
    }

    /**
     * Checks the account last chosen in an earlier record, when it is in the list.
     */
    public void setLastChooseFundId(String fundId) {
        int index = indexOf(fundId);
        if (index != -1) {
            // This only checks the entry; the listener is not told.
            setCheckedPosition(index);
        }
    }

    public void selectFund(String fundId) {
        int index = indexOf(fundId);
        if (index != -1) {
            // An id that is not in the list leaves the selection as it was.
            setSelectedPosition(index);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        setCheckedPosition(position);
        if (listener != null) {
            // An out-of-range position still reaches the listener, as a null item.
            listener.onFundSelected(position >= 0 && position < funds.size() ? funds.get(position) : null, position);
        }
    }

    public void setCheckedPosition(int position) {
        selectedPosition = position;
        bindFunds();
    }

    private void applyFilter() {
        funds = new ArrayList<>(allFunds.size());
        for (CategoryItem item : allFunds) {
            // An empty or null name means the entry has no account id.
            if (!filterDefaultFund || !TextUtils.isEmpty(item.getName())) {
                funds.add(item);
            }
        }
    }

    private String getSelectedId() {
        return selectedPosition >= 0 && selectedPosition < funds.size() ? funds.get(selectedPosition).getName() : null;
    }

    /**
     * Matches on getName(), the account id, against the filtered list only.
     */
    private int indexOf(String fundId) {
        if (fundId == null) {
            return -1;
        }
        for (int i = 0; i < funds.size(); i++) {
            if (fundId.equals(funds.get(i).getName())) {
                return i;
            }
        }
        return -1;
    }

    private void bindFunds() {
        // The rows are rebuilt on every change of selection or list.
        fundList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < funds.size(); i++) {
            final int position = i;
            CategoryItem item = funds.get(i);
            View view = inflater.inflate(R.layout.list_fund_account_picker, fundList, false);
            ((TextView) view.findViewById(R.id.fund_name)).setText(item.getCode());
            ((JZImageView) view.findViewById(R.id.fund_logo)).setImageName(item.getTag());
            view.findViewById(R.id.fund_check).setVisibility(i == selectedPosition ? View.VISIBLE : View.INVISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap tells the listener and then closes the picker.
                    setSelectedPosition(position);
                    dismiss();
                }
            });
            fundList.addView(view);
        }
        emptyView.setVisibility(funds.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
