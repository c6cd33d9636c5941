/*
 * Shows past search strings under a leading "clear" row and reports taps to a
 * SearchHistoryListener. Row 0 is the clear row whenever any row exists, and row n shows history
 * n-1, so every history lookup subtracts one. The clear row appears only when at least one history
 * exists. The adapter does not delete anything when the clear row is tapped: it only calls
 * onClear, and clearHistories is what empties the list.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.SearchHistory;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Distinct view type ids. They are only compared and never used as indexes.
     */
    public static final int VIEW_TYPE_CLEAR = 0x10;
    public static final int VIEW_TYPE_ITEM = 0x20;

    /**
     * While null, taps on either row type do nothing.
     */
    private SearchHistoryListener listener;

    private Context context;

    private List<SearchHistory> histories = new ArrayList<>();

    public SearchHistoryAdapter(Context context) {
        this.context = context;
    }

    /**
     * Null or empty input is ignored, so this can never empty the list; clearHistories does that.
     */
    public void setHistories(List<SearchHistory> histories) {
        if (histories != null && !histories.isEmpty()) {
            this.histories.clear();
            this.histories.addAll(histories);
            notifyDataSetChanged();
        }
    }

    /**
     * The item count then drops to 0, so the clear row disappears along with the items.
     */
    public void clearHistories() {
        histories.clear();
        notifyDataSetChanged();
    }

    public void setSearchHistoryListener(SearchHistoryListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Only clear-row holders get the clear listener, and only item holders get the select
        // listener.
        if (viewType == VIEW_TYPE_CLEAR) {
            View view = LayoutInflater.from(context).inflate(R.layout.view_search_history_clear, parent, false);
            final ClearHistoryHolder clearHistoryHolder = new ClearHistoryHolder(view);
            holder = clearHistoryHolder;
            clearHistoryHolder.clearHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClear();
                    }
                }
            });
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.view_search_hint_history_item, parent, false);
            final HistoryItemHolder itemHolder = new HistoryItemHolder(view);
            holder = itemHolder;
            // The listener sits on the text view, so only taps on the text select a history.
            itemHolder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time. Item holders never sit at row 0, so
                    // subtracting one stays inside histories, e.g. row 3 gives history 2.
                    int position = itemHolder.getAdapterPosition();
                    if (position >= 0 && position < getItemCount()) {
                        if (listener != null) {
                            listener.onHistorySelected(histories.get(position - 1).getSearchStr());
                        }
                    }
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        // The clear row has no per-position data, so nothing is bound for it.
        if (viewType == VIEW_TYPE_ITEM) {
            HistoryItemHolder historyItemHolder = (HistoryItemHolder) holder;
            TextView textView = historyItemHolder.textView;
            textView.setText(histories.get(position - 1).getSearchStr());
            // Builds a new rounded background on each bind from the skin color and 30dp converted
            // to pixels.
            textView.setBackgroundDrawable(AppUtils.roundRectDrawable(context, R.color.skin_color_add_record_option_bg, AppUtils.dpToPx(context, 30.0F)));
        }
    }

    @Override
    public int getItemCount() {
        // For example, 3 histories give 4 rows and none give 0, with no clear row.
        return histories.isEmpty() ? 0 : histories.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_CLEAR;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    private class ClearHistoryHolder extends RecyclerView.ViewHolder {

        LinearLayout clearHistory;

        ClearHistoryHolder(View itemView) {
            super(itemView);
            clearHistory = itemView.findViewById(R.id.clear_history);
        }
    }

    private class HistoryItemHolder extends RecyclerView.ViewHolder {

        TextView textView;

        HistoryItemHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text);
        }
    }

    /**
     * Gets onClear when the clear row is tapped and onHistorySelected with the tapped history's
     * search string.
     */
    public interface SearchHistoryListener {

        void onClear();

        void onHistorySelected(String search);
    }
}
