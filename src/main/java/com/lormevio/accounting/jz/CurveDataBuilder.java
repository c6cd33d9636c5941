/*
 * Turns grouped bill totals into chart data for a curve view: points, legends, sampled x-axis
 * labels and the bill details behind each point. Each builder picks a label format for the period
 * type (1 day, 2 week, 3 month, 4 year) and aligns the start and end dates with
 * alignToPeriodStart. It then steps one period at a time with advancePeriod, adding a looked-up or
 * zero-filled point for each period that began before the current moment. The loop count becomes
 * periodCount and also drives buildXAxisLabels, which picks label positions through
 * computeSampleIndices.
 */
package com.lormevio.accounting.jz;

import android.support.annotation.IntRange;
import android.support.v4.util.ArrayMap;

import com.lormevio.accounting.data.BillGroupUtils;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.CurveListResult;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.ui.FormCurveView2;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class CurveDataBuilder {
    /**
     * 曲线数据
     */
    static class CurveData {

        /**
         * 曲线的图例和类型
         */
        final List<FormCurveView2.LineType> legends;
        /**
         * 点数据
         */
        final List<FormCurveView2.LineData> points;
        /**
         * 总共的时间周期数
         */
        final int periodCount;
        /**
         * x轴上的标签(采样后的结果)
         */
        final List<FormCurveView2.XAxisEntry> xLabels;
        /**
         * 没有进行采样和补零操作的原始数据
         */
        final List<CurveListResult.CurveGroup> records;

        /**
         * 点对应的账单明细
         */
        final Map<String, List<CurveListResult.CurveItem>> groupedItems;

        /**
         * Each field keeps the reference the caller passed; nothing is copied, so later changes to
         * those lists or maps show through here.
         */
        CurveData(List<FormCurveView2.LineType> legends, List<FormCurveView2.LineData> points,
                  int periodCount, List<FormCurveView2.XAxisEntry> xLabels,
                  List<CurveListResult.CurveGroup> records, Map<String, List<CurveListResult.CurveItem>> groupedItems) {
            this.legends = legends;
            this.points = points;
            this.periodCount = periodCount;
            this.xLabels = xLabels;
            this.records = records;
            this.groupedItems = groupedItems;
        }
    }

    /**
     * Same layout as CurveData for a single line, built only by buildSingleCurveData; records are
     * BillGroupUtils groups and details are ChargeItemData lists.
     */
    static class SingleCurveData {

        /**
         * 曲线的图例和类型
         */
        final List<FormCurveView2.LineType> legends;
        /**
         * 点数据
         */
        final List<FormCurveView2.LineData> points;
        /**
         * 总共的时间周期数
         */
        final int periodCount;
        /**
         * x轴上的标签(采样后的结果)
         */
        final List<FormCurveView2.XAxisEntry> xLabels;
        /**
         * 没有进行采样和补零操作的原始数据
         */
        final List<BillGroupUtils.BillGroup> records;

        /**
         * 点对应的账单明细。
         */
        final Map<String, List<ChargeItemData>> groupedItems;

        SingleCurveData(List<FormCurveView2.LineType> legends, List<FormCurveView2.LineData> points, int periodCount,
                        List<FormCurveView2.XAxisEntry> xLabels, List<BillGroupUtils.BillGroup> records,
                        Map<String, List<ChargeItemData>> groupedItems) {
            this.legends = legends;
            this.points = points;
            this.periodCount = periodCount;
            this.xLabels = xLabels;
            this.records = records;
            this.groupedItems = groupedItems;
        }
    }

    /**
     *
     * @param groupResult 分组后的结果
     * @param byPeriod true表示按时间周期进行分类。反之按成员进行分类
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @param periodType 当前显示的曲线的周期。1表示日.2表示周,3月,4年
     * @param members 选择的成员
     * @param billType 0表示支出，1表示收入，2表示结余
     */
    static Optional<CurveData> buildCurveData(CurveListResult groupResult,
                                              final boolean byPeriod,
                                              final Date startDate,
                                              final Date endDate,
                                              @IntRange(from = 1, to = 4) int periodType,
                                              List<FormMember> members,
                                              int billType) {
        // This is the only emptiness check on the by-period and by-member paths;
        // buildMemberCurveData depends on at least one group being present.
        if (groupResult == null || groupResult.getGroups() == null || groupResult.getGroups().size() == 0) {
            return Optional.empty();
        } else {
            final CurveData result;
            if (byPeriod) {
                // The by-period path draws fixed expense, income and balance lines; the member
                // path draws one line per member for the chosen billType.
                result = buildCurveDataByPeriod(groupResult, startDate, endDate, periodType, billType);
            } else {
                result = buildMemberCurveData(groupResult, startDate, endDate, periodType, members, billType);
            }
            return Optional.of(result);
        }
    }

    /**
     * Returns all three category names mapped to false except the one at index; an index outside
     * 0..2 yields all false, for example 1 gives only 收入 true.
     */
    public static Map<String, Boolean> categoryFlags(int index) {
        String[] categoryNames = new String[]{"支出", "收入", "结余"};
        Map<String, Boolean> map = new HashMap<>(categoryNames.length);
        for (int i = 0; i < categoryNames.length; i++) {
            map.put(categoryNames[i], index == i);
        }
        return map;
    }

    /**
     * 构造一个按周期分类的数据
     */
    private static CurveData buildCurveDataByPeriod(CurveListResult groupResult, final Date startDate,
                                                    final Date endDate,
                                                    @IntRange(from = 1, to = 4) final int periodType, final int billType) {
        // Only an initial capacity; the final size is the number of periods that started before
        // now, which can be fewer or more than the group count.
        final int dataSize = groupResult.getGroups().size();
        final List<FormCurveView2.LineData> points = new ArrayList<>(dataSize);

        final Calendar calendar = Calendar.getInstance();
        // Captured before the calendar is reused, so it is the moment the build began and is the
        // cutoff for future periods.
        final long now = calendar.getTimeInMillis();

        final DateFormat dateFormat;
        // Daily labels include the year only when start and end fall in different years; weekly
        // point labels are ranges built later in buildPointForDate.
        switch (periodType) {
            case 1:
                //按天
                calendar.setTime(startDate);
                int startYear = calendar.get(Calendar.YEAR);
                calendar.setTime(endDate);
                int endYear = calendar.get(Calendar.YEAR);
                if (startYear != endYear) {
                    dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
                } else {
                    dateFormat = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                }
                break;
            case 2:
                //按周
                dateFormat = new SimpleDateFormat("MM.dd", Locale.getDefault());
                break;
            case 3:
                //按月
                dateFormat = new SimpleDateFormat("yyyy年MM月", Locale.getDefault());
                break;
            case 4:
                //按年
                dateFormat = new SimpleDateFormat("yyyy年", Locale.getDefault());
                break;
            default:
                throw new IllegalArgumentException("unknown curveStType");
        }

        // The end is aligned first so the calendar is left sitting on the aligned start, where the
        // loop begins.
        calendar.setTime(endDate);
        alignToPeriodStart(calendar, periodType);
        final long endTime = calendar.getTimeInMillis();

        calendar.setTime(startDate);
        alignToPeriodStart(calendar, periodType);

        final long startTime = calendar.getTimeInMillis();

        /*
        遍历时间，看某一天是否有数据，如果有就使用该数据，否则使用0填充
         */
        int i = 0;
        // Example with month periods from mid-January to mid-March: start aligns to Jan 1, end to
        // Mar 1, and the loop visits Jan 1, Feb 1 and Mar 1, so i ends at 3.
        while (calendar.getTimeInMillis() <= endTime) {
            // The current period is kept, because its start lies before now; only periods starting
            // after this moment are dropped.
            if (calendar.getTimeInMillis() < now) {//不包括当前时间以后的数据
                points.add(buildPointForDate(groupResult.getGroups(), i, calendar.getTime(), dateFormat, periodType));
            }
            // i grows even for skipped future periods, so periodCount and the x labels cover the
            // whole requested range while points stop at the present.
            i++;
            advancePeriod(calendar, periodType);
        }

        //x/y轴的数据准备好了，那么就开始构造图例和对应的类型数据
        List<FormCurveView2.LineType> lineTypes = new ArrayList<>(3);
        // The legend names match the yValues keys set in buildPointForDate; the first flag is true
        // only for the balance line.
        lineTypes.add(new FormCurveView2.LineType(false, "支出", 0xFF2B9139, false));
        lineTypes.add(new FormCurveView2.LineType(false, "收入", 0xFFAE68CD, false));
        lineTypes.add(new FormCurveView2.LineType(true, "结余", 0xFFFFA223, false));

        List<FormCurveView2.XAxisEntry> xLabels = buildXAxisLabels(new Date(startTime),
                new Date(endTime), periodType, i);

        //在处理完所有数据后，在处理图中对应的明细
        final Map<String, List<CurveListResult.CurveItem>> groupedItems;
        // For balance the result is the very same map object as groupResult's items, so changes to
        // either are seen by both.
        if (billType == 2) {
            //如果是结余，那么显示所有的数据
            groupedItems = groupResult.getItems();
        } else {
            // Every original key gets its own new list, even when the filter leaves that list
            // empty.
            groupedItems = new HashMap<>(groupResult.getItems().size());
            for (Map.Entry<String, List<CurveListResult.CurveItem>> entry : groupResult.getItems().entrySet()) {
                //使用独立的集合存放过滤后的明细数据
                List<CurveListResult.CurveItem> _items = new ArrayList<>();
                groupedItems.put(entry.getKey(), _items);
                for (CurveListResult.CurveItem item : entry.getValue()) {
                    // Here an item of type 1 counts as expense and type 0 as income; other type
                    // values are dropped for billType 0 and 1.
                    if (billType == 0 && item.type == 1) {
                        //支出
                        _items.add(item);
                    } else if (billType == 1 && item.type == 0) {
                        //收入
                        _items.add(item);
                    }
                }
            }
        }
        // records is the raw group list, not the zero-filled point series.
        return new CurveData(lineTypes, points, i, xLabels,
                groupResult.getGroups(), groupedItems);
    }

    /**
     * 构造按成员进行分类的数据
     */
    private static CurveData buildMemberCurveData(CurveListResult groupResult, final Date startDate,
                                                  final Date endDate,
                                                  @IntRange(from = 1, to = 4) final int periodType,
                                                  List<FormMember> members, final int billType) {
        final int dataSize = groupResult.getGroups().size();
        final List<FormCurveView2.LineData> points = new ArrayList<>(dataSize);

        final Calendar calendar = Calendar.getInstance();
        final long now = calendar.getTimeInMillis();

        final DateFormat dateFormat;
        switch (periodType) {
            case 1:
                //按天
                calendar.setTime(startDate);
                int startYear = calendar.get(Calendar.YEAR);
                calendar.setTime(endDate);
                int endYear = calendar.get(Calendar.YEAR);
                if (startYear != endYear) {
                    dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
                } else {
                    dateFormat = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                }
                break;
            case 2:
                //按周
                dateFormat = new SimpleDateFormat("MM.dd", Locale.getDefault());
                break;
            case 3:
                //按月
                dateFormat = new SimpleDateFormat("yyyy年MM月", Locale.getDefault());
                break;
            case 4:
                //按年
                dateFormat = new SimpleDateFormat("yyyy年", Locale.getDefault());
                break;
            default:
                throw new IllegalArgumentException("unknown curveStType");
        }

        /*
        先按日期汇总每个周期的收支，同时按周期类型+日期+成员id建立索引
         */
        Map<String, CurveListResult.CurveGroup> tmpGroup = new HashMap<>();
        List<CurveListResult.CurveGroup> dateGroups = new ArrayList<>();
        Date preDate = null;
        double sumIncome = 0, sumOutCome = 0;
        // Consecutive groups with the same date are summed into one date total; groups sharing a
        // date must be adjacent, otherwise one date yields several totals.
        for (CurveListResult.CurveGroup group : groupResult.getGroups()) {
            if (preDate == null) {
                preDate = group.date;
            } else {
                //如果日期不相等，那么就要结算前一个日期的结果
                if (group.date.getTime() != preDate.getTime()) {
                    String key = periodType + DateUtils.getDateFormat().format(preDate);
                    dateGroups.add(new CurveListResult.CurveGroup(key, preDate, sumIncome, sumOutCome));
                    preDate = group.date;
                    sumIncome = 0;
                    sumOutCome = 0;
                }
            }
            sumIncome += group.income;
            sumOutCome += group.expense;

            // A second group with the same period, date and member replaces the first one in the
            // index.
            tmpGroup.put(periodType + DateUtils.getDateFormat().format(group.date) + group.memberId, group);
        }
        // Flushes the last date's totals; preDate is non-null here because the caller guarantees
        // at least one group.
        String key = periodType + DateUtils.getDateFormat().format(preDate);
        dateGroups.add(new CurveListResult.CurveGroup(key, preDate, sumIncome, sumOutCome));

        calendar.setTime(endDate);
        alignToPeriodStart(calendar, periodType);
        final long endTime = calendar.getTimeInMillis();

        calendar.setTime(startDate);
        alignToPeriodStart(calendar, periodType);

        final long startTime = calendar.getTimeInMillis();

        /*
        遍历时间，看某一天是否有数据，如果有就使用该数据，否则使用0填充
         */
        int i = 0;
        // Same walk as the by-period path, but each point holds one value per selected member
        // instead of the three fixed lines.
        while (calendar.getTimeInMillis() <= endTime) {
            if (calendar.getTimeInMillis() < now) {//不包括当前时间以后的数据
                points.add(buildMemberPoint(members, tmpGroup, i, calendar.getTime(), dateFormat, periodType, billType));
            }
            i++;
            advancePeriod(calendar, periodType);
        }

        //x/y轴的数据准备好了，那么就开始构造图例和对应的类型数据
        List<FormCurveView2.LineType> lineTypes = new ArrayList<>(members.size());
        for (FormMember member : members) {
            lineTypes.add(new FormCurveView2.LineType(billType == 2, member.name, member.color, false));
        }

        List<FormCurveView2.XAxisEntry> xLabels = buildXAxisLabels(new Date(startTime),
                new Date(endTime), periodType, i);

        //在处理完所有数据后，在处理图中对应的明细
        final Map<String, List<CurveListResult.CurveItem>> groupedItems;
        if (billType == 2) {
            //如果是结余，那么显示所有的数据
            groupedItems = groupResult.getItems();
        } else {
            groupedItems = new HashMap<>(groupResult.getItems().size());
            for (Map.Entry<String, List<CurveListResult.CurveItem>> entry : groupResult.getItems().entrySet()) {
                //使用独立的集合存放过滤后的明细数据
                List<CurveListResult.CurveItem> _items = new ArrayList<>();
                groupedItems.put(entry.getKey(), _items);
                for (CurveListResult.CurveItem item : entry.getValue()) {
                    // This path filters by amount: billType 0 keeps items with a positive expense,
                    // 1 keeps items with a positive income.
                    if (billType == 0 && item.expense > 0) {
                        //支出，只显示支出的数据
                        _items.add(item);
                    } else if (billType == 1 && item.income > 0) {
                        //总收入，只显示收入的数据
                        _items.add(item);
                    }
                }
            }
        }
        // records here are the per-date totals built above, one entry per run of equal dates,
        // rather than the raw per-member groups.
        return new CurveData(lineTypes, points, i, xLabels, dateGroups, groupedItems);
    }


    /**
     * 构造单一数据
     */
    static Optional<SingleCurveData> buildSingleCurveData(BillGroupUtils groupResult,
                                                          final Date startDate,
                                                          final Date endDate,
                                                          @IntRange(from = 1, to = 4) final int periodType,
                                                          String legendName,
                                                          int lineColor) {
        // An empty or missing group list gives Optional.empty, so callers get no chart instead of
        // an all-zero line.
        if (groupResult == null || groupResult.getGroups() == null || groupResult.getGroups().size() == 0) {
            return Optional.empty();
        } else {
            final int dataSize = groupResult.getGroups().size();
            final List<FormCurveView2.LineData> points = new ArrayList<>(dataSize);

            final Calendar calendar = Calendar.getInstance();
            final long now = calendar.getTimeInMillis();

            final DateFormat dateFormat;
            switch (periodType) {
                case 1:
                    //按天
                    calendar.setTime(startDate);
                    int startYear = calendar.get(Calendar.YEAR);
                    calendar.setTime(endDate);
                    int endYear = calendar.get(Calendar.YEAR);
                    if (startYear != endYear) {
                        dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
                    } else {
                        dateFormat = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                    }
                    break;
                case 2:
                    //按周
                    dateFormat = new SimpleDateFormat("MM.dd", Locale.getDefault());
                    break;
                case 3:
                    //按月
                    dateFormat = new SimpleDateFormat("yyyy年MM月", Locale.getDefault());
                    break;
                case 4:
                    //按年
                    dateFormat = new SimpleDateFormat("yyyy年", Locale.getDefault());
                    break;
                default:
                    throw new IllegalArgumentException("unknown curveStType");
            }

            calendar.setTime(endDate);
            alignToPeriodStart(calendar, periodType);
            final long endTime = calendar.getTimeInMillis();

            calendar.setTime(startDate);
            alignToPeriodStart(calendar, periodType);

            final long startTime = calendar.getTimeInMillis();

            /*
            遍历时间，看某一天是否有数据，如果有就使用该数据，否则使用0填充
             */
            int i = 0;
            while (calendar.getTimeInMillis() <= endTime) {
                if (calendar.getTimeInMillis() < now) {//不包括当前时间以后的数据
                    points.add(buildSinglePoint(groupResult.getGroups(), i, calendar.getTime(), dateFormat, periodType, legendName));
                }
                i++;
                advancePeriod(calendar, periodType);
            }

            //x/y轴的数据准备好了，那么就开始构造图例和对应的类型数据
            List<FormCurveView2.LineType> lineTypes = new ArrayList<>(1);

            // Single line with no filtering: the last flag is set here and not in the other
            // builders, and the details map is passed through unchanged.
            lineTypes.add(new FormCurveView2.LineType(false, legendName, lineColor, true));

            List<FormCurveView2.XAxisEntry> xLabels = buildXAxisLabels(new Date(startTime),
                    new Date(endTime), periodType, i);
            return Optional.of(new SingleCurveData(lineTypes, points, i, xLabels,
                    groupResult.getGroups(), groupResult.getItems()));
        }
    }

    /**
     * 为给定的日期设置成周期的起始时间.
     * 先清除时刻；如果是周，那么设置为当前天所在的星期一，如果是月，设置为1号，如果是年，设置为1月1日
     */
    private static void alignToPeriodStart(Calendar calendar, final int periodType) {
        DateUtils.clearTime(calendar);
        switch (periodType) {
            case 1://按天
                break;
            case 2:
                //按周
                int week = calendar.get(Calendar.DAY_OF_WEEK);
                // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so this steps back to Monday:
                // Wednesday 4 gives (4+5)%7 = 2, moving back 2 days; Sunday 1 gives 6, moving back
                // 6 days; Monday gives 0.
                int offset = 0 - (week + 5) % 7;
                calendar.add(Calendar.DAY_OF_MONTH, offset);
                break;
            case 3:
                //按月
                calendar.set(Calendar.DATE, 1);
                break;
            case 4:
                //按年
                calendar.set(calendar.get(Calendar.YEAR), 0, 1);
                break;
            default:
                throw new IllegalArgumentException("illegal curveStType");
        }
    }

    /**
     * 推进到下一个周期
     */
    private static void advancePeriod(Calendar calendar, final int periodType) {
        // Months and years are added from a date already aligned to the 1st, so month lengths
        // never shift the day.
        switch (periodType) {
            case 1:
                //按天
                calendar.add(Calendar.DATE, 1);
                break;
            case 2:
                //按周
                calendar.add(Calendar.DATE, 7);
                break;
            case 3:
                //按月
                calendar.add(Calendar.MONTH, 1);
                break;
            case 4:
                //按年
                calendar.add(Calendar.YEAR, 1);
                break;
            default:
                throw new IllegalArgumentException("illegal curveStType");
        }
    }

    /**
     * 根据给定的日期，构造一个点的数据，包含支出、收入和结余
     */
    private static FormCurveView2.LineData buildPointForDate(List<CurveListResult.CurveGroup> chargeGroups, int index,
                                                             Date date, DateFormat dateFormat, int periodType) {
        final long dateTime = date.getTime();

        CurveListResult.CurveGroup group = null;
        // Takes the first group not later than this period and uses it only if it is exactly on
        // this period start; with groups ordered newest first, that first group is the match if
        // one exists.
        for (CurveListResult.CurveGroup _group : chargeGroups) {
            long chargeTime = _group.date.getTime();
            if (chargeTime > dateTime) {
                continue;
            }

            if (chargeTime == dateTime) {
                group = _group;
            }
            break;
        }

        ArrayMap<String, Double> yValues = new ArrayMap<>(3);
        // A period with no matching group still gets a point, with all three values at zero.
        if (group == null) {
            yValues.put("支出", 0.0);
            yValues.put("收入", 0.0);
            yValues.put("结余", 0.0);
        } else {
            yValues.put("支出", group.expense);
            yValues.put("收入", group.income);
            // Balance is derived as income minus expense, e.g. 500 income and 320 expense give
            // 180.
            yValues.put("结余", group.income - group.expense);
        }

        final String label;
        switch (periodType) {
            case 2:
                // Adds six whole days in milliseconds to label the week from Monday to Sunday,
                // e.g. "3周：01.15~01.21" for index 2.
                long weekEndTime = date.getTime() + 6 * 24 * 3600 * 1000L;
                label = String.format(Locale.getDefault(), "%d周：%s~%s", index + 1, dateFormat.format(date), dateFormat.format(new Date(weekEndTime)));
                break;
            default:
                label = dateFormat.format(date);
        }

        return new FormCurveView2.LineData(label, yValues);
    }

    /**
     * 构造一个按成员进行分组的数据
     */
    private static FormCurveView2.LineData buildMemberPoint(List<FormMember> members,
                                                            Map<String, CurveListResult.CurveGroup> chargeGroups, int index,
                                                            Date date, DateFormat dateFormat, int periodType, int billType) {
        ArrayMap<String, Double> yValues = new ArrayMap<>(members.size());
        String dateTime = DateUtils.getDateFormat().format(date);

        CurveListResult.CurveGroup group;
        for (FormMember member : members) {
            double value = 0;
            // Members without a group for this period get 0; billType 0 uses expense, 1 income and
            // any other value income minus expense.
            group = chargeGroups.get(periodType + dateTime + member.id);
            if (group != null) {
                if (billType == 0) {
                    value = group.expense;
                } else if (billType == 1) {
                    value = group.income;
                } else {
                    value = group.income - group.expense;
                }
            }
            yValues.put(member.name, value);
        }

        final String label;
        switch (periodType) {
            case 2:
                long weekEndTime = date.getTime() + 6 * 24 * 3600 * 1000L;
                label = String.format(Locale.getDefault(), "%d周：%s~%s", index + 1, dateFormat.format(date), dateFormat.format(new Date(weekEndTime)));
                break;
            default:
                label = dateFormat.format(date);
        }

        return new FormCurveView2.LineData(label, yValues);
    }

    /**
     * Same lookup as buildPointForDate over BillGroupUtils groups, with a single value keyed by
     * legendName.
     */
    private static FormCurveView2.LineData buildSinglePoint(
            List<BillGroupUtils.BillGroup> chargeGroups, int index,
            Date date, DateFormat dateFormat, int periodType, String legendName
    ) {
        final long dateTime = date.getTime();

        BillGroupUtils.BillGroup group = null;
        for (BillGroupUtils.BillGroup _group : chargeGroups) {
            long chargeTime = _group.date.getTime();
            if (chargeTime > dateTime) {
                continue;
            }

            if (chargeTime == dateTime) {
                group = _group;
            }
            break;
        }

        ArrayMap<String, Double> yValues = new ArrayMap<>(1);
        // No matching group for the period gives 0.0.
        yValues.put(legendName, group == null ? 0.0 : group.amount);

        final String label;
        switch (periodType) {
            case 2:
                long weekEndTime = date.getTime() + 6 * 24 * 3600 * 1000L;
                label = String.format(Locale.getDefault(), "%d周：%s~%s", index + 1, dateFormat.format(date), dateFormat.format(new Date(weekEndTime)));
                break;
            default:
                label = dateFormat.format(date);
        }

        return new FormCurveView2.LineData(label, yValues);
    }

    /**
     * @param periodType 1天/2周/3月/4年
     */
    private static List<FormCurveView2.XAxisEntry> buildXAxisLabels(Date startDate, Date endDate,
                                                                    int periodType, int totalPeriodCount) {
        DateFormat mainDateFormat = null;
        DateFormat subDateFormat = null;

        final Calendar calendar = Calendar.getInstance();

        switch (periodType) {
            case 1:
                //按天
                calendar.setTime(startDate);
                int startYear = calendar.get(Calendar.YEAR), startMonth = calendar.get(Calendar.MONTH);
                calendar.setTime(endDate);
                int endYear = calendar.get(Calendar.YEAR), endMonth = calendar.get(Calendar.MONTH);
                // Daily axis labels: same month shows only the day, another month in the same year
                // adds the month, and another year also adds a second line with the year.
                if (startYear != endYear || startMonth != endMonth) {
                    if (startYear != endYear) {
                        mainDateFormat = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                        subDateFormat = new SimpleDateFormat("yyyy年", Locale.getDefault());
                    } else {
                        mainDateFormat = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                    }
                } else {
                    mainDateFormat = new SimpleDateFormat("dd日", Locale.getDefault());
                }
                break;
            case 2:
                //按周
                mainDateFormat = new SimpleDateFormat("MM.dd", Locale.getDefault());
                break;
            // Monthly labels get a year line only when the range spans years; yearly labels are
            // built straight from the calendar year below.
            case 3: {
                //按月
                calendar.setTime(startDate);
                int startDateYear = calendar.get(Calendar.YEAR);
                calendar.setTime(endDate);
                int endDateYear = calendar.get(Calendar.YEAR);
                if (startDateYear != endDateYear) {
                    subDateFormat = new SimpleDateFormat("yyyy年", Locale.getDefault());
                }
                mainDateFormat = new SimpleDateFormat("MM月", Locale.getDefault());
                break;
            }
            case 4:
                //按年
                break;
            default:
                break;
        }

        /*
        先获取x轴上显示的对应的标签的索引值  点索引、文字、文字。两行的文字的索引值是一样的
         */
        //采样，x轴上显示多少点
        int sampleSize = periodType == 2 ? 5 : 7;
        // Weekly labels are ranges, so they are sampled to at most 5; other period types to at
        // most 7.
        List<Integer> labelIndices = computeSampleIndices(totalPeriodCount, sampleSize);
        List<FormCurveView2.XAxisEntry> entries = new ArrayList<>(labelIndices.size());
        String mainLabel = null;
        String subLabel = null;
        for (Integer index : labelIndices) {
            int currentIndex = index.intValue();
            // Sample indices are 1-based, so index 1 maps to the aligned start date.
            int diff = currentIndex - 1;
            calendar.setTime(startDate);
            float position = currentIndex - 1;
            // Spreads labels from 0 to 1: with 10 periods index 1 sits at 0, index 4 at 3/9 and
            // index 10 at 1.
            position /= (totalPeriodCount - 1);
            switch (periodType) {
                case 1:
                    calendar.add(Calendar.DAY_OF_MONTH, diff);
                    mainLabel = mainDateFormat.format(calendar.getTime());
                    if (subDateFormat != null) {
                        subLabel = subDateFormat.format(calendar.getTime());
                    } else {
                        subLabel = null;
                    }
                    break;
                case 2:
                    calendar.add(Calendar.DAY_OF_MONTH, diff * 7);
                    mainLabel = mainDateFormat.format(calendar.getTime()) + "~"
                            + mainDateFormat.format(new Date(calendar.getTimeInMillis() + 6 * 24 * 3600 * 1000));
                    // The week number under a range is the 1-based sample index.
                    subLabel = currentIndex + "周";
                    break;
                case 3:
                    calendar.add(Calendar.MONTH, diff);
                    mainLabel = mainDateFormat.format(calendar.getTime());
                    if (subDateFormat != null) {
                        subLabel = subDateFormat.format(calendar.getTime());
                    } else {
                        subLabel = null;
                    }
                    break;
                case 4:
                    calendar.add(Calendar.YEAR, diff);
                    mainLabel = calendar.get(Calendar.YEAR) + "年";
                    subLabel = null;
                    break;
                default:
                    //其他类型沿用上一个标签
                    break;
            }

            entries.add(new FormCurveView2.XAxisEntry(position, mainLabel, subLabel));
        }

        return entries;
    }

    /**
     * 计算采样后的x轴上的点的索引。
     * x轴上的点是均匀分布的，所以只需要返回索引值就行了
     */
    private static List<Integer> computeSampleIndices(int totalSize, int sampleSize) {
        /*
        比如是按周分类的,一共有30周的数据,需要采样5个点，则取1、8、15、22和最后的30
         */
        final List<Integer> sampleIndices = new ArrayList<>();
        // At or below sampleSize every period gets a label, giving 1..totalSize; zero periods give
        // an empty list.
        if (totalSize > sampleSize) {
            // minGap is the smallest allowed gap as a fraction of the range. For 5 samples it is
            // 1/5.5, about 0.18.
            float minGap = 1.0f / (sampleSize * 1.1f);

            // Tries fewer and fewer steps, starting with sampleSize-2 so the stepped points plus
            // the final index never exceed sampleSize.
            int i = sampleSize - 2;
            while (i >= 1) {
                // For 30 periods and i=3: the gap is 7, the last stepped point is 22, and the
                // remainder is 8. 8/30 is at least minGap and 8/7 is at most 1.2, so the result is
                // 1, 8, 15, 22, 30.
                int gap = (totalSize / (i + 1));
                float degree = (float) gap / (float) totalSize;
                // Index just past the last stepped point; the rest of the range, totalSize - next,
                // must be neither too short nor more than 1.2 gaps.
                int next = (int) (degree * i * totalSize) + 1;
                // Example with 10 days and sampleSize 7: i from 5 down to 3 fails (gap too small,
                // tail too short, tail 3 over gap 2 is 1.5), while i = 2 gives gap 3 and tail 3,
                // so the result is 1, 4, 7, 10.
                if (degree >= minGap && (float) (totalSize - next) / (float) totalSize >= minGap &&
                        ((float) (totalSize - next) / gap) <= 1.2f) {
                    for (int j = 0; j < i + 1; ++j) {
                        sampleIndices.add((int) (j * degree * totalSize) + 1);
                    }
                    // The final period is always appended so the axis ends on the last index; if
                    // no i passes, the list is returned empty.
                    sampleIndices.add(totalSize);
                    return sampleIndices;
                }
                i--;
            }
        } else {
            for (int i = 1; i <= totalSize; i++) {
                sampleIndices.add(i);
            }
        }
        return sampleIndices;
    }
}
