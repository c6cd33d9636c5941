/*
 * Builds a new popup on each show call, with one row per item. Rows toggle a working copy of the
 * selected positions. OK dismisses the popup and passes that copy to the listener. The toggle view
 * turns to 180 degrees on show and back to 0 in the dismiss listener, so the arrow resets however
 * the popup closes, including outside touches.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormevio.accounting.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A drop-down list under a filter button where several rows can be ticked; OK hands the ticked
 * positions to the listener. The toggle view (the button's arrow) points up while it is open.
 */
public class MultiSelectPopup {

    public interface OnSelectListener {
        void onSelected(Set<Integer> selected);
    }

    public static class Item {
        final String iconName;
        final CharSequence name;
        final int color;

        public Item(String iconName, CharSequence name, int color) {
            this.iconName = iconName;
            this.name = name;
            this.color = color;
        }
    }

    private final Context context;
    private PopupWindow popupWindow;

    public MultiSelectPopup(Context context) {
        this.context = context;
    }

    public void show(View anchor, final View toggleView, List<Item> items, Set<Integer> selected,
                     final OnSelectListener listener) {
        // The field holds only one window, so an open popup is dismissed before it is replaced.
        // Its dismiss listener resets the toggle rotation, which is set again below.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // Rows edit this copy, not the caller's set, so closing by an outside touch leaves the
        // caller's selection unchanged. Positions are indexes into items.
        final Set<Integer> checked = new HashSet<>(selected);
        View content = LayoutInflater.from(context).inflate(R.layout.popup_multi_select, null);
        final ViewGroup list = (ViewGroup) content.findViewById(R.id.multi_select_list);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            Item item = items.get(i);
            final View row = inflater.inflate(R.layout.list_multi_select_item, list, false);
            JZImageView icon = (JZImageView) row.findViewById(R.id.multi_select_icon);
            // A row without an icon name hides the icon with GONE, so the name moves into its
            // space.
            if (TextUtils.isEmpty(item.iconName)) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setImageName(item.iconName, item.color);
            }
            TextView name = (TextView) row.findViewById(R.id.multi_select_name);
            name.setText(item.name);
            name.setTextColor(item.color);
            final View check = row.findViewById(R.id.multi_select_check);
            check.setVisibility(checked.contains(position) ? View.VISIBLE : View.INVISIBLE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove returns false when the position was not ticked, so one call unticks
                    // it or else ticks it. With {0, 2}, clicking 2 leaves {0} and clicking 1 gives
                    // {0, 1, 2}.
                    if (!checked.remove(position)) {
                        checked.add(position);
                    }
                    check.setVisibility(checked.contains(position) ? View.VISIBLE : View.INVISIBLE);
                }
            });
            list.addView(row);
        }
        content.findViewById(R.id.multi_select_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first runs the dismiss listener, which turns the arrow back before
                // the listener receives the result.
                popupWindow.dismiss();
                if (listener != null) {
                    listener.onSelected(checked);
                }
            }
        });
        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Focusable plus outside-touchable lets a touch outside dismiss the popup. The transparent
        // background lets the layout's own background show.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (toggleView != null) {
                    toggleView.setRotation(0f);
                }
            }
        });
        if (toggleView != null) {
            toggleView.setRotation(180f);
        }
        popupWindow.showAsDropDown(anchor);
    }
}
