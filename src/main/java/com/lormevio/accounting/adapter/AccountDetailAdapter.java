/*
 * Shows account records as a flat list in which each day's records follow a header row that
 * carries the date, the weekday and the day total. Records sit in the base adapter's item list and
 * day headers in dateGroups. Every list position is mapped to one or the other by walking the
 * groups and adding each group's record count plus one for its header, so the records must be
 * ordered group by group and each group's count must match. Data enters only through updateData,
 * which replaces or extends both lists together. Tapping a record opens its detail screen and then
 * runs an optional callback.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.DayTotalData;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 流水按日分组适配器
 */
public class AccountDetailAdapter extends ListBaseAdapter<ChargeItemData> {

    /**
     * View types returned by getItemViewType; getViewTypeCount reports both, so the list recycles
     * header rows and record rows separately.
     */
    private static final int TYPE_DATE = 0;
    private static final int TYPE_RECORD = 1;

    /**
     * Runs after a record row has started the detail screen; may be null.
     */
    private Runnable recordClickCallback;

    /**
     * Day headers in display order; the position mapping reads each one's record count, so the
     * counts must add up to the number of records.
     */
    private ArrayList<DayTotalData> dateGroups = new ArrayList<>();

    private boolean showDetails = true;
    /**
     * When true, a record's account name leads its memo line.
     */
    private boolean showAccountName = false;

    /**
     * Parses the stored day strings; weekdayDateFormat then renders the parsed date with the
     * locale's short weekday name.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private SimpleDateFormat weekdayDateFormat = new SimpleDateFormat("yyyy-MM-dd E", Locale.getDefault());

    /**
     * Inset in pixels (3dp) applied around type icons whose icon style is 0.
     */
    private int padding;

    public AccountDetailAdapter(Context aContext) {
        this(aContext, false);
    }

    public AccountDetailAdapter(Context aContext, boolean showAccountName) {
        super(aContext);
        this.showAccountName = showAccountName;
        padding = AppUtils.dpToPx(aContext, 3.0F);
    }

    @Override
    public void addItems(List<ChargeItemData> aItems, boolean aIsReload) {
        // Plain addItems is blocked because the date headers in dateGroups must be added together
        // with their records; use updateData.
        throw new RuntimeException("please call updateData(List<UserCharge> datas, double[] dayTotal, boolean isAdd)");
    }

    @Override
    public int getCount() {
        // One row per record plus one header row per day; for example, 5 records over 2 days give
        // 7 rows.
        return getItems().size() + dateGroups.size();
    }

    @Override
    public void clear() {
        // Headers are dropped together with the records so the position mapping stays consistent.
        dateGroups.clear();
        super.clear();
    }

    public void setShowDetails(boolean aShowDetail) {
        showDetails = aShowDetail;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the first day's header.
        if (position == 0) {
            return TYPE_DATE;
        }
        // datePosition becomes the position of the header after each group. With groups of 2 and 3
        // records it is 3 after the first group, so positions 1–2 are records and 3 is the second
        // header; after the second group it is 7, which covers records 4–6.
        int datePosition = 0;
        for (int groupIndex = 0; groupIndex < dateGroups.size(); groupIndex++) {
            DayTotalData groupData = dateGroups.get(groupIndex);
            datePosition += (groupData.getRecordCount() + 1);

            if (position < datePosition) {
                return TYPE_RECORD;
            } else if (position == datePosition) {
                return TYPE_DATE;
            }
        }
        // Reached when the position lies past every group, for example when the record counts do
        // not add up to the list length.
        throw new IllegalStateException(String.format(Locale.getDefault(), "未找到%d位置的数据类型", position));
    }

    public void setRecordClickCallback(Runnable aClickCallback) {
        recordClickCallback = aClickCallback;
    }

    /**
     * Turns a list position into an index: into the record list for record rows and into
     * dateGroups for header rows. A record's index is its position minus the headers before it
     * (groupIndex + 1). With groups of 2 and 3, position 4 gives 4 − 1 − 1 = 2, the first record
     * of the second day, and position 3 gives header index 1.
     */
    private int getDataIndex(int position) {
        if (position == 0) {
            return 0;
        }
        int datePosition = 0;
        for (int groupIndex = 0; groupIndex < dateGroups.size(); groupIndex++) {
            DayTotalData groupData = dateGroups.get(groupIndex);
            datePosition += (groupData.getRecordCount() + 1);

            if (position < datePosition) {
                return position - groupIndex - 1;
            } else if (position == datePosition) {
                return groupIndex + 1;
            }
        }
        throw new IllegalStateException(String.format(Locale.getDefault(), "未找到%d位置的数据类型", position));
    }

