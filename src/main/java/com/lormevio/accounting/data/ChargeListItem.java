package com.lormevio.accounting.data;

import com.lormevio.accounting.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the main record list: a day header (type 0, with the day's total) or a record (type 1
 * income, 2 expense).
 */
public class ChargeListItem {
    public final int type;
    public final ChargeItemData charge;
    public final DayTotalData dayTotal;

    private ChargeListItem(int type, ChargeItemData charge, DayTotalData dayTotal) {
        this.type = type;
        this.charge = charge;
        this.dayTotal = dayTotal;
    }

    /**
     * Rows for records ordered by day: each day's header followed by its records.
     */
    public static List<ChargeListItem> fromChargeItems(List<ChargeItemData> charges) {
        List<ChargeListItem> items = new ArrayList<>();
        DayTotalData day = null;
        for (ChargeItemData charge : charges) {
            String date = DateUtils.formatDate(charge.getDate());
            // Compares day strings, so the records must come sorted by day; a day that appears
            // twice gets two headers.
            if (day == null || !day.getDate().equals(date)) {
                day = new DayTotalData(date, 0, 0);
                // The header goes in before its records and is filled as they arrive, since the
                // row holds this same object.
                items.add(new ChargeListItem(0, null, day));
            }
            boolean income = charge.getBillType() == 0;
            // Expense subtracts: income 50 and expense 30 on one day give a total of 20.
            day.setTotal(day.getTotal() + (income ? charge.getMoney() : -charge.getMoney()));
            day.setCount(day.getCount() + 1);
            items.add(new ChargeListItem(income ? 1 : 2, charge, null));
        }
        return items;
    }
}
