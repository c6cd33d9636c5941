/*
 * Generic bottom-sheet list of string items with a check on the selected row, where each item can
 * map to an int from a parallel values array. Tapping a row moves the check, reports the mapped
 * value and its text to the listener and always dismisses. Selection is held as an index in
 * OptionAdapter, and the dialog converts between values and indices in both directions. The list
 * height is capped at a dimension resource after showing.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.skin.core.SkinManager;

public class OptionDialog extends BaseBottomDialog {

    private OptionAdapter adapter;
    private OnOptionSelectedListener listener;
    /**
     * Parallel to items; when null, a row's position is its value.
     */
    private int[] values;
    private View rootView;
    private float maxHeight;

    public OptionDialog(Context context, OnOptionSelectedListener listener, int[] values, String[] items) {
        super(context);
        // items is required, and values is optional but must have the same length, otherwise
        // construction throws.
        if (items == null || (values != null && values.length != items.length)) {
            throw new IllegalArgumentException();
        }
        this.listener = listener;
        // Shares AutoCycleDialog's layout, so the same title, list, close and root_view ids are
        // looked up.
        setContentView(R.layout.view_auto_account_cycle);
        rootView = findViewById(R.id.root_view);
        this.values = values;
        maxHeight = context.getResources().getDimension(R.dimen.bottom_dialog_max_height);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.items);
        adapter = new OptionAdapter(context, items, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (OptionDialog.this.listener != null) {
                    // With values {10, 20, 30}, tapping the second row reports 20 together with
                    // items[1].
                    OptionDialog.this.listener.onItemSelected(values == null ? position : values[position], items[position]);
                }
                // Dismisses even when no listener is set.
                dismiss();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void onDraw(Canvas c, final RecyclerView parent, RecyclerView.State state) {
                int childCount = parent.getChildCount();
                paint.setColor(SkinManager.getInstance().getSkinResources().getColor("skin_color_divider"));
                for (int i = 0; i < childCount; i++) {
                    View child = parent.getChildAt(i);
                    c.drawLine(parent.getPaddingLeft(), child.getTop(), parent.getWidth() - parent.getPaddingRight(), child.getTop(), paint);
                }
            }
        });
        recyclerView.setAdapter(adapter);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    /**
     * The index starts at 0, so before any selection this returns values[0], or 0 when there are
     * no values.
     */
    public int getSelectedValue() {
        int index = adapter.getSelectedIndex();
        return values != null ? values[index] : index;
    }

    @Override
    public void show() {
        super.show();
        limitHeight();
    }

    /**
     * Posted so the measured height exists; it only shrinks the root to maxHeight.
     */
    private void limitHeight() {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (rootView.getHeight() > maxHeight) {
                    ViewGroup.LayoutParams params = rootView.getLayoutParams();
                    params.height = (int) maxHeight;
                    rootView.setLayoutParams(params);
                }
            }
        });
    }

    public String getSelectedText() {
        return adapter.getSelectedItem();
    }

    /**
     * Finds the first index holding the value, for example 20 in {10, 20, 30} gives index 1. When
     * no value matches, the argument itself is used as the index.
     */
    public void setSelectedValue(int selected) {
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] == selected) {
                    selected = i;
                    break;
                }
            }
        }
        adapter.setSelectedIndex(selected);
    }

    static class OptionAdapter extends RecyclerView.Adapter {
        /**
         * Defaults to 0, so the first row is checked until something else is selected.
         */
        private int selectedIndex;
        private String[] items;
        private AdapterView.OnItemClickListener clickListener;
        private Context context;

        public OptionAdapter(Context context, String[] items, AdapterView.OnItemClickListener clickListener) {
            this.context = context;
            this.items = items;
            this.clickListener = clickListener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public OptionItemHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.item_bottom_dialog, parent, false);
            return new OptionItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((OptionItemHolder) holder, position);
        }

        public void bindItem(final OptionItemHolder holder, int position) {
            holder.titleView.setText(items[position]);
            holder.checkView.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check is moved before the callback runs, so the dialog's getters already
                    // reflect the tapped row.
                    setSelectedIndex(holder.getAdapterPosition());
                    if (clickListener != null) {
                        clickListener.onItemClick(null, v, holder.getAdapterPosition(), holder
                                .getItemId());
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.length;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public String getSelectedItem() {
            // Returns null when there are no items or the index is past the end.
            return items == null || selectedIndex >= items.length ? null : items[selectedIndex];
        }

        public void setSelectedIndex(int selectedIndex) {
            // Only in-range indices are refreshed: the old row loses its check and the new row
            // gains it, with no full rebind.
            if (items != null && this.selectedIndex >= 0 && this.selectedIndex < items.length) {
                notifyItemChanged(this.selectedIndex);
            }
            this.selectedIndex = selectedIndex;
            if (items != null && selectedIndex >= 0 && selectedIndex < items.length) {
                notifyItemChanged(this.selectedIndex);
            }
        }

        static class OptionItemHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            ImageView checkView;

            public OptionItemHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.title);
                checkView = (ImageView) itemView.findViewById(R.id.check);
            }
        }
    }

    public interface OnOptionSelectedListener {
        void onItemSelected(int value, String text);
    }
}
