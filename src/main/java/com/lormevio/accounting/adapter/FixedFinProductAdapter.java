/*
 * Lists fixed-income products in a ListView, taking each product's balance and interest from two
 * maps keyed by product id that setData fills along with the product list. getView binds each row.
 * It derives maturity from the start date plus a term (time counted in units chosen by timeType)
 * through getRemainingDays and isExpired, and it labels ended and active products differently.
 * Tapping a row logs an event and opens the active or ended detail screen.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductDetailActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductEndDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FixedFinProductAdapter extends BaseAdapter {

    private List<FixedFinanceProduct> products = new LinkedList<>();
    /**
     * Both maps are keyed by product id and are read in getView for each row.
     */
    private Map<String, Double> moneyByProductId = new HashMap<>();
    private Map<String, Double> interestByProductId = new HashMap<>();
    private Context context;

    public FixedFinProductAdapter(Context context) {
        this.context = context;
    }

    /**
     * @param products 产品数据
     * @param append   true表示是增加数据，false表示全新数据
     */
    public void setData(List<FixedFinanceProduct> products, Map<String, Double> money, Map<String, Double> interest, boolean append) {
        // A null list leaves the current data and display untouched.
        if (products == null)
            return;

        // A fresh load clears the products and the balance map; the interest map is merged with
        // putAll in both modes, so new values replace those with the same product id.
        if (!append) {
            this.products.clear();
            moneyByProductId.clear();
        }

        this.products.addAll(products);
        moneyByProductId.putAll(money);
        interestByProductId.putAll(interest);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row position doubles as the id, so ids do not follow products when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused and inflation happens only when there is none, but the child
        // views are looked up again on every call.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.view_fixed_fin_product_list_item, parent, false);

        JZImageView fundIcon = (JZImageView) convertView.findViewById(R.id.icon);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView memo = (TextView) convertView.findViewById(R.id.memo);
        TextView moneyTV = (TextView) convertView.findViewById(R.id.money);
        TextView dateTV = (TextView) convertView.findViewById(R.id.date);
        TextView moneyTag = (TextView) convertView.findViewById(R.id.money_type);
        JZImageView endIcon = (JZImageView) convertView.findViewById(R.id.end_icon);
        TextView status = (TextView) convertView.findViewById(R.id.ffp_status);
        TextView interest = (TextView) convertView.findViewById(R.id.interest);
        TextView interestTag = (TextView) convertView.findViewById(R.id.interest_text);
        TextView leftDate = (TextView) convertView.findViewById(R.id.left_date);

        FixedFinanceProduct product = products.get(position);

        fundIcon.setImageName(product.getThisFund().getColorIcon());
        name.setText(product.getName());

        memo.setText(product.getMemo());
        memo.setVisibility(TextUtils.isEmpty(product.getMemo()) ? View.GONE : View.VISIBLE);

        dateTV.setText(String.format("起息日期：%s", DateUtils.formatDate(product.getStartDate())));

        // isEnd 1 marks a settled product; any other value is treated as active here.
        boolean isEnded = product.getIsEnd() == 1;

        moneyTV.setText(AppUtils.formatAmount(moneyByProductId.get(product.getProductId()),
                true, false));
        moneyTag.setText(isEnded ? "结算金额" : "当前余额");
        endIcon.setVisibility(isEnded ? View.VISIBLE : View.GONE);
        // The status badge shows only for active products past their end date.
        status.setVisibility(isEnded ? View.GONE : isExpired(product) ? View.VISIBLE : View.GONE);
        interest.setText(AppUtils.formatAmount(interestByProductId.get(product.getProductId()),
                true, false));
        interestTag.setText(isEnded ? "累计收益" : "当前收益");

        // Products with a term show the settlement date if ended, otherwise days left ("today due"
        // at 0), and that text is hidden once expired; without a term only ended products get
        // text.
        if (product.getTime() != 0) {
            int remainingDays = getRemainingDays(product);
            leftDate.setText(isEnded ? String.format("结算日期：%s", DateUtils.formatDate(product.getEndDate())) : remainingDays == 0 ? "今日到期" : String.format("距到期日%s天", remainingDays));
            leftDate.setVisibility(isEnded ? View.VISIBLE : isExpired(product) ? View.GONE : View.VISIBLE);
        } else {
            leftDate.setText(isEnded ? String.format("结算日期：%s", DateUtils.formatDate(product.getEndDate())) : null);
        }

        // A new listener is set on every bind and captures this row's product; isEnd 0 opens the
        // active detail screen and any other value opens the ended one.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.trackEvent(context, "fixed_fin_product_detail", "查看固定收益理财详情");
                if (product.getIsEnd() == 0)
                    context.startActivity(FixedFINProductDetailActivity.newIntent(context, product));
                else
                    context.startActivity(FixedFINProductEndDetailActivity.newIntent(context, product));
            }
        });

        return convertView;
    }

    /**
     * The end day is the start date with time cleared, plus the term in days (timeType 0), months
     * (1) or years (any other value); a start of 31 January plus one month lands on the last day
     * of February. The result is daysBetween(today, end).
     */
    private int getRemainingDays(FixedFinanceProduct product) {
        Calendar today = Calendar.getInstance();
        DateUtils.clearTimeOfDay(today);
        Calendar endDay = Calendar.getInstance();
        endDay.setTime(product.getStartDate());
        DateUtils.clearTimeOfDay(endDay);
        int time = product.getTime();
        int timeType = product.getTimeType();
        if (timeType == 0)
            endDay.add(Calendar.DAY_OF_YEAR, time);
        else if (timeType == 1)
            endDay.add(Calendar.MONTH, time);
        else
            endDay.add(Calendar.YEAR, time);
        return DateUtils.daysBetween(today.getTime(), endDay.getTime());
    }

    /**
     * today is compared against the start date plus the term; with time 0, endDay keeps the value
     * from getTodayCalendar.
     */
    private boolean isExpired(FixedFinanceProduct product) {
        Calendar today = DateUtils.getTodayCalendar();
        Calendar endDay = DateUtils.getTodayCalendar();
        int time = product.getTime();
        if (time != 0) {
            endDay.setTime(product.getStartDate());
            int timeType = product.getTimeType();
            if (timeType == 0)
                endDay.add(Calendar.DAY_OF_YEAR, time);
            else if (timeType == 1)
                endDay.add(Calendar.MONTH, time);
            else
                endDay.add(Calendar.YEAR, time);
        }
        return today.after(endDay);
    }
}
