/*
 * Shows a timeline of fund records under a fixed header view, with one value column for each
 * selected curve type. Position 0 is always the header, and record i sits at position i + 1, so
 * getItemCount, the diff callback and onBindViewHolder all add or subtract one. updateRecords
 * swaps the records and the date mode and dispatches a diff. setCurveItems sets which values the
 * rows show, and it must run before any record row is bound. Each bind picks the date text from
 * dateMode and fills the value columns from the right.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FundRecord;
import com.lormevio.accounting.ui.FundCurveView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.skin.core.SkinManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FundAnalyseAdapter extends RecyclerView.Adapter {

    private static final int TYPE_HEADER = 0;

    private static final int TYPE_ITEM = 1;

    private Context context;

    Logger logger=new Logger();

    private List<FundRecord> records = new ArrayList<>();

    private int dateMode;

    /**
     * These four formats are shared by every bind; dateMode decides which one formats a row's
     * dates.
     */
    private SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());

    private SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM.dd", Locale.getDefault());

    private SimpleDateFormat yearMonthFormat = new SimpleDateFormat("yyyy.MM", Locale.getDefault());

    private SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy年", Locale.getDefault());

    /**
     * Curve types in display order, and onBindViewHolder reads each one's selected flag.
     */
    private List<FundCurveView.LineType> curveItems;

    /**
     * The caller's view, used as the header at position 0; the adapter creates only one holder
     * around it.
     */
    private View headerView;

    public FundAnalyseAdapter(Context context, View headerView) {
        this.context = context;
        this.headerView = headerView;
    }

    public void setCurveItems(List<FundCurveView.LineType> types) {
        this.curveItems = types;
        // A count above 1 means at least one record row exists. Those rows are then rebound from
        // position 1 on, and the header is not touched.
        if (getItemCount() > 1) {
            notifyItemRangeChanged(1, getItemCount());
        }
    }

    /**
     * Picks the figure by the type's name. The net value is assets minus debt, so assets 500 and
     * debt 200 give 300. An unknown name is logged and shows 0.
     */
    private double getValue(FundRecord record,FundCurveView.LineType type)
    {
        double value;
        if ("净资产".equals(type.name)) {
            value = record.getAssets() - record.getDebt();
        } else if ("资产".equals(type.name)) {
            value = record.getAssets();
        } else if ("负债".equals(type.name)) {
            value = record.getDebt();
        } else {
            logger.d("unknown type name->"+type.name);
            value=0;
        }

        return value;
    }

    /**
     * newDatas must not be null because it goes straight into addAll. dateMode is stored before
     * the diff runs, so rows rebound by it already use the new date format.
     */
    public void updateRecords(final List<FundRecord> newDatas, int dateMode) {

        // The old contents are copied before records is cleared, because the diff callback
        // compares old and new sizes after the list has changed in place.
        final List<FundRecord> oldRecords=new ArrayList<>(records);

        this.dateMode = dateMode;

        records.clear();

        records.addAll(newDatas);

        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                // The extra 1 counts the header, so the diff works in adapter positions.
                return oldRecords.size() + 1;
            }

            @Override
            public int getNewListSize() {
                return FundAnalyseAdapter.this.records.size()+1;
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {

                if(oldItemPosition==0&&newItemPosition==0)
                {
                    return true;
                }

                // Any record row matches any other record row, so rows that exist in both lists
                // come out as changes rather than moves. Only the difference in size comes out as
                // inserts or removals at the end.
                if(oldItemPosition!=0&&newItemPosition!=0)
                {
                    return true;
                }

                return false;
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {

                // only the header keeps its content; record rows are always rebound
                if(oldItemPosition==0&&newItemPosition==0)
                {
                    return true;
                }

                return false;

            }
        });

        result.dispatchUpdatesTo(this);
    }


    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the header
            // view.
            return new RecyclerView.ViewHolder(headerView) {
            };
        } else {
            View item = LayoutInflater.from(context).inflate(R.layout.list_fund_analyse_item, parent, false);
            FundAnalyseViewHolder viewHolder=new FundAnalyseViewHolder(item);

            // The dot's colour is fixed when the holder is created, so holders that already exist
            // keep the old skin colour.
            GradientDrawable gradientDrawable=new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.OVAL);
            gradientDrawable.setColor(SkinManager.getInstance().getInnerResources().getColor("skin_color_text_second"));

            viewHolder.dot.setBackgroundDrawable(gradientDrawable);
            return viewHolder;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder.getItemViewType() == TYPE_HEADER) {
            return;
        }

        FundAnalyseViewHolder viewHolder = (FundAnalyseViewHolder) holder;
        // The connecting lines are hidden above the first record (position 1) and below the last,
        // so the timeline does not run past its ends.
        viewHolder.topLine.setVisibility(position == 1 ? View.GONE : View.VISIBLE);

        viewHolder.bottomLine.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);

        FundRecord record = records.get(position - 1);
        String dateStr = null;
        // Mode 1 shows the full start date, 2 a month.day range from start to end, 3 year.month
        // and 4 the year. Any other mode leaves dateStr null, and the date text is then set to
        // null.
        switch (dateMode) {
            case 1:
                dateStr = fullDateFormat.format(record.getStartDate());
                break;
            case 2:
                dateStr = monthDayFormat.format(record.getStartDate()) + " ~ " + monthDayFormat.format(record.getEndDate());
                break;
            case 3:
                dateStr = yearMonthFormat.format(record.getStartDate());
                break;
            case 4:
                dateStr = yearFormat.format(record.getStartDate());
                break;
        }
        viewHolder.dateDesc.setText(dateStr);

        TextView[] textViews={viewHolder.value1,viewHolder.value2,viewHolder.value3};

        // visible curve values fill the text views from the right
        int startIndex=textViews.length-1;

        // Walks the curve types backwards. Each selected type takes the rightmost free column, so
        // at most three may be selected. For example, with net assets and debt selected and assets
        // not selected, debt goes to value3, net assets to value2, and value1 is hidden.
        for (int i = curveItems.size() - 1; i >= 0; i--) {
            FundCurveView.LineType type = curveItems.get(i);
            if (type.isSelected()) {
                textViews[startIndex].setVisibility(View.VISIBLE);
                textViews[startIndex].setText(AppUtils.formatMoneyGrouped(getValue(record, type)));
                startIndex-=1;
            }
        }

        // Columns left over on the left become INVISIBLE rather than GONE, so they still take up
        // space and the filled columns stay aligned across rows.
        for(int i=0;i<=startIndex;i++)
        {
            textViews[i].setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // Always at least 1, because the header is shown even when there are no records.
        return records.size() + 1;
    }

    private static class FundAnalyseViewHolder extends RecyclerView.ViewHolder {

        /**
         * The two line views are the timeline segments above and below the dot.
         */
        private View topLine;

        private View bottomLine;

        private View dot;

        private TextView dateDesc;

        private TextView value1;

        private TextView value2;

        private TextView value3;

        FundAnalyseViewHolder(View itemView) {
            super(itemView);
            topLine=itemView.findViewById(R.id.line1);
            bottomLine=itemView.findViewById(R.id.line2);
            dot=itemView.findViewById(R.id.dot);
            dateDesc = itemView.findViewById(R.id.charge_date_desc);
            value1=itemView.findViewById(R.id.charge_val1);
            value2=itemView.findViewById(R.id.charge_val2);
            value3=itemView.findViewById(R.id.charge_val3);
        }
    }
}
