/*
 * Lists the charges of one fixed-term finance product in a load-more RecyclerView, inserting a
 * date header string before each batch's first charge of a given day. Rows are either String
 * headers or UserCharge records, and the view type follows from that class. Each charge's bill id
 * decides its icon, label, amount sign and which product screen a click opens. Bill 20 is split
 * further by whether its fund matches the product's own fund.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductAdditionActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductChargeDetailActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductEndActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductRedeemActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FixedFinanceChargeAdapter extends BaseLoadMoreAdapter {

    /**
     * Used both as the getItemLayoutId result and as the view type compared when creating and
     * binding rows.
     */
    public static final int TYPE_DATE = 1;
    public static final int TYPE_ITEM = 2;
    private Context context;
    /**
     * Its own fund is compared in isSameFund, its interest type names bill 19 rows, and every
     * screen opened from a row receives it.
     */
    private FixedFinanceProduct product;

    public FixedFinanceChargeAdapter(Context context, FixedFinanceProduct product) {
        super();
        this.context = context;
        this.product = product;
    }

    /**
     * For each charge, its formatted day string is added first if this batch has not produced it
     * yet, then the charge itself. Duplicates are checked only within this batch, and charges
     * should arrive grouped by day, since a charge whose header appeared earlier is appended after
     * whatever row came last. Example: charges on Monday, Monday, Tuesday give [Monday header, c1,
     * c2, Tuesday header, c3]. A null batch adds nothing; an empty one passes an empty list on.
     */
    @Override
    public void appendItems(List items) {
        if (items == null) return;
        List rows = new ArrayList();
        if (items.size() > 0) {
            for (Object item : items) {
                String date = formatDateWithWeekday(((UserCharge) item).getDate());
                if (!rows.contains(date)) {
                    rows.add(date);
                }
                rows.add(item);
            }
        }
        super.appendItems(rows);
    }

    /**
     * Clears the list from getItems() and sends no change notification, so the caller refreshes
     * the view itself.
     */
    public void clearItems() {
        getItems().clear();
    }

    @Override
    public int getDataCount() {
        return getItems().size();
    }

    @Override
    public int getItemLayoutId(int dataPos) {
        // Anything that is not a UserCharge, in practice a header String, gets the date type.
        return getItems().get(dataPos) instanceof UserCharge ? TYPE_ITEM : TYPE_DATE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // getItems() is indexed with the adapter position directly, so position and data index
        // must line up.
        if (getItemViewType(position) == TYPE_DATE) {
            ChargeDateViewHolder holder = (ChargeDateViewHolder) viewHolder;
            String dateStr = (String) getItems().get(position);
            holder.dateText.setText(dateStr);
        } else if (getItemViewType(position) == TYPE_ITEM) {
            ChargeItemViewHolder holder = (ChargeItemViewHolder) viewHolder;
            final UserCharge charge = (UserCharge) getItems().get(position);
            bindCharge(holder.nameText, holder.iconView, charge);
            holder.moneyText.setText(formatAmountWithSign(charge));
            holder.memoText.setText(charge.getMemo());
            boolean isEmpty = TextUtils.isEmpty(charge.getMemo());
            holder.memoText.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String billId = charge.getBillId();
                    Intent intent = null;
                    switch (billId) {
                        case "3"://投资本金
                        case "19"://利息
                        case "21"://利息平账收入
                        case "22"://利息平账支出
                            intent = FixedFINProductChargeDetailActivity.createIntent(context, product, charge.getChargeId());
                            break;
                        case "15"://追加投资
                            intent = FixedFINProductAdditionActivity.createIntent(context, product, charge.getChargeId());
                            break;
                        default:
                            // && binds tighter than ||, so bill 16 always goes to redeem and only
                            // bill 20 depends on isSameFund.
                            if (billId.equals("16") ||
                                    billId.equals("20") && isSameFund(charge)) {
                                intent = FixedFINProductRedeemActivity.createIntent(context, product, charge.getChargeId());

                            } else if (billId.equals("4") ||//结算本金
                                    billId.equals("18") ||
                                    (billId.equals("20") && !isSameFund(charge))) {
                                intent = FixedFINProductEndActivity.createIntent(context, product, charge.getChargeId());

                            }
                    }
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * True when the charge's fund account has the same fund id as the product's own fund; this
     * alone decides where a bill 20 row leads.
     */
    private boolean isSameFund(UserCharge charge) {
        return charge.getFundAccount().getFundId().equals(product.getThisFund().getFundId());
    }

    /**
     * Picks the icon resource name and label by bill id; an id outside the nine listed leaves both
     * empty, and the icon is tinted with the secondary text colour in every case.
     */
    private void bindCharge(TextView nameText, JZImageView iconView, UserCharge charge) {
        String icon = "";
        String name = "";
        switch (charge.getBillId()) {
            case "3"://投资本金
                icon ="ic_ffp_benjin";
                name ="投资本金";
                break;
            case "4"://结算本金
                icon ="ic_ffp_benjin";
                name ="结算本金";
                break;
            case "15"://追加投资
                icon ="ic_ffp_zhuijia";
                name ="追加投资";
                break;
            case "16"://部分赎回
                icon ="ic_ffp_shuhui";
                name ="部分赎回";
                break;
            case "18"://结算利息
                icon ="ic_ffp_jiesuan";
                name ="结算利息";
                break;
            case "19"://每日利息 或者是到期利息
                icon ="ic_lilv";
                // Interest type 1 labels bill 19 as daily interest; any other value labels it as
                // interest at maturity.
                name = product.getInterestType()==1?"每日利息":"到期利息";
                break;
            case "20"://赎回手续费
                icon ="ic_ffp_shouxufei";
                name ="赎回手续费";
                break;
            case "21"://利息平账收入
                icon ="ic_ffp_pingzhang_in";
                name ="利息平账收入";
                break;
            case "22"://利息平账支出
                icon ="ic_ffp_pingzhang_out";
                name ="利息平账支出";
                break;
        }
        nameText.setText(name);
        int color = AppUtils.getColorRes(context, R.color.skin_color_text_second);
        iconView.setImageState(new JZImageView.ImageStateBuilder().setIcon(icon)
                .setIconColor(color));
    }

    /**
     * Prefixes + for inflows (3, 15, 19, 21) and - for outflows (4, 16, 18, 20, 22) before the
     * grouped amount; any other id gets no sign. Example: bill 16 with money 1000 yields "-"
     * followed by formatMoneyGrouped(1000).
     */
    private String formatAmountWithSign(UserCharge charge) {
        String billId = charge.getBillId();
        StringBuilder sb = new StringBuilder();
        switch (billId) {
            case "3"://投资本金
            case "15"://追加投资
            case "19"://利息
            case "21"://利息平账收入
                sb.append("+");
                break;
            case "4":// 结算本金
            case "16":// 部分赎回
            case "18"://结算利息
            case "20"://赎回手续费
            case "22"://利息平账支出
                sb.append("-");

                break;
        }
        sb.append(AppUtils.formatMoneyGrouped(charge.getMoney()));
        return sb.toString();
    }

    /**
     * viewType comes from getItemLayoutId; anything other than TYPE_DATE gets the charge layout.
     */
    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View v;
        if (viewType == TYPE_DATE) {
            v = LayoutInflater.from(context).inflate(R.layout.view_ffp_charge_list_date, parent, false);
            holder = new ChargeDateViewHolder(v);
        } else {
            v = LayoutInflater.from(context).inflate(R.layout.view_ffp_charge_list_item, parent, false);
            holder = new ChargeItemViewHolder(v);
        }
        return holder;
    }

    /**
     * Builds the header from the MM月dd日 day string, a space and the Chinese weekday name picked
     * from Calendar.DAY_OF_WEEK in the default time zone; appendItems dedupes on these exact
     * strings.
     */
    private String formatDateWithWeekday(Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        String weekday = "";
        switch (instance.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                weekday = "周日";
                break;
            case Calendar.MONDAY:
                weekday = "周一";
                break;
            case Calendar.TUESDAY:
                weekday = "周二";
                break;
            case Calendar.WEDNESDAY:
                weekday = "周三";
                break;
            case Calendar.THURSDAY:
                weekday = "周四";
                break;
            case Calendar.FRIDAY:
                weekday = "周五";
                break;
            case Calendar.SATURDAY:
                weekday = "周六";
                break;
        }
        String format = DateUtils.format(date, "MM月dd日");
        return format + " " + weekday;
    }

    static class ChargeDateViewHolder extends RecyclerView.ViewHolder {

        TextView dateText;

        public ChargeDateViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.date);
        }
    }

    static class ChargeItemViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView memoText;
        TextView moneyText;
        JZImageView iconView;

        public ChargeItemViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.name);
            memoText = (TextView) itemView.findViewById(R.id.memo);
            moneyText = (TextView) itemView.findViewById(R.id.money);
            iconView = (JZImageView) itemView.findViewById(R.id.icon);
        }
    }
}
