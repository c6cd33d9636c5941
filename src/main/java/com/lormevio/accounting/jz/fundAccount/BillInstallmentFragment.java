/*
 * Shows bill installment records in a list grouped under year headers, as a fragment built on
 * BaseInstallmentFragment. createAdapter builds the InstallmentAdapter and keeps it in a field.
 * onRecordsLoaded then hands the loaded records to that adapter, so createAdapter must have run
 * first. setRecords flattens the records into header items and data items, and each item's view
 * type depends on whether its month text is empty. Tapping a data row opens InstallmentActivity
 * for that repayment.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 账单分期
 */
public class BillInstallmentFragment extends BaseInstallmentFragment{

    /**
     * Set only in createAdapter; onRecordsLoaded uses it without a null check.
     */
    InstallmentAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        adapter = new InstallmentAdapter(getActivity());
        return adapter;
    }

    @Override
    protected String getRecordType() {
        // Fixed type code "1" returned to the base class for this fragment.
        return "1";
    }

    @Override
    protected void onRecordsLoaded(List<CreditRepayment> records) {
         adapter.setRecords(records);
    }

    class InstallmentAdapter extends RecyclerView.Adapter
    {
        /**
         * TYPE_YEAR_MONTH rows hold the year text and no repayment; TYPE_DATA rows hold a
         * repayment and a null month.
         */
        public static final int TYPE_YEAR_MONTH = 0;
        public static final int TYPE_DATA = 1;

        private List<AdapterItem> items = new ArrayList<>();
        /**
         * The year headers already added, used so each year gets only one header per setRecords
         * call.
         */
        private List<String> months = new ArrayList<>();
        private Context context;

        public InstallmentAdapter(Context context)
        {
            this.context = context;
        }

        public void setRecords(List<CreditRepayment> repayments)
        {
            // Null input keeps the current items and sends no refresh; an empty list clears
            // everything and refreshes.
            if (repayments != null)
            {
                items.clear();
                months.clear();

                for (CreditRepayment repayment : repayments)
                {
                    // The header key is the year alone, so records from different months of one
                    // year share a header.
                    String month = DateUtils.format(repayment.getRepaymentMonth(), "yyyy年");
                    // A header goes in before the first record of each new year. For records in
                    // years A, A, B the items become header A, record, record, header B, record. A
                    // later record from year A would then fall under header B, so grouping depends
                    // on the input order.
                    if (!months.contains(month))
                    {
                        items.add(new AdapterItem(month, null));
                        months.add(month);
                    }

                    items.add(new AdapterItem(null, repayment));
                }

                notifyDataSetChanged();
            }
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            RecyclerView.ViewHolder holder = null;

            if (viewType == TYPE_YEAR_MONTH)
            {
                View view = LayoutInflater.from(context).inflate(R.layout.item_installment_record_year_month, parent, false);
                // ViewHolder is abstract, so an empty anonymous subclass is used; header rows
                // cache no views and look up their TextView on each bind.
                holder = new RecyclerView.ViewHolder(view)
                {
                };
            }
            else
            {
                View view = LayoutInflater.from(context).inflate(R.layout.item_installment_record_data, parent, false);
                RecordViewHolder recordViewHolder = new RecordViewHolder(view);
                recordViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = recordViewHolder.getAdapterPosition();

                        // getAdapterPosition returns -1 while the holder is not bound to a
                        // position, so this check skips taps during updates.
                        if (pos >= 0 && pos < items.size())
                        {
                            CreditRepayment repayment = items.get(pos).repayment;
                            startActivity(InstallmentActivity.createIntent(context, null, recordActivity.getAccount(), repayment));
                        }
                    }
                });
                holder = recordViewHolder;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            AdapterItem item = items.get(position);

            // Headers only set their text; data rows fill every field of the cached
            // RecordViewHolder.
            if (getItemViewType(position) == TYPE_YEAR_MONTH)
            {
                TextView yearMonth = (TextView) holder.itemView.findViewById(R.id.year_month);
                yearMonth.setText(item.month);
            }
            else
            {
                RecordViewHolder recordViewHolder = (RecordViewHolder) holder;

                recordViewHolder.monthType.setText(String.format("%s账单分期", DateUtils.format(item.repayment.getRepaymentMonth(), "MM月")));
                recordViewHolder.money.setText(AppUtils.formatMoneyGrouped(item.repayment.getRepaymentMoney()));
                recordViewHolder.time.setText(String.format("分%s期", item.repayment.getInstalmentCount()));
                // The total fee is the per-period poundage times the number of installments, e.g.
                // 12.5 × 6 = 75.
                recordViewHolder.poundage.setText(String.format("手续费合计%s", AppUtils.formatMoneyGrouped(item.repayment.getPoundage() * item.repayment.getInstalmentCount())));
                recordViewHolder.date.setText(String.format("分期日期：%s", DateUtils.formatDate(item.repayment.getApplyDate())));
                // Installment rows hide the arrow area and always show the divider.
                recordViewHolder.arrowLayout.setVisibility(View.GONE);
                recordViewHolder.divider.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            // Header items carry a non-empty month, so an empty or null month marks a data row.
            return TextUtils.isEmpty(items.get(position).month) ? TYPE_DATA : TYPE_YEAR_MONTH;
        }
    }

    /**
     * Caches the views of the data-row layout so binding does not search the view tree each time.
     */
    class RecordViewHolder extends RecyclerView.ViewHolder
    {
        TextView monthType;
        TextView money;
        TextView time;
        TextView poundage;
        TextView date;
        View arrowLayout;
        View divider;

        public RecordViewHolder(View itemView)
        {
            super(itemView);

            monthType = (TextView) itemView.findViewById(R.id.month_type);
            money = (TextView) itemView.findViewById(R.id.money);
            time = (TextView) itemView.findViewById(R.id.time);
            poundage = (TextView) itemView.findViewById(R.id.poundage);
            date = (TextView) itemView.findViewById(R.id.date);
            arrowLayout = itemView.findViewById(R.id.arrow_layout);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * One flattened list entry; setRecords sets either month (header) or repayment (data), never
     * both.
     */
    class AdapterItem
    {
        String month;
        CreditRepayment repayment;

        public AdapterItem(String month, CreditRepayment repayment)
        {
            this.month = month;
            this.repayment = repayment;
        }
    }
}
