/*
 * Builds a RecyclerView list for one loan's charges. The list starts with a header view supplied
 * by the caller, and each charge sits under a day line that is added whenever the formatted day
 * changes. setItems flattens the input into DetailRow entries whose kind (0 header, 1 day text, 2
 * charge) drives getItemViewType, onCreateViewHolder and onBindViewHolder. Tapping a charge opens
 * the loan editor for type ids "3" and "4", and the early-pay screen for every other charge.
 * buildRepaymentLabels turns charges into label pairs keyed by charge id, tracking the billing
 * period and the remaining principal.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.AntCashNowLoan;
import com.lormevio.accounting.jz.antLoan.AddAntLoanActivity;
import com.lormevio.accounting.jz.antLoan.AntLoanEarlyPayActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AntLoanDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public View headerView;
    /**
     * Flattened rows that every adapter callback reads by position; after setItems, index 0 is
     * always the header row.
     */
    private List<DetailRow> rows = new ArrayList<>();
    private Context context;

    public AntLoanDetailAdapter(Context context, View headerView) {
        this.context = context;
        this.headerView = headerView;
    }

    /**
     * Rebuilds all rows and refreshes the whole list. datas is read in the order given, so two
     * charges of the same day separated by a charge of another day get two day lines. Null or
     * empty datas leaves only the header.
     */
    public void setItems(List<ChargeItemData> datas, final AntCashNowLoan loan) {
        List<DetailRow> cs = new ArrayList<>();

        cs.add(new DetailRow(0, headerView));
        if (datas != null && datas.size() > 0) {
            // The day key includes the short weekday name in the default locale, and the same
            // string becomes the text of the day line.
            SimpleDateFormat sdf =
                    new SimpleDateFormat("yyyy-MM-dd EE", Locale.getDefault());
            String lastDay = null;
            for (ChargeItemData data : datas) {
                String currentDay = sdf.format(data.getDate());
                if (!TextUtils.equals(lastDay, currentDay)) {
                    cs.add(new DetailRow(1, currentDay));
                    lastDay = currentDay;
                }
                cs.add(new DetailRow(2, data));
            }
        }

        // Clearing and refilling keeps the same list instance that the click listeners read from.
        rows.clear();
        rows.addAll(cs);
        notifyDataSetChanged();
    }

    /**
     * Walks the charges from the last index to the first, so the input is expected newest-first.
     * Charges of type "37" or "39" get a (month bill, period/duration) pair, and the period
     * advances whenever the DateUtils month string changes between such charges. Types "37" and
     * "40" both lower remainingPrincipal. Example: with a total loan of 1000, a "37" charge of 300
     * leaves 700, and a later "40" charge of 700 brings it to 0, so that charge gets the paid-off
     * label.
     */
    private Map<String, Pair<String, String>> buildRepaymentLabels(List<ChargeItemData> chargeItemDatas,
                                                                   AntCashNowLoan loan) {

        Map<String, Pair<String, String>> map = new HashMap<>();
        int period = 1;
        String lastMonth = null;
        double remainingPrincipal = loan.getTotalLoan();
        // walk from the oldest charge to the newest
        for (int i = chargeItemDatas.size() - 1; i >= 0; i--) {
            ChargeItemData chargeItemData = chargeItemDatas.get(i);
            String typeId = chargeItemData.getTypeId();
            String month = DateUtils.getDateFormat().format(chargeItemData.getDate());
            if (TextUtils.equals(typeId, "37") || TextUtils.equals(typeId, "39")) {
                if (!TextUtils.equals(lastMonth, month)) {
                    period++;
                    lastMonth = month;
                }
                // Date.getMonth() is zero-based, hence the +1 for the month shown in the label.
                String monthLabel = String.format(Locale.getDefault(), "%d月账单", chargeItemData.getDate().getMonth() + 1);
                String periodLabel = String.format(Locale.getDefault(), "%d/%d期", period, loan.getDuration());

                // The map is keyed by charge id, so if ids repeat, the last label written wins.
                map.put(chargeItemData.getChargeId(), new Pair<>(monthLabel, periodLabel));
            }

            if (TextUtils.equals(typeId, "37") || TextUtils.equals(typeId, "40")) {
                remainingPrincipal -= chargeItemData.getMoney();
            }
            if (TextUtils.equals(typeId, "40")) {
                // At zero or below, the charge gets the paid-off label; otherwise it shows the
                // remaining principal as formatted by AppUtils. The second element of the pair is
                // null in both cases.
                if (remainingPrincipal <= 0) {
                    map.put(chargeItemData.getChargeId(), new Pair<>("本金已还清", null));
                } else {
                    String remainingLabel = String.format(Locale.getDefault(), "剩余本金%s继续分期",
                            AppUtils.formatMoney(remainingPrincipal));
                    map.put(chargeItemData.getChargeId(), new Pair<>(remainingLabel, null));
                }
            }
        }

        return map;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).kind;
    }

    @Override
    public
    @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Every viewType 0 holder wraps the same headerView, so rows must hold exactly one header.
        // Day lines are plain TextViews styled from the current skin, and charges inflate the item
        // layout.
        if (viewType == 0) {
            holder = new RecyclerView.ViewHolder(headerView) {

            };
        } else if (viewType == 1) {
            TextView textView = new TextView(context);
            textView.setTextSize(12);
            SkinResources skin = SkinManager.getInstance().getSkinResources();
            textView.setBackgroundColor(skin.getColor("skin_color_bg_white"));
            textView.setTextColor(skin.getColor("skin_color_text_second"));
            // 17dp of left padding and 14dp of top padding; none on the right or bottom.
            textView.setPadding(AppUtils.dpToPx(context, 17), AppUtils.dpToPx(context, 14),
                    0, 0);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new RecyclerView.ViewHolder(textView) {
            };
        } else {
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_ant_loan_detail_charge_item,
                    parent, false);
            final DetailItemHolder itemHolder = new DetailItemHolder(itemView);
            holder = itemHolder;
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is negative while a layout is pending, and such clicks
                    // are dropped.
                    int position = itemHolder.getAdapterPosition();
                    if (position < 0 || position > getItemCount()) {
                        return;
                    }
                    ChargeItemData itemData =
                            (ChargeItemData) rows.get(position).payload;

                    // Type ids "4" and "3" open the loan editor for the loan id; any other charge
                    // opens the early-pay screen for its charge id.
                    if ("4".equals(itemData.getTypeId()) ||
                            "3".equals(itemData.getTypeId())) {
                        Intent intent = AddAntLoanActivity.createLoanIntent(context, itemData.getLoanId());
                        context.startActivity(intent);
                    } else {
                        Intent intent = AntLoanEarlyPayActivity.newIntentForCharge(context,
                                itemData.getChargeId());
                        context.startActivity(intent);
                    }
                }
            });
        }
        return holder;
    }

    /**
     * Maps a type id to its display name. Any id not listed, including "3", gets the unknown
     * label, and a null typeId throws, as a String switch does.
     */
    private String typeLabel(String typeId) {
        String typeLabel;
        switch (typeId) {
            case "43":
                typeLabel = "借呗手续费支出";
                break;
            case "37":
            case "40":
                typeLabel = "借呗还本金";
                break;
            case "39":
            case "42":
                typeLabel = "借呗利息还款";
                break;
            case "4":
                typeLabel = "借款";
                break;
            default:
                typeLabel = "未知类型";
                break;
        }
        return typeLabel;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        // The header needs no binding because its view arrives fully built.
        if (type == 0) {
            ;
        } else if (type == 1) {
            String text = (String) rows.get(position).payload;
            ((TextView) holder.itemView).setText(text);
        } else {
            ChargeItemData data = (ChargeItemData) rows.get(position).payload;
            DetailItemHolder detailHolder = (DetailItemHolder) holder;

            detailHolder.typeName.setText(typeLabel(data.getTypeId()));
            // Only types "37" and "40" keep the stored amount; every other type is negated, so
            // 50.0 becomes -50.0 before signed formatting.
            double money = data.getMoney();
            if (!TextUtils.equals(data.getTypeId(), "37") &&
                    !TextUtils.equals(data.getTypeId(), "40")) {
                money = -money;
            }
            detailHolder.moneyText.setText(AppUtils.formatMoneySigned(money, true, false));

            if (TextUtils.isEmpty(data.getMemo())) {
                detailHolder.descText.setVisibility(View.GONE);
            } else {
                detailHolder.descText.setVisibility(View.VISIBLE);
                detailHolder.descText.setText(data.getMemo());
            }

            // hide the divider when the next charge's id prefix (before the last '_') starts this one's id
            if (position < getItemCount() - 1 && getItemViewType(position + 1) == 2) {
                ChargeItemData nextData = (ChargeItemData) rows.get(position + 1).payload;
                String nextChargeId = nextData.getChargeId();
                int idx = nextChargeId.lastIndexOf('_');
                // With no '_' in the next id, the whole id is used as the prefix.
                if (idx == -1) {
                    idx = nextChargeId.length();
                }
                boolean autoRelated = data.getChargeId().startsWith(nextChargeId.substring(0, idx));

                if (autoRelated) {
                    detailHolder.bottomDivider.setVisibility(View.GONE);
                } else {
                    detailHolder.bottomDivider.setVisibility(View.VISIBLE);
                }
            } else {
                detailHolder.bottomDivider.setVisibility(View.VISIBLE);
            }
            String typeIcon = data.getTypeIcon();
            String typeColor = data.getTypeColor();

            // Types "4" and "3" replace the charge's own icon and colour with a fixed grey and
            // icon name.
            if ("4".equals(data.getTypeId()) ||
                    "3".equals(data.getTypeId())) {
                typeColor = "#ff999999";
                typeIcon = "bt_jiechu";
            }
            detailHolder.icon.setImageState(new JZImageView.ImageStateBuilder().
                    imageName(typeIcon).imageColor(typeColor));
        }
    }

    /**
     * kind is the view type (0 header, 1 day text, 2 charge), and payload holds the matching View,
     * String or ChargeItemData; readers cast payload according to kind.
     */
    private static class DetailRow {
        int kind;
        Object payload;

        DetailRow(int kind, Object payload) {
            this.kind = kind;
            this.payload = payload;
        }
    }

    /**
     * Looks up the charge row's views once per holder so binding does not repeat findViewById.
     */
    private static class DetailItemHolder extends RecyclerView.ViewHolder {
        private JZImageView icon;
        private TextView typeName;
        private TextView descText;
        private TextView moneyText;
        private View bottomDivider;

        DetailItemHolder(View view) {
            super(view);

            icon = (JZImageView) view.findViewById(R.id.charge_image);
            typeName = (TextView) view.findViewById(R.id.type_name);
            descText = (TextView) view.findViewById(R.id.desc1);
            moneyText = (TextView) view.findViewById(R.id.charge_money);
            bottomDivider = view.findViewById(R.id.bottom_div);
        }
    }

}