    /**
     * Replaces the headers and records when isAdd is false and extends them otherwise; a null date
     * list adds no headers. isAdd is passed on as the base addItems' second argument.
     */
    public void updateData(List<ChargeItemData> aItems, List<DayTotalData> aDateList, boolean isAdd) {
        if (!isAdd) {
            dateGroups.clear();
        }
        if (aDateList != null) {
            dateGroups.addAll(aDateList);
        }
        super.addItems(aItems, isAdd);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The type is read before inflating; the list hands back only recycled views of that same
        // type, so a reused view already has the matching layout.
        int viewType = getItemViewType(position);
        if (convertView == null) {
            if (viewType == TYPE_DATE) {
                convertView = getInflater().inflate(R.layout.list_fund_acc_detail_date, parent, false);
            } else {
                convertView = getInflater().inflate(R.layout.list_fund_acc_detail_record, parent, false);
            }
        }

        int dataIndex = getDataIndex(position);

        if (viewType == TYPE_DATE) {
            // The divider above a header is hidden only for the first header.
            ViewUtils.get(convertView, R.id.divider).setVisibility(position == 0 ? View.GONE : View.VISIBLE);

            TextView dateText = (TextView) ViewUtils.get(convertView, R.id.date);
            TextView dayTotal = (TextView) ViewUtils.get(convertView, R.id.money);
            DayTotalData dateData = dateGroups.get(dataIndex);

            // If the stored date string cannot be parsed, the catch shows the raw string instead.
            try {
                Date date = dateFormat.parse(dateData.getDate());
                dateText.setText(weekdayDateFormat.format(date));
                // Totals of zero or more use the income color; negative totals use the expense
                // color.
                dayTotal.setText(AppUtils.formatMoneySignedGrouped(dateData.getTotal(), true, false));
                dayTotal.setTextColor(ContextCompat.getColor(getContext(),dateData.getTotal() >= 0 ? R.color.color_shouru : R.color.color_zhichu));
            } catch (Exception e) {
                dateText.setText(dateData.getDate());
            }
            // Header rows get no click handler.
            convertView.setOnClickListener(null);
        } else {
            JZImageView typeIcon = (JZImageView) ViewUtils.get(convertView, R.id.type_icon);
            TextView typeName = (TextView) ViewUtils.get(convertView, R.id.type_name);
            TextView money = (TextView) ViewUtils.get(convertView, R.id.money);
            View markPicture = ViewUtils.get(convertView, R.id.mark_picture);
            View markPictureLine = ViewUtils.get(convertView, R.id.mark_picture_line);
            TextView accountMemo = (TextView) ViewUtils.get(convertView, R.id.account_memo);

            ChargeItemData item = getItems().get(dataIndex);

            typeName.setText(item.getTypeName());
            // Charge type 0 is shown as positive; any other type is shown with its sign flipped.
            money.setText(AppUtils.formatMoneySignedGrouped(item.getChargeType() == 0 ? item.getMoney() : -item.getMoney(), true, false));


            if (item.getIconStyle() == 0) {
                typeIcon.setPadding(padding, padding, padding, padding);
            } else {
                typeIcon.setPadding(0, 0, 0, 0);
            }

            typeIcon.setImageState(new JZImageView.ImageStateBuilder().normalColor(item.getTypeColor()).normalImage(item.getTypeIcon()).selectedImage(item.getTypeIcon()));

            // The picture marker and its separator show only when the record has an image URL.
            markPicture.setVisibility(TextUtils.isEmpty(item.getImageUrl()) ? View.GONE : View.VISIBLE);
            markPictureLine.setVisibility(TextUtils.isEmpty(item.getImageUrl()) ? View.GONE : View.VISIBLE);

            // The memo line is the account name (if enabled and present) and the memo, joined by "
            // | " when both exist; it is hidden when empty.
            StringBuilder memoBuilder = new StringBuilder();
            if (showAccountName && !TextUtils.isEmpty(item.getAccountName())) {
                memoBuilder.append(item.getAccountName());
            }

            if (!TextUtils.isEmpty(item.getMemo())) {
                if (memoBuilder.length() > 0) {
                    memoBuilder.append(" | ");
                }
                memoBuilder.append(item.getMemo());
            }

            if (memoBuilder.length() == 0) {
                accountMemo.setVisibility(View.GONE);
            } else {
                accountMemo.setVisibility(View.VISIBLE);
                accountMemo.setText(memoBuilder);
            }

            // The whole sub-line container collapses only when there is neither memo text nor a
            // picture.
            if (memoBuilder.length() == 0 && TextUtils.isEmpty(item.getImageUrl())) {
                ViewUtils.get(convertView, R.id.sub_msg_container).setVisibility(View.GONE);
            } else {
                ViewUtils.get(convertView, R.id.sub_msg_container).setVisibility(View.VISIBLE);
            }

            // A new listener is set on every bind. At click time it looks the record up again from
            // the bound position, starts ChargeDetailActivity for its charge id and then runs the
            // callback.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChargeItemData item = getItems().get(getDataIndex(position));
                    Intent intent = ChargeDetailActivity.newIntent(getContext(),item.getChargeId());
                    getContext().startActivity(intent);
                    if (recordClickCallback != null) {
                        recordClickCallback.run();
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * 获取最后一项数据的时间
     */
    public Date getLastDate() {
        // Maps the last list position through getDataIndex into the record list; returns null when
        // the list is empty.
        return getCount() > 0 ? getItems().get(getDataIndex(getCount() - 1)).getDate() : null;
    }
}
