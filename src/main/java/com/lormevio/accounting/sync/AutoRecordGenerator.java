/*
 * Creates due recurring charge records for one user or for every user, then closes configs whose
 * end date has passed. User ids flow through two RxJava pipelines: one removes same-day duplicate
 * charges, the other loads each user's unlinked configs, asks getPendingDates for the days due
 * since the last auto charge, and saves one charge per day through createCharge. getPendingDates
 * steps forward with getNextAccountDate, which turns a cycle code into the next due day. The
 * fields configCount and autoConfigs are written as configs load and read by the final subscriber
 * to decide when to run closeEndedConfigs.
 */
package com.lormevio.accounting.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Single;
import io.reactivex.BackpressureStrategy;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.FlowableSubscriber;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscription;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.ChargeRepository;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.MemberService;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.jz.JZApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * configCount and autoConfigs live on the instance, so every run on the same object writes to the
 * same pair.
 */
public class AutoRecordGenerator {

    private Logger logger = new Logger();

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so either value processes every user.
     */
    public int generateRecords(Context context, @Nullable String userid) {
         return generateRecordsFor(userid, context.getApplicationContext());
    }

    /**
     * The returned total is read straight after subscribing, so it holds the saved-row count only
     * if the pipeline has already completed by then; otherwise it is 0.
     */
    private int generateRecordsFor(String userId, final Context context) {
        final Date now = new Date();
        final ChargeRepository chargeRepository = DataManager.getInstance().getChargeRepository();

        Flowable<String> source;
        // With no id, all users are fetched and flattened into a stream of ids. With an id, only
        // that user is handled.
        if (TextUtils.isEmpty(userId)) {
            source = DataManager.getInstance().getUserService().getAllUsers(context).toFlowable()
                    .flatMap(new Function<List<User>, Publisher<? extends User>>() {
                        @Override
                        public Publisher<? extends User> apply(List<User> list) throws Exception {
                            return Flowable.fromIterable(list);
                        }
                    }).map(new Function<User, String>() {
                        @Override
                        public String apply(User user) throws Exception {
                            return user.getUserId();
                        }
                    });
        } else {
            source = Flowable.just(userId);
        }

        // An AtomicInteger is used because it can be set from inside the anonymous subscriber,
        // which cannot assign a local variable.
        final AtomicInteger result = new AtomicInteger(0);
        // The source is subscribed to twice, so with no id the user list is fetched once for
        // duplicate removal and once for charge creation.
        source.flatMap(new Function<String, Publisher<? extends Integer>>() {
            @Override
            public Publisher<? extends Integer> apply(String s) throws Exception {
                return DataManager.getInstance().getAutoConfigService().removeSameDayCharges(context, s).toFlowable();
            }
        }).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                if (integer > 0) {
                    logger.warn("删除重复的周期记账流水条数：%d", integer);
                }
            }
        });

        source.flatMap(new Function<String, Flowable<List<AutoConfig>>>() {// 获取自动记账配置
            @Override
            public Flowable<List<AutoConfig>> apply(String s) {
                return DataManager.getInstance().getAutoConfigService().getUnlinkedAutoConfigs(context, s, now)
                        .toFlowable();
            }
        }).flatMap(new Function<List<AutoConfig>, Flowable<AutoConfig>>() {
            @Override
            public Flowable<AutoConfig> apply(final List<AutoConfig> list) {
                // configCount is overwritten for each user's list, while autoConfigs keeps adding,
                // so after several users it holds all their configs but the count reflects only
                // the last list.
                autoConfigs.addAll(list);
                configCount = list.size();
                return Flowable.create(new FlowableOnSubscribe<AutoConfig>() {
                    @Override
                    public void subscribe(FlowableEmitter<AutoConfig> emitter) throws Exception {
                        // 判断是否启用以及是否已经取消了
                        for (AutoConfig config : list) {
                            // Configs with operation type 2 or state 0 are skipped and get no
                            // charges.
                            if (config.getOperationType() != 2 && config.getState() != 0) {
                                emitter.onNext(config);
                            }
                        }
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER);
            }
        }).flatMap(new Function<AutoConfig, Flowable<ConfigDates>>() {
            @Override
            public Flowable<ConfigDates> apply(final AutoConfig config) {
                // The last auto charge date for the config, which may be absent, decides where the
                // pending days start. Members are loaded here once per config and shared by all of
                // its days.
                return chargeRepository.getLastAutoChargeDate(context, config.getConfigId())
                        .map(new Function<Optional<String>, ConfigDates>() {
                            @Override
                            public ConfigDates apply(Optional<String> dateOptional) {
                                List<Date> dates = getPendingDates(config, dateOptional.orNull());
                                return new ConfigDates(config, dates, loadMembers(context, config));
                            }
                        }).toFlowable();
            }
        }).filter(new Predicate<ConfigDates>() {     // 过滤掉 dates 为空的自动记账配置
            @Override
            public boolean test(ConfigDates pending) throws Exception {
                // getPendingDates returns null when the start is after the end or the stored date
                // fails to parse, and an empty list when no cycle day falls in range; both cases
                // are dropped here.
                return pending.dates != null && pending.dates.size() > 0;
            }
        }).flatMap(new Function<ConfigDates, Flowable<PendingCharge>>() {
            @Override
            public Flowable<PendingCharge> apply(final ConfigDates pending) {
                return Flowable.create(new FlowableOnSubscribe<PendingCharge>() {
                    @Override
                    public void subscribe(FlowableEmitter<PendingCharge> emitter) throws Exception {
                        AutoConfig config = pending.config;
                        List<Date> dates = pending.dates;
                        List<Member> members = pending.members;
                        for (Date date : dates) {
                            // Each due day becomes a separate PendingCharge, so a config three
                            // days behind on a daily cycle yields three charges.
                            emitter.onNext(new PendingCharge(config, date, members));
                        }
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER);
            }
        }).flatMap(new Function<PendingCharge, Flowable<Integer>>() {
            @Override
            public Flowable<Integer> apply(PendingCharge pending) {
                // Each emitted Integer is the result that addOrModifyChargeRecord reports for one
                // saved charge.
                return createCharge(pending.config, pending.date, context, pending.members).toFlowable();
            }
        }).subscribe(new FlowableSubscriber<Integer>() {

            int count = 0;
            int total = 0;

            @Override
            public void onSubscribe(Subscription subscription) {
                // Requests everything up front, since the upstream stages use BUFFER backpressure.
                subscription.request(Long.MAX_VALUE);
            }

            @Override
            public void onNext(Integer result) {
                count += 1;
                total += result;
                // count goes up once per saved charge, not once per config, so closeEndedConfigs
                // runs when the number of charges equals configCount. With 2 configs and 1 charge
                // each it runs after the second; with 3 charges and 2 configs it runs after the
                // second charge.
                if (count == configCount) {
                    closeEndedConfigs(autoConfigs, context);
                }
            }

            @Override
            public void onError(Throwable t) {
                // An error ends the stream, so onComplete does not run and result stays 0.
                logger.warn("生成自动记账流水失败！", t);
            }

            @Override
            public void onComplete() {
                if (total > 0) {
                    logger.info("检查并生成自动记账流水完毕！添加流水数量：%d, 更新行数：%d", count, total);
                }
                // Runs only on normal completion. count is the number of charges and total is the
                // sum of their update counts.
                result.set(total);
            }
        });

        return result.get();
    }

    private int configCount;
    /**
     * Filled in the second flatMap with the configs of every user processed by this instance. It
     * is the list that closeEndedConfigs checks.
     */
    private List<AutoConfig> autoConfigs = new ArrayList<>();

    /**
     * Sets state 0 and saves each config whose end date is strictly before today, comparing at day
     * precision.
     */
    private void closeEndedConfigs(final List<AutoConfig> configs, final Context context) {
        Flowable.create(new FlowableOnSubscribe<AutoConfig>() {
            @Override
            public void subscribe(FlowableEmitter<AutoConfig> emitter) throws Exception {
                for (AutoConfig config : configs) {
                    if (config.getEndDate() != null) {
                        emitter.onNext(config);
                    }
                }
                emitter.onComplete();
            }
        }, BackpressureStrategy.BUFFER)
                .filter(new Predicate<AutoConfig>() {
                    @Override
                    public boolean test(AutoConfig autoConfig) throws Exception {
                        // Both calendars have their time of day cleared, so a config that ends
                        // today stays open until tomorrow.
                        Calendar today = DateUtils.clearTime(Calendar.getInstance());
                        Calendar end = Calendar.getInstance();
                        end.setTime(autoConfig.getEndDate());
                        DateUtils.clearTime(end);
                        return today.getTimeInMillis() > end.getTimeInMillis();
                    }
                }).flatMap(new Function<AutoConfig, Flowable<Integer>>() {
                    @Override
                    public Flowable<Integer> apply(AutoConfig autoConfig) {
                        // The config object is changed in memory before the update call, so the
                        // in-memory state is 0 even if the save fails.
                        autoConfig.setState(0);
                        return DataManager.getInstance().getAutoConfigService().updateAutoConfig(context, autoConfig).toFlowable();
                    }
                }).subscribe(new Consumer<Integer>() {
                   @Override
                   public void accept(Integer integer) {
                       if (integer > 0) {
                           logger.info("更新周期记账为关闭状态成功");
                       }
                   }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.warn("更新周期记账为关闭状态失败", throwable);
                    }
                });
    }

    /**
     * Always returns at least one member: a default member whose id is the config's user id plus
     * "-0" when no listed member is usable.
     */
    private List<Member> loadMembers(Context context, AutoConfig config) {
        List<Member> members = new ArrayList<>();
        String memberIds = config.getMemberIds();
        if (memberIds == null) {
            Member member = new Member(config.getUserId() + "-0");
            members.add(member);
        } else {
            // Empty entries from a leading, trailing or doubled comma are skipped. Each id is
            // looked up synchronously with blockingGet, one query per id.
            String[] memberIdStrs = memberIds.split(",");
            MemberService memberRepo = DataManager.getInstance().getMemberService();
            for (String id : memberIdStrs) {
                if (!TextUtils.isEmpty(id)) {
                    Optional<Member> memberOptional = memberRepo.queryMemberById(context, id).blockingGet();
                    Member member = memberOptional.orNull();
                    // Members that are missing or whose state is not 1 are left out of the split.
                    if (member != null && member.getState() == 1) {
                        members.add(member);
                    }
                }
            }
            if (members.size() == 0) {
                Member member = new Member(config.getUserId() + "-0");
                members.add(member);
            }
        }
        return members;
    }

    /**
     * Carries one config with its due days and members from the date lookup to the per-day
     * expansion.
     */
    private static class ConfigDates {
        final AutoConfig config;
        final List<Date> dates;
        final List<Member> members;

        ConfigDates(AutoConfig config, List<Date> dates, List<Member> members) {
            this.config = config;
            this.dates = dates;
            this.members = members;
        }
    }

    /**
     * Returns the due days from the later of the config start and the day after lastDate, up to
     * today or the end date if that is earlier. Example: daily cycle, last charge three days ago:
     * start is two days ago, giving two days ago, yesterday and today.
     */
    public static List<Date> getPendingDates(AutoConfig config, String lastDate) {
        Date start;
        if (TextUtils.isEmpty(lastDate)) {
            start = config.getDate();
        } else {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                Date last = format.parse(lastDate);
                // If the recorded last charge is before the config's start, for example after the
                // start was moved later, counting starts at the config start instead.
                if (last.getTime() < config.getDate().getTime()) {
                    start = config.getDate();
                } else {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(last);
                    cal.add(Calendar.DATE, 1);   // 下一天
                    start = cal.getTime();
                }
            } catch (ParseException e) {
                // An unparsable last date yields null, and the caller's filter then skips the
                // config.
                return null;
            }
        }

        Calendar startCal = Calendar.getInstance();
        startCal.setTime(start);
        DateUtils.clearTime(startCal);

        Calendar todayCal = DateUtils.clearTime(Calendar.getInstance());
        Calendar endCal;
        Date endDate = config.getEndDate();
        if (endDate == null) {
            endCal = todayCal;
        } else {
            endCal = Calendar.getInstance();
            DateUtils.clearTime(endCal);
            // clearTime runs before setTime here, so endCal keeps the end date's own time of day.
            endCal.setTime(endDate);
            // The end is capped at today so that future days are never generated.
            if (endCal.getTimeInMillis() > todayCal.getTimeInMillis()) {
                endCal = todayCal;
            }
        }

        if (startCal.getTimeInMillis() <= endCal.getTimeInMillis()) {
            List<Date> accountDates = new ArrayList<>();
            // Each step asks for the next cycle day on or after startCal. The day is added if it
            // is within the end, then the search restarts from the following day.
            while (startCal.getTimeInMillis() <= endCal.getTimeInMillis()) {
                Date next = getNextAccountDate(config, startCal.getTime());
                if (next != null && next.getTime() <= endCal.getTimeInMillis()) {
                    // If the next day comes before the search start, the loop stops. Without this
                    // check the start would move backwards and the loop might never end.
                    if (next.getTime() < startCal.getTimeInMillis()) {
                        Log.e("----", "getNextAccountDate error!->" + config);
                        break;
                    }
                    accountDates.add(next);
                    startCal.setTime(next);
                    startCal.add(Calendar.DATE, 1);
                } else {
                    break;
                }
            }
            return accountDates;
        } else {
            // null, not an empty list, marks a start that is already past the end.
            return null;
        }
    }

    /**
     * One charge to create: a config, one due day and the members who share it.
     */
    private static class PendingCharge {
        final AutoConfig config;
        final Date date;
        final List<Member> members;

        PendingCharge(AutoConfig config, Date date, List<Member> members) {
            this.config = config;
            this.date = date;
            this.members = members;
        }
    }

    private Single<Integer> createCharge(final AutoConfig config, Date date, final Context context, List<Member> members) {
        // The charge id is the config id plus the day as yyyyMMdd, so the same config and day
        // always give the same id.
        final UserCharge userCharge = new UserCharge(config.getConfigId() + "_" + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date));
        config.updateUserCharge(userCharge);
        userCharge.setType(1);
        userCharge.setTypeId(config.getConfigId());
        userCharge.setDate(date);
        if (members != null && members.size() > 0) {
            // The money is split evenly as a double. For example, 100 over 3 members gives 33.333…
            // each, with no rounding correction.
            double money = userCharge.getMoney() / members.size();
            List<MemberCharge> memberCharges = new ArrayList<>(members.size());
            for(Member member: members) {
                MemberCharge memberCharge = new MemberCharge(userCharge, member, money);
                memberCharges.add(memberCharge);
            }
            userCharge.setMemberCharges(memberCharges);
        }
        if (!TextUtils.isEmpty(userCharge.getImgUrl())) {
            // Keeps the image reference alive for the new charge. The Single is subscribed without
            // handlers and is not awaited.
            DataManager.getInstance().getImageSaver().retainImageRef(context, userCharge.getImgUrl()).subscribe();
        }
        return DataManager.getInstance().getChargeRepository().addOrModifyChargeRecord(context, userCharge, false)
                .doOnSuccess(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // A notification is shown only after the save succeeds.
                        notifyGenerated(context, config);
                    }
                });
    }

    private void notifyGenerated(Context context, AutoConfig config) {
        // Reminders are shown only for configs with reminders on that belong to the signed-in
        // user, not for other users handled in the same run.
        if (config.getRemind() && TextUtils.equals(config.getUserId(), JZApp.getCurrentUserId())) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                Optional<UserBillType> billTypeOptional = DataManager.getInstance().getUserBillTypeService().queryBillTypeById(context, config.getUserId(), config.getBillId(), config.getBooksId()).blockingGet();
                UserBillType billType = billTypeOptional.orNull();
                if (billType != null) {
                    String content = String.format(Locale.getDefault(), "Hi,您的一笔账目 %s %s元已于今日自动记账成功。", billType.getName(), AppUtils.formatMoney(config.getMoney().doubleValue()));
                    Notification notification = AppUtils.buildNotification(context, null, context.getResources().getString(R.string.app_name)+"提醒", content);
                    // The notification id comes from the config id, so a later reminder for the
                    // same config replaces the earlier one instead of stacking.
                    manager.notify(config.getConfigId().hashCode(), notification);
                }
            }
        }
    }

    /**
     * Returns the first cycle day on or after date, clamped to no earlier than the config start.
     * It returns null if that day is past the end date or if the cycle code is not recognized.
     */
    @Nullable
    public static Date getNextAccountDate(AutoConfig config, @Nullable Date date) {
        Date result = null;
        Calendar cal = DateUtils.getCalendar();
        long today;
        // When no date is given, the calendar value is used without clearing the time of day.
        if (date == null) {
            today = cal.getTimeInMillis();
        } else {
            cal.setTime(date);
            DateUtils.clearTime(cal);
            today = cal.getTimeInMillis();
        }

        cal.setTime(config.getDate());
        DateUtils.clearTime(cal);
        long start = cal.getTimeInMillis();

        // Long.MAX_VALUE means there is no end limit.
        long end = Long.MAX_VALUE;
        Date endDateTime = config.getEndDate();
        if (endDateTime != null) {
            cal.setTime(endDateTime);
            DateUtils.clearTime(cal);
            end = cal.getTimeInMillis();
        }

        if (today <= end) {
            // Dates before the config start are raised to the start, so the first due day is never
            // earlier than it.
            today = Math.max(today, start);
            int cycle = config.getCycle();
            switch (cycle) {
                case 0: // 每天
                    result = new Date(today);
                    break;
                case 1: // 每个工作日
                    cal.setTimeInMillis(today);
                    int day = cal.get(Calendar.DAY_OF_WEEK);
                    // DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7. Sunday adds 1 day, and
                    // Saturday adds 7-7+2=2 days; both land on Monday.
                    if (day < Calendar.MONDAY || day > Calendar.FRIDAY) {
                        if (day < Calendar.MONDAY) {
                            cal.add(Calendar.DATE, 1);  // 周末，取周一
                        } else {
                            cal.add(Calendar.DATE, Calendar.SATURDAY - day + 2);
                        }
                        result = cal.getTime();
                    } else {
                        result = cal.getTime();
                    }
                    break;
                case 2: // 每个双休日
                    cal.setTimeInMillis(today);
                    day = cal.get(Calendar.DAY_OF_WEEK);
                    if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
                        result = cal.getTime();
                    } else {
                        // A weekday moves to the coming Saturday. Wednesday (4) adds 7-4=3 days.
                        cal.add(Calendar.DATE, Calendar.SATURDAY - day);
                        result = cal.getTime();
                    }
                    break;
                case 3: // 每周
                    cal.setTimeInMillis(start);
                    int weekDay = cal.get(Calendar.DAY_OF_WEEK);
                    cal.setTimeInMillis(today);
                    int todayWeek = cal.get(Calendar.DAY_OF_WEEK);
                    if (todayWeek == weekDay) {
                        result = cal.getTime();
                    } else {
                        // Example: start on a Monday (2), today a Thursday (5). The calendar is
                        // set to Monday of the current week, then 7 days are added, giving the
                        // next Monday.
                        cal.set(Calendar.DAY_OF_WEEK, weekDay);
                        if (todayWeek > weekDay) {
                            cal.add(Calendar.DATE, 7);
                        }
                        result = cal.getTime();
                    }
                    break;
                case 4: // 每月
                    cal.setTimeInMillis(start);
                    int monthDay = cal.get(Calendar.DAY_OF_MONTH);  // 开始的天
                    cal.setTimeInMillis(today);
                    int todayDay = cal.get(Calendar.DAY_OF_MONTH);  // 今天的天
                    if (monthDay == todayDay) {
                        result = new Date(today);
                    } else if (monthDay > todayDay) {   // 本月尚未到该日
                        // If the start day is past the end of this month, it is capped at the
                        // month's last day, e.g. day 31 in April gives April 30.
                        cal.set(Calendar.DAY_OF_MONTH, Math.min(monthDay, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
                        result = cal.getTime();
                    } else {
                        cal.set(Calendar.DAY_OF_MONTH, monthDay);   // 跳到下个月
                        cal.add(Calendar.MONTH, 1);
                        result = cal.getTime();
                    }
                    break;
                case 5: // 每月最后一日
                    cal.setTimeInMillis(today);
                    // Gives the last day of today's month, for example the 30th in a 30-day month.
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH)); // 每月最后一天
                    result = cal.getTime();
                    break;
                case 6: // 每年
                    cal.setTimeInMillis(start);
                    int month = cal.get(Calendar.MONTH); // 开始的月
                    int startDay = cal.get(Calendar.DAY_OF_MONTH);  // 开始的天
                    cal.setTimeInMillis(today);
                    int nowMonth = cal.get(Calendar.MONTH);
                    int nowMonthDay = cal.get(Calendar.DAY_OF_MONTH);
                    // If this year's start month and day have already passed, the result moves to
                    // next year. Otherwise it uses this year.
                    if (nowMonth > month || (nowMonth == month && nowMonthDay > startDay)) {
                        cal.add(Calendar.YEAR, 1);
                    }
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DAY_OF_MONTH, startDay);
                    result = cal.getTime();
                    break;
                case 7: // 仅一次
                    // A one-time config always returns its start day. getPendingDates stops once
                    // its search moves past that day.
                    result = new Date(start);
                    break;
                default:
                    // Codes 1001–1999 mean every n days, with n = code − 1000. startDays is whole
                    // days since the start. Example: code 1003 and today 4 days after the start
                    // gives 3 − 4 % 3 = 2 more days, which is day 6.
                    if (cycle > 1000 && cycle < 2000) { // 每隔n天
                        cycle -= 1000;
                        int startDays = (int) ((today - start) / (3600 * 24 * 1000));
                        cal.setTimeInMillis(today);
                        if (startDays != 0) {
                            cal.add(Calendar.DATE, cycle - startDays % cycle);
                        }
                        result = cal.getTime();
                    } else if (cycle > 2000 && cycle < 3000) { // 每隔n周
                        // Codes 2001–2999 mean every n weeks, handled as every 7n days with the
                        // same formula. For example, 2002 uses a 14-day step.
                        cycle -= 2000;
                        cycle = 7 * cycle;
                        int startDays = (int) ((today - start) / (3600 * 24 * 1000));
                        cal.setTimeInMillis(today);
                        if (startDays != 0) {
                            cal.add(Calendar.DATE, cycle - startDays % cycle);
                        }
                        result = cal.getTime();
                    } else if (cycle > 3000 && cycle < 4000) { // 每隔n月
                        cycle -= 3000;
                        cal.setTimeInMillis(start);
                        int startYear = cal.get(Calendar.YEAR);
                        int startMonth = cal.get(Calendar.MONTH);
                        day = cal.get(Calendar.DAY_OF_MONTH);

                        cal.setTimeInMillis(today);
                        int nowYear = cal.get(Calendar.YEAR);
                        nowMonth = cal.get(Calendar.MONTH);
                        cal.set(Calendar.DAY_OF_MONTH, day);

                        // months is the whole-month gap from the start. Example: code 3002, start
                        // on the 5th of month 0, today in month 3. Then months = 3, so 2 − 1 = 1
                        // month is added, giving the 5th of month 4.
                        int months = 12 * (nowYear - startYear) + nowMonth - startMonth;
                        if (months != 0) {
                            cal.add(Calendar.MONTH, cycle - months % cycle);
                        } else if (cal.getTimeInMillis() < today) {
                            cal.add(Calendar.MONTH, cycle);
                        }
                        result = cal.getTime();
                    }
                    break;
            }
            // A computed day after the end date means no further occurrence, so the result is
            // null.
            if (result != null && result.getTime() > end) {
                result = null;
            }
        }

        return result;
    }
}
