package com.lormevio.accounting.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One category's records grouped by period (newest first), with each group's records under its id.
 */
public class BillGroupUtils {
    private final List<BillGroup> groups = new ArrayList<>();
    private final Map<String, List<ChargeItemData>> items = new HashMap<>();

    public List<BillGroup> getGroups() {
        return groups;
    }

    public Map<String, List<ChargeItemData>> getItems() {
        return items;
    }

    /**
     * A period's sum: date is the period's start as the curve reads it, money its amount, percent
     * its share of all periods, maxMoney its largest record.
     */
    public static class BillGroup {
        public String id;
        public Date date;
        public Date startDate;
        public double amount;
        public double money;
        public float percent;
        public double maxMoney;
    }

    public static boolean isSameGroup(BillGroup a, BillGroup b) {
        // Groups match by id alone, so id must be set and unique within one list; a null id in a
        // throws.
        return a.id.equals(b.id);
    }

    public static boolean isSameContent(BillGroup a, BillGroup b) {
        // Uses exact double and float equality, so any change in a sum counts as changed content;
        // date, startDate and amount are not compared.
        return isSameGroup(a, b) && a.money == b.money && a.percent == b.percent && a.maxMoney == b.maxMoney;
    }
}
