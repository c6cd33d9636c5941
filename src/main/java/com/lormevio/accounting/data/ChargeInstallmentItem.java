package com.lormevio.accounting.data;

/**
 * A row of the list to pick records for a transaction instalment from: a bill month's header
 * (only the month set), its select-all row, a date row or a record row.
 */
public class ChargeInstallmentItem {

    public final String id;
    public final String month;
    public final String selAll;
    public final String date;
    public final InstallmentCharge charge;

    public ChargeInstallmentItem(String month, String selAll, String date, InstallmentCharge charge) {
        this.month = month;
        this.selAll = selAll;
        this.date = date;
        this.charge = charge;
        // Joins the four parts; a missing part becomes the text "null", so a month header M gives
        // "M|null|null|null".
        this.id = month + "|" + selAll + "|" + date + "|" + (charge == null ? null : charge.getChargeId());
    }

    public boolean isMonth() {
        // A header has every other part unset; a set month alone does not make one.
        return selAll == null && date == null && charge == null;
    }
}
