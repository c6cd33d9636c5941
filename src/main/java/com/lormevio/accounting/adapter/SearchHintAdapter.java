/*
 * Shows search hint strings under a single title row: position 0 is the title and position i ≥ 1
 * shows hints.get(i - 1). setHints replaces the adapter's own list and clearHints empties it. An
 * empty list shows no rows at all, not even the title. A tap on a hint's text passes that string
 * to the registered listener.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchHintAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types for the title row at position 0 and for the hint rows after it.
     */
    public static final int TYPE_TITLE = 0x10;
    public static final int TYPE_ITEM = 0x20;

    private List<String> hints;
    private Context context;
    private OnHintClickListener listener;

    private class HintItemViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        HintItemViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text);
        }
    }

    public SearchHintAdapter(Context context) {
        hints = new ArrayList<>();
        this.context = context;
    }

    public void setHints(List<String> hints) {
        // Null or empty input leaves the current hints in place; clearHints is the way to empty
        // the list.
        if (hints == null || hints.isEmpty()) {
            return;
        }
        this.hints.clear();
        // Entries are copied into the adapter's own list, so later changes to the caller's list do
        // not affect it.
        this.hints.addAll(hints);
        notifyDataSetChanged();
    }

    public void clearHints() {
        this.hints.clear();
        notifyDataSetChanged();
    }

    public void setOnHintClickListener(OnHintClickListener listener) {
        this.listener = listener;
    }

    @android.support.annotation.NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@android.support.annotation.NonNull ViewGroup parent,
                                                      int viewType) {
        if (viewType == TYPE_TITLE) {
            View view = LayoutInflater.from(context).inflate(R.layout.view_search_hint_title, parent,
                    false);
            // The title row needs no binding, so an anonymous holder is enough.
            return new RecyclerView.ViewHolder(view) {
            };
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.view_search_hint_history_item, parent,
                    false);
            final HintItemViewHolder itemHolder = new HintItemViewHolder(view);
            itemHolder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = itemHolder.getAdapterPosition();
                    // The check rejects NO_POSITION (-1) during layout changes. Only hint rows get
                    // this listener, so pos is at least 1 here.
                    if (pos >= 0 && pos < getItemCount()) {
                        if (listener != null) {
                            // 第 0 项是标题，历史记录从第 1 项开始
                            listener.onHintClick(hints.get(pos - 1));
                        }
                    }
                }
            });
            return itemHolder;
        }
    }

    @Override
    public void onBindViewHolder(@android.support.annotation.NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ITEM) {
            HintItemViewHolder itemViewHolder = (HintItemViewHolder) holder;
            TextView textView = itemViewHolder.textView;
            // Shifts the index by one for the title row.
            textView.setText(hints.get(position - 1));
            textView.setBackgroundDrawable(AppUtils.roundRectDrawable(context,
                    R.color.skin_color_add_record_option_bg, AppUtils.dpToPx(context, 30f)));
        }
    }

    @Override
    public int getItemCount() {
        // 3 hints give 4 rows, and 0 hints give 0 rows, title included.
        return hints.isEmpty() ? 0 : hints.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the title; every later position is a hint row.
        return position == 0 ? TYPE_TITLE : TYPE_ITEM;
    }

    public interface OnHintClickListener {
        void onHintClick(String hint);
    }
}
