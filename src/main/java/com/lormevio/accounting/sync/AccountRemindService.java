/*
 * Schedules and shows the app's bookkeeping and bill reminders as a JobIntentService with two
 * queued actions. A check pass loads every remind of the current user, works out each one's next
 * due time, builds its title, message and tap-through link, then writes it into the system
 * calendar through CalendarSync or, when that fails, sets an AlarmManager alarm through
 * RemindNotifier. A show pass loads one remind by id, posts its notification, and then queues a
 * fresh check pass so the next occurrence gets scheduled. The static cachedCalendarId is shared by
 * all check passes in the process, so the calendar lookup runs only until an id is found.
 */
package com.lormevio.accounting.sync;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.WishData;
import com.lormevio.accounting.db.AntCashNow;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.HouseLoan;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.CryptoUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.jz.antLoan.AntLoanAccountDetailActivity;
import com.lormevio.accounting.jz.expense.ExpenseChargeDetailActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductDetailActivity;
import com.lormevio.accounting.jz.fundAccount.CreditAccountDetailActivity;
import com.lormevio.accounting.jz.loanOwed.LoanOwedDetailActivity;
import com.lormevio.accounting.jz.wish.WishDetailActivity;
import com.belnorex.yyad.AdUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * @describe 记账、账单提醒后台服务
 */

public class AccountRemindService extends JobIntentService {

    /**
     * Used only by onHandleWork to log unknown actions and uncaught errors.
     */
    private Logger logger = new Logger();

    /**
     * JobIntentService expects one fixed job id per service class; hashing the class name gives
     * every enqueue from this class the same value.
     */
    public static final int JOB_ID = AccountRemindService.class.getName().hashCode();

    private static final String ACTION_CHECK_REMIND = "ACTION_CHECK_REMIND";
    /**
     * Queues a full pass that reschedules every remind of the current user; it runs later on the
     * service's worker thread, not on the caller's.
     */
    public static void startCheckRemind(Context context) {
        Intent intent = new Intent(context, AccountRemindService.class);
        intent.setAction(ACTION_CHECK_REMIND);
        startWork(context, intent);
    }

    private static final String ACTION_SHOW_REMIND = "ACTION_SHOW_REMIND";
    private static final String PARAM_SHOW_REMIND_ID = "PARAM_SHOW_REMIND_ID";
    /**
     * Blank or null ids are dropped here, so onHandleWork never sees a show request without an id.
     */
    public static void startShowRemind(Context context, String remindId) {
        if (!TextUtils.isEmpty(remindId)) {
            Intent intent = new Intent(context, AccountRemindService.class);
            intent.setAction(ACTION_SHOW_REMIND);
            intent.putExtra(PARAM_SHOW_REMIND_ID, remindId);
            startWork(context, intent);
        }
    }

    /**
     * All work funnels through the one JOB_ID, so check and show requests share one queue and are
     * handled one at a time.
     */
    public static void startWork(Context context, Intent intent) {
        enqueueWork(context, AccountRemindService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Everything is wrapped in a Throwable catch so a failing query or provider call is only
        // logged and cannot crash the background service.
        try {
            String action = intent.getAction();
            if (ACTION_CHECK_REMIND.equals(action)) {
                checkAllReminds(this);
            } else if (ACTION_SHOW_REMIND.equals(action)) {
                showRemind(this, intent.getStringExtra(PARAM_SHOW_REMIND_ID));
            } else {
                logger.d("AccountRemindService onHandleIntent unknown action -> %s", action);
            }
        } catch (Throwable throwable) {
            logger.d("AccountRemindService unCatch exception!", throwable);
        }
    }

    /**
     * 读取并显示提醒
     *
     * @param remindId 提醒 id
     */
    static void showRemind(final Context context, String remindId) {
        // The enabled check comes first, before any database query; with notifications off the
        // remind is not even loaded.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Log.e("---", "通知被禁止，无法提醒！");
        } else {
            DataManager.getInstance().getRemindService().getRemindById(context, remindId)
                    .subscribe(new Consumer<Optional<Remind>>() {

                        @Override
                        public void accept(Optional<Remind> optional) throws Exception {
                            onRemindLoaded(optional);
                        }

                        public void onRemindLoaded(Optional<Remind> optional) {
                            // An empty Optional, meaning the remind no longer exists, produces no
                            // notification and no reschedule.
                            if (optional.isPresent()) {
                                Remind remind = optional.get();
                                RemindNotifier.showNotification(context, remind);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Log.e("---", "显示提醒失败！", throwable);
                        }
                    });
        }
    }

    /**
     * 根据提醒配置, 构建通知点击事件
     */
    private static Uri buildRemindUri(Context context, Remind remind) {
        // Stays null for remind types with no detail screen (type 8, unknown types, or a linked
        // record that was not found), and the caller then opens the app without a deep link.
        Intent intent = null;

        // Each case looks up the record tied to the remind with blockingGet, which waits for the
        // query to finish, and builds the detail-screen intent for it.
        switch (remind.getType()) {
            case 1:
                // 记账提醒
                intent = AddRecordActivity.createWithChargeId(context, null);
                break;
            case 2:
                // 信用卡还款提醒
                Optional<CreditExtra> creditExtraOptional = DataManager.getInstance().getCreditExtraService()
                        .getCreditByRemind(context, remind).blockingGet();

                CreditExtra creditExtra = creditExtraOptional.orNull();
                if (creditExtra != null) {
                    intent = CreditAccountDetailActivity.newIntent(context, creditExtra.getCreditId());
                }
                break;
            case 3:
            case 4:
                // 借贷提醒
                Optional<LoanOwed> loanOwedOptional = DataManager.getInstance().getLoanOwedService()
                        .getLoanOwedByRemindId(context, JZApp.getCurrentUser().getUserId(), remind.getRemindId())
                        .blockingGet();
                LoanOwed loanOwed = loanOwedOptional.orNull();
                if (loanOwed != null) {
                    intent = LoanOwedDetailActivity.newIntent(context, loanOwed.getLoanId(),
                            loanOwed.getType());
                }
                break;
            case 5:
                // 愿望提醒
                WishData wishData = DataManager.getInstance().getWishService().getWishDataByRemindId(context, remind.getRemindId()).blockingGet();
                Wish wish = wishData.getWish();
                double totalAmount = wishData.getSavedMoney();
                // The last two arguments are passed as strings: "false", and whether the saved
                // amount has reached the target, e.g. saved 800 against a target of 1000 gives
                // "false".
                intent = WishDetailActivity.newIntent(context, wish.getWishId(), totalAmount, String.valueOf(false),String.valueOf(totalAmount >= wish.getWishMoney()));

                break;
            case 6:
                // 固定理财提醒
                Optional<FixedFinanceProduct> productOpt = DataManager.getInstance().getFixedFinanceProductService().
                        getProductByRemindId(context, remind.getRemindId()).blockingGet();
                FixedFinanceProduct product = productOpt.orNull();
                if (product != null) {
                    intent = FixedFINProductDetailActivity.newIntentById(context, product.getProductId());
                }
                break;
            case 7:
                // 报销还款提醒
                ExpenseCharge bxExpenseCharge = DataManager.getInstance().getExpenseChargeService().getChargeByRemind(context,
                        remind).blockingGet();
                intent = ExpenseChargeDetailActivity.createIntent(context, bxExpenseCharge.getId());
                break;

            case 8:
                // 房贷还款提醒
                intent = null;
                break;
            case 9://蚂蚁借呗/花呗提醒
                Optional<AntCashNow> antCashNowOpt = DataManager.getInstance().getAntCashNowService().getAntCashNowByRemindId(context, remind.getRemindId()).blockingGet();
                AntCashNow antLoanData = antCashNowOpt.orNull();
                if (antLoanData != null) {
                    intent = AntLoanAccountDetailActivity.newIntent(context, antLoanData.getFundAccount().getFundId());
                }
                break;
        }

        // The intent is serialized to a string by AdUtils.intentToUri and parsed back into a Uri,
        // so it can travel as notification data or as a calendar event's custom app URI.
        return  intent != null ? Uri.parse(AdUtils.intentToUri(intent)) : null;
    }

    /**
     * 构建通知标题和内容
     */
    private static Pair<String, String> buildRemindText(Context context, Remind remind) {

        // The title is the app name in 【】 brackets followed by the remind name, e.g.
        // 【AppName】Rent.
        String title = "【" + context.getResources().getString(R.string.app_name) + "】" + remind.getName();
        String msg = null;

        // Case 1 has no break and shares the default branch, so the bookkeeping remind and any
        // unknown type both use the remind name plus its memo in parentheses.
        switch (remind.getType()) {
            case 1:
                // 记账提醒
            default:
                msg = remind.getName();
                if (!TextUtils.isEmpty(remind.getMemo())) {
                    msg += "(" + remind.getMemo() + ")";
                }
                break;
            case 2:
                // 信用卡还款提醒
                Optional<CreditExtra> creditExtraOptional = DataManager.getInstance().getCreditExtraService()
                        .getCreditByRemind(context, remind).blockingGet();

                // The credit record gives the user id and account id used to fetch the fund
                // account, whose name and memo go into the message.
                CreditExtra creditExtra = creditExtraOptional.get();
                Optional<FundAccount> fundAccountOptional = DataManager.getInstance().getFundAccountService()
                        .getFundAccount(context, creditExtra.getUserId(), creditExtra.getCreditId()).blockingGet();
                FundAccount fundAccount = fundAccountOptional.get();
                msg = "记得及时处理【" + fundAccount.getAccountName() + "】的还款，逾期可能会影响个人征信哦";
                if (!TextUtils.isEmpty(fundAccount.getAccountMemo())) {
                    msg += "(" + fundAccount.getAccountMemo() + ")";
                }
                break;
            case 3:
            case 4:
                // 借贷提醒
                Optional<LoanOwed> optionalLoanOwed = DataManager.getInstance().getLoanOwedService()
                        .getLoanOwedByRemindId(context, remind.getUserId(), remind.getRemindId()).blockingGet();
                LoanOwed loanOwed = optionalLoanOwed.get();
                // Type 0 gets a message about checking for money coming back from the named party;
                // every other type gets one about making a repayment to them.
                if (loanOwed.getType() == 0) {
                    msg = "记得及时查看【" + loanOwed.getLenderOrBorrower() + "】的回款，可能会有金额到账哦，想想还有点小激动呢";
                } else {
                    msg = "记得及时处理【" + loanOwed.getLenderOrBorrower() + "】的还款，按时还款再借不难哦（备注）";
                }
                if (!TextUtils.isEmpty(loanOwed.getMemo())) {
                    msg += "(" + loanOwed.getMemo() + ")";
                }
                break;
            case 5:
                // 愿望提醒
                WishData wishData = DataManager.getInstance().getWishService().getWishDataByRemindId(context, remind.getRemindId()).blockingGet();
                Wish wish = wishData.getWish();

                msg = "嘿！别忘了为你的目标努力啊,【" + wish.getWishName() + "】,坚持就是胜利";
                break;
            case 6:
                // 固定理财提醒
                Optional<FixedFinanceProduct> productOpt = DataManager.getInstance().getFixedFinanceProductService().
                        getProductByRemindId(context, remind.getRemindId()).blockingGet();
                FixedFinanceProduct product = productOpt.get();

                msg = "嘿，今天别忘了查看【" + product.getName() + "】的收益变动啊，无论损益都要及时更新哦";
                if (!TextUtils.isEmpty(product.getMemo())) {
                    msg += "(" + product.getMemo() + ")";
                }
                break;
            case 7:
                // 报销还款提醒
                ExpenseCharge bxExpenseCharge = DataManager.getInstance().getExpenseChargeService().getChargeByRemind(context,
                        remind).blockingGet();

                Optional<UserBillType> billTypeOptional = DataManager.getInstance().getUserBillTypeService().queryExpenseBillType(context, bxExpenseCharge.getUserId(),
                        bxExpenseCharge.getBillId()).blockingGet();
                UserBillType billType = billTypeOptional.get();

                // The project name is added only when the charge is linked to a project; otherwise
                // the message names only the bill type.
                if (bxExpenseCharge.getProject() != null) {
                    msg = "记得及时查看【" + bxExpenseCharge.getProject().getpName() + "】的【" + billType.getName() + "】报销款有没有领款结清哦！";
                } else {
                    msg = "记得及时查看【" + billType.getName() + "】报销款有没有领款结清哦！";
                }
                break;
            case 8:
                // 房贷还款提醒
                Optional<HouseLoan> houseLoanOpt = DataManager.getInstance().getHouseLoanService().
                        getHouseLoanByRemind(context, remind).blockingGet();
                msg = "记得及时处理【" + houseLoanOpt.get().getFundAccount().getAccountName() + "】的房贷还款，逾期可能会影响个人征信哦";
                break;
            case 9:
                Optional<AntCashNow> antCashNowOpt = DataManager.getInstance().getAntCashNowService().getAntCashNowByRemindId(context, remind.getRemindId()).blockingGet();
                // If no record is found, msg stays null for this type.
                AntCashNow antLoanData = antCashNowOpt.orNull();
                if (antLoanData != null) {
                    msg = "记得及时处理【" + antLoanData.getFundAccount().getAccountName() + "】的还款，按时还款再借不难哦（备注）";
                }
                break;
        }

        return new Pair<>(title, msg);
    }


    /**
     * 查找所有提醒，设置前台任务提醒或者系统闹钟
     * 如果已经有系统日历提醒，则不需要再设置系统闹钟
     */
    private void checkAllReminds(final Context context) {
        // Reminds are loaded as one list and flattened into single items, so each remind is
        // handled in its own accept call.
        DataManager.getInstance().getRemindService().getAllReminds(context, JZApp.getCurrentUser().getUserId())
                .toFlowable()
                .flatMap(new Function<List<Remind>, Flowable<Remind>>() {
                    @Override
                    public Flowable<Remind> apply(List<Remind> list) throws Exception {
                        return wrapList(list);
                    }

                    public Flowable<Remind> wrapList(List<Remind> list) {
                        return Flowable.fromIterable(list);
                    }
                })
                .subscribe(new Consumer<Remind>() {
                    @Override
                    public void accept(Remind remind) throws Exception {
                        process(remind);
                    }

                    // A failure on one remind is logged and the stream moves on to the next
                    // remind, so one bad record does not stop the others from being scheduled.
                    public void process(Remind remind) {
                        try {
                            processRemind(remind);
                        } catch (Exception e) {
                            Log.e("---", "设置记账提醒失败！", e);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    // Reached only when loading the list itself fails; in that case no remind is
                    // scheduled in this pass.
                    public void handleError(Throwable throwable) {
                        Log.e("---", "设置记账提醒失败！", throwable);
                    }
                });
    }

    private void processRemind(Remind remind) {

        // A null time means the remind is switched off, marked with operation type 2, or has no
        // further occurrence.
        Date remindTime = getNextRemindTime(remind);

        String title = null;
        String desc = null;
        String intentUri = null;

        // Text and link are built only when there is a time; with null values syncEvent just
        // deletes any existing calendar event for this remind.
        if (remindTime != null) {
            // 构建日历提醒的标题、内容和跳转地址
            Pair<String, String> titleAndText = buildRemindText(this, remind);
            title = titleAndText.first;
            desc = titleAndText.second;
            Uri dataUri = buildRemindUri(this, remind);
            if (dataUri != null) {
                intentUri = dataUri.toString();
            }
        }

        // 如果是一次性提醒且已经过期，则处理过提醒后取消提醒
        if (remindTime == null && remind.getCycle() == 7 && remind.getState() == 1) {
            // A one-time remind (cycle 7) that is still on but has no next time is switched off
            // both in memory and in storage, so later passes treat it as inactive.
            remind.setState(0);
            DataManager.getInstance().getRemindService().updateRemindStatus(this, remind.getUserId(),
                    remind.getRemindId(), false).blockingGet();
        }

        // A false result means the calendar could not be used (no permission, no calendar, or a
        // failed insert), and the alarm takes over; with a null time scheduleAlarm only cancels
        // the old alarm.
        if (!CalendarSync.syncEvent(this, remindTime, remind.getRemindId(), title, desc, intentUri)) {
            // 系统日历添加失败的备用方案
            RemindNotifier.scheduleAlarm(this, remind.getRemindId(), remindTime);
        }
    }

    /**
     * 日历提醒读写
     */
    @SuppressLint("MissingPermission")
    private static class CalendarSync {
        /**
         * Account name and type under which createCalendar registers a local calendar, and which
         * buildSyncUri repeats so the provider accepts sync-adapter writes.
         */
        private static final String ACCOUNT_NAME = "jz";
        private static final String ACCOUNT_TYPE = "com.lormevio.accounting.savemoney";
        /**
         * Appended to a remind id to match the organizer column in deleteEvents.
         */
        private static final String FAKE_EMAIL_SUFFIX = "@fake_email.com";
        /**
         * -1 means no calendar known yet; it is static, so a found id is reused by every later
         * call in the same process.
         */
        private static long cachedCalendarId = -1;

        /**
         * 创建、更新、删除日历提醒
         *
         * @return 是否已同步到系统日历
         */
        private static boolean syncEvent(Context context, @Nullable Date remindDate, String remindId,
                                         @Nullable String title, @Nullable String body, @Nullable String uri) {
            // True means the calendar now matches the remind (an event written, left unchanged, or
            // removed), so no alarm is needed.
            boolean rst;
            // 1. 权限不够
            if (!hasCalendarPermission(context)) {
                rst = false;
            } else {
                long calendarId;
                // 2. 找到 id
                if (cachedCalendarId == -1) {
                    calendarId = getOrCreateCalendarId(context);
                } else {
                    calendarId = cachedCalendarId;
                }
                // A -1 result is cached too, which keeps the -1 sentinel, so the next call tries
                // the lookup again.
                cachedCalendarId = calendarId;
                // 3. 创建提醒账号管理失败
                if (calendarId == -1) {
                    rst = false;
                } else {
                    // 4. 如果提醒未变则忽略
                    if (remindDate != null && hasMatchingEvent(context, remindDate.getTime(), remindId,
                            title, body)) {
                        rst = true;
                    } else {
                        // 5. 删除旧提醒
                        deleteEvents(context, remindId);
                        // 6. 添加新提醒
                        if (remindDate != null) {
                            // A remind with a time must come with both texts, because the event
                            // stores and later compares them.
                            if (title == null || body == null) {
                                throw new IllegalArgumentException("有提醒情况下title、desc 不可为空");
                            }
                            rst = insertEvent(context, calendarId, remindDate.getTime(),
                                    remindId, title, body, uri) != -1;
                        } else {
                            // With no time the remind only needed its old event removed, which
                            // counts as synced.
                            rst = true;
                        }
                    }
                }
            }
            return rst;
        }

        /**
         * 判断是否有日历提醒权限
         */
        private static boolean hasCalendarPermission(Context context) {
            // Up to API 22 permissions are granted at install, so no runtime check is needed.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                return true;
            }
            int writePermissionRst = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR);
            int readPermissionRst = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR);
            // Both read and write are required, since the code queries existing events as well as
            // inserting and deleting them.
            return writePermissionRst == PackageManager.PERMISSION_GRANTED &&
                    readPermissionRst == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * 找到系统日历账号，没有的话需要创建一个
         */
        private static long getOrCreateCalendarId(Context context) {
            // Lookup comes first; a new local calendar is created only when the provider returns
            // none at all.
            long id = findCalendarId(context);
            if (id == -1) {
                id = createCalendar(context);
            }

            return id;
        }

        private static long findCalendarId(Context context) {
            long id = -1;

            // The empty selection with no arguments returns every calendar, and the first row is
            // used, whichever account owns it.
            Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.VISIBLE}, "",
                    new String[]{}, null);

            if (cursor == null) {
                return id;
            }

            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    id = cursor.getLong(0);
                    int isVisible = cursor.getInt(1);

                    // A hidden calendar is switched to visible so events written to it show up in
                    // the user's calendar app.
                    if (isVisible != 1) {
                        setCalendarVisible(context, id);
                    }
                }
            } finally {
                cursor.close();
            }

            return id;
        }

        /**
         * 将日历设为可见
         *
         * @param id 日历 id
         */
        private static void setCalendarVisible(Context context, long id) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(CalendarContract.Calendars.VISIBLE, 1);

            Uri uri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, id);
            // No selection is needed because the URI already points at that single calendar row.
            context.getContentResolver().update(uri, contentValues, null, null);
        }

        /**
         * 创建一个日历账号
         */
        private static long createCalendar(Context context) {
            ContentValues contentValues = new ContentValues();
            // Calendar rows must be inserted as a sync adapter, which is why the insert below goes
            // through buildSyncUri with the same account name and type.
            contentValues.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
            contentValues.put(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE);
            contentValues.put(CalendarContract.Calendars.VISIBLE, 1);
            contentValues.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    context.getResources().getString(R.string.app_name));
            contentValues.put(CalendarContract.Calendars.CALENDAR_COLOR,
                    ContextCompat.getColor(context, R.color.colorAccent));

            Uri uri = CalendarContract.Calendars.CONTENT_URI;
            uri = buildSyncUri(uri);
            uri = context.getContentResolver().insert(uri, contentValues);

            // The new row's id is taken from the URI the provider returns.
            return ContentUris.parseId(uri);
        }

        private static Uri buildSyncUri(Uri uri) {
            // Marks the call as coming from a sync adapter for ACCOUNT_NAME and ACCOUNT_TYPE; the
            // provider needs this to create calendar rows and to write events without treating
            // them as user edits.
            return uri.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE,
                            ACCOUNT_TYPE)
                    .build();
        }

        /**
         * 判断日历中是否已有相同的提醒
         */
        private static boolean hasMatchingEvent(Context context, long remindTime, String remindId,
                                                String title, String body) {
            ContentResolver contentResolver = context.getContentResolver();
            String[] projection = new String[]{
                    CalendarContract.Events.DTSTART,
                    CalendarContract.Events.TITLE,
                    CalendarContract.Events.DESCRIPTION,
                    CalendarContract.Events.EVENT_LOCATION
            };
            // Events are found by the MD5 hash of the remind id, which insertEvent stores in the
            // location column, so the raw id never appears in the calendar.
            String md5Id = CryptoUtils.hash(remindId, "MD5");
            String where = CalendarContract.Events.EVENT_LOCATION + "=?";
            Cursor cursor = contentResolver.query(CalendarContract.Events.CONTENT_URI,
                    projection, where, new String[]{md5Id}, null);
            if (cursor == null) {
                return false;
            }
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    long dtStart = cursor.getLong(0);
                    String eventTitle = cursor.getString(1);
                    String desc = cursor.getString(2);
                    String loc = cursor.getString(3);
                    // Only the first row with that hash is compared; any difference in start time,
                    // title or body makes syncEvent replace the event.
                    return dtStart == remindTime && TextUtils.equals(eventTitle, title) &&
                            TextUtils.equals(desc, body) &&
                            TextUtils.equals(loc, md5Id);
                }
            } finally {
                cursor.close();
            }
            return false;
        }

        /**
         * 删除日历提醒
         */
        private static void deleteEvents(Context context, String remindId) {
            ContentResolver resolver = context.getContentResolver();
            String id = CryptoUtils.hash(remindId, "MD5");
            // The organizer clause matches events tagged with remindId + FAKE_EMAIL_SUFFIX, a form
            // insertEvent does not write; the location clause matches the hashed id that
            // insertEvent does write.
            String selection = CalendarContract.Events.ORGANIZER + "=? or " + CalendarContract.Events.EVENT_LOCATION + " =?";
            String[] selettionArgs = new String[]{remindId + FAKE_EMAIL_SUFFIX, id};
            resolver.delete(CalendarContract.Events.CONTENT_URI, selection, selettionArgs);
        }

        /**
         * 添加提醒内容
         *
         * @return 新事件的 id，失败时为 -1
         */
        private static long insertEvent(Context context, long calId, long remindTime,
                                        String remindId, String title, String body, String uri) {

            ContentValues evtValues = new ContentValues();
            evtValues.put(CalendarContract.Events.CALENDAR_ID, calId);
            evtValues.put(CalendarContract.Events.TITLE, title);
            evtValues.put(CalendarContract.Events.DESCRIPTION, body);
            // Stores the device's current time zone, so the event sits at the same absolute
            // instant the remind was computed for.
            String tz = TimeZone.getDefault().getID();
            evtValues.put(CalendarContract.Events.EVENT_TIMEZONE, tz);
            evtValues.put(CalendarContract.Events.DTSTART, remindTime);
            // Events last one hour, e.g. a start of 20:00 ends at 21:00.
            evtValues.put(CalendarContract.Events.DTEND, remindTime + 60 * 60 * 1000);
            evtValues.put(CalendarContract.Events.HAS_ALARM, 1);
            // 用于去重区分
            evtValues.put(CalendarContract.Events.EVENT_LOCATION, CryptoUtils.hash(remindId, "MD5"));

            // The custom app fields let the calendar app link back to this package, opening the
            // URI built by buildRemindUri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                evtValues.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, context.getPackageName());
                evtValues.put(CalendarContract.Events.CUSTOM_APP_URI, uri);
            }

            ContentResolver contentResolver = context.getContentResolver();
            // Written as a sync adapter for the same account as the calendar created by
            // createCalendar.
            Uri evtUri = contentResolver.insert(buildSyncUri(CalendarContract.Events.CONTENT_URI), evtValues);

            long eventId = (evtUri != null) ? ContentUris.parseId(evtUri) : -1;

            // Without an event id no reminder row can be attached, so the insert counts as failed.
            if (eventId == -1) {
                return -1;
            }

            ContentValues remiderValues = new ContentValues();
            // A 0-minute alert fires at the event's start time.
            remiderValues.put(CalendarContract.Reminders.MINUTES, 0);
            remiderValues.put(CalendarContract.Reminders.EVENT_ID, eventId);
            remiderValues.put(CalendarContract.Reminders.METHOD,
                    CalendarContract.Reminders.METHOD_ALERT);
            Uri reminderUri = contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, remiderValues);

            // If the reminder row fails, the event row stays but -1 is returned, so syncEvent
            // reports false and the caller also sets an alarm.
            return reminderUri == null ? -1 : eventId;
        }

    }

    /**
     * 通知与闹钟提醒
     */
    private static class RemindNotifier {
        /**
         * 通过 AlarmManager 实现记账提醒
         *
         * @param nextRemindTime 下次提醒时间
         */
        private static void scheduleAlarm(Context context, String remindId, @Nullable Date nextRemindTime) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                    Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // The remind id goes into the intent's data URI, so each remind gets its own
                // PendingIntent even though every one uses request code 123321.
                Uri uri = Uri.fromParts("jz", "com.lormevio.accounting.savemoney", remindId);
                PendingIntent intent = PendingIntent.getBroadcast(context,
                        123321,
                        new Intent("com.lormevio.accounting.savemoney.RemindAlarm", uri, context, RemindAlarmReceiver.class),
                        PendingIntent.FLAG_ONE_SHOT);
                // Any previous alarm for this remind is cancelled first, so only the newest time
                // stays scheduled and a null time just clears it.
                alarmManager.cancel(intent);

                Date now = new Date();
                // Times up to 10 minutes (600000 ms) in the past still fire, right away; e.g. at
                // 09:00 a time of 08:55 fires at 09:00, while 08:49 sets nothing.
                if (nextRemindTime != null && nextRemindTime.getTime() >= now.getTime() - 600000) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            nextRemindTime.getTime() < now.getTime() ? now.getTime() : nextRemindTime.getTime(),
                            intent);
                }
            }
        }

        /**
         * 发送还款 / 记账提醒
         */
        private static void showNotification(Context context, Remind remind) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            if (notificationManager.areNotificationsEnabled()) {
                Intent intent = new Intent(context, StartActivity.class);
                // Tapping the notification opens StartActivity carrying the remind's detail link
                // as data, or with no data for types that have none.
                Uri data = buildRemindUri(context, remind);
                if (data != null) {
                    intent.setData(data);
                }
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request
                // code and intent, so the tap carries this remind's link.
                PendingIntent pi = PendingIntent.getActivity(context, 333, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                String title = context.getResources().getString(R.string.app_name) + "提醒";
                StringBuilder sb = new StringBuilder(remind.getName());
                if (!TextUtils.isEmpty(remind.getMemo())) {
                    sb.append("（").append(remind.getMemo()).append("）");
                }
                Notification notification = AppUtils.buildNotification(context, pi, title, sb.toString());
                // The id comes from the remind id, so a repeat of the same remind replaces its
                // earlier notification instead of stacking.
                notificationManager.notify(remind.getRemindId().hashCode(), notification);
                // 发送完了重新设置提醒
                AccountRemindService.startCheckRemind(context);
            } else {
                Log.e("---", "通知被禁止，无法提醒！");
            }
        }
    }

    /**
     * 根据记账、账单提醒配置信息，计算下次提醒时间
     *
     * @param remind 记账、账单提醒配置信息
     * @return 下次提醒时间
     */
    @Nullable
    public static Date getNextRemindTime(Remind remind) {
        Date nextRemindTime = null;
        // Reminds that are switched off (state 0) or have operation type 2 never get a time.
        if (remind.getState() != 0 && remind.getOperationType() != 2) {
            Date today = new Date();
            // Counting starts from the later of now and the start date, so a remind that starts in
            // the future is first due on its start day.
            Date usedDate = (today.getTime() > remind.getStartDate().getTime()) ? today : remind.getStartDate();
            nextRemindTime = computeRemindTime(remind, usedDate, 60 * 1000);
        }
        return nextRemindTime;
    }

    /**
     * 计算下次提醒时间
     *
     * @param remind        记账 / 账单提醒配置信息
     * @param today         当前时间
     * @param leastInterval 当前时刻超过提醒时刻该值以上时，顺延至下一日
     * @return 下次提醒时间
     */
    private static Date computeRemindTime(@NonNull Remind remind, @NonNull Date today, long leastInterval) {
        // Clamps again to the start date, so callers passing an earlier time get the first
        // occurrence.
        today = (today.getTime() >= remind.getStartDate().getTime()) ? today : remind.getStartDate();

        Calendar start = Calendar.getInstance();
        start.setTime(remind.getStartDate());
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // The start's date, hour and minute are read first, because start is reused below as the
        // working calendar for the candidate date.
        long startTime = start.getTimeInMillis();
        int startYear = start.get(Calendar.YEAR);
        int startMonth = start.get(Calendar.MONTH);
        int startDay = start.get(Calendar.DAY_OF_MONTH);
        int startHour = start.get(Calendar.HOUR_OF_DAY);
        int startMinute = start.get(Calendar.MINUTE);

        start.setTime(today);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        int nowHour = start.get(Calendar.HOUR_OF_DAY);
        int nowMinute = start.get(Calendar.MINUTE);
        // Minutes past the remind's time of day, as milliseconds; e.g. remind at 08:30 and now
        // 08:32 gives 120000.
        long mills = ((nowHour - startHour) * 60 + nowMinute - startMinute) * 60 * 1000;
        // More than leastInterval past the remind time moves the candidate to tomorrow, e.g. 08:32
        // goes to tomorrow at 08:30, while 08:31 (exactly 60000) stays today at 08:30, a minute in
        // the past.
        if (mills > leastInterval) {
            start.add(Calendar.DATE, 1);
        }

        start.set(Calendar.HOUR_OF_DAY, startHour);
        start.set(Calendar.MINUTE, startMinute);

        long nextRemindTime = start.getTimeInMillis();
        // Cycle codes as handled below: 0 every day, 1 weekdays, 2 weekends, 3 weekly on the
        // start's weekday, 4 monthly on the start's day, 5 last day of the month, 6 yearly, 7 once
        // on the start date.
        switch (remind.getCycle()) {
            case 0:
                return start.getTime();

            case 1:
                int weekDayIndex = getWeekIndex(start);
                // Saturday (5) moves 2 days and Sunday (6) moves 1 day, both landing on the next
                // Monday.
                if (weekDayIndex > 4) {
                    start.add(Calendar.DATE, 7 - weekDayIndex);
                }
                return start.getTime();

            case 2:
                weekDayIndex = getWeekIndex(start);
                // Any weekday moves ahead to Saturday, e.g. Wednesday (2) moves 3 days.
                if (weekDayIndex < 5) {
                    start.add(Calendar.DATE, 5 - weekDayIndex);
                }

                return start.getTime();

            case 3:
                start.setTimeInMillis(startTime);
                int startWeekDay = getWeekIndex(start);
                start.setTimeInMillis(nextRemindTime);
                int nextWeekDay = getWeekIndex(start);
                // Moves to the start's weekday within the coming week; e.g. start on Wednesday (2)
                // with a Friday (4) candidate adds 2 - 4 + 7 = 5 days, to next Wednesday.
                if (nextWeekDay <= startWeekDay) {
                    start.add(Calendar.DATE, startWeekDay - nextWeekDay);
                } else {
                    start.add(Calendar.DATE, startWeekDay - nextWeekDay + 7);
                }

                return start.getTime();

            case 4:
                int nowDay = start.get(Calendar.DAY_OF_MONTH);
                // Day 1 is set before adding a month so a day like the 31st cannot roll over into
                // the month after next.
                start.set(Calendar.DAY_OF_MONTH, 1);
                if (nowDay > startDay) {
                    start.add(Calendar.MONTH, 1);
                }
                int maxDay;
                // When the start day does not exist in the candidate month, reminds with useEnd 1
                // take that month's last day; others skip to the next month that has it, e.g.
                // start day 31 in April gives April 30 or May 31.
                while (true) {
                    maxDay = start.getActualMaximum(Calendar.DAY_OF_MONTH);
                    if (startDay <= maxDay) {
                        break;
                    } else if (startDay <= maxDay || remind.getUseEnd() != 1) {
                        start.add(Calendar.MONTH, 1);
                    } else {
                        break;
                    }
                }
                if (startDay > maxDay) {
                    start.set(Calendar.DAY_OF_MONTH, maxDay);
                } else {
                    start.set(Calendar.DAY_OF_MONTH, startDay);
                }

                return start.getTime();
            case 5:
                // Uses the last day of the candidate's month, e.g. the 28th or 29th in February.
                start.set(Calendar.DAY_OF_MONTH, start.getActualMaximum(Calendar.DAY_OF_MONTH));
                return start.getTime();
            case 6:
                int nowMonth = start.get(Calendar.MONTH);
                nowDay = start.get(Calendar.DAY_OF_MONTH);
                start.set(Calendar.DAY_OF_MONTH, 1);
                // If this year's date has already passed, counting moves to next year.
                if (nowMonth > startMonth || (nowMonth == startMonth && nowDay > startDay)) {
                    start.add(Calendar.YEAR, 1);
                }

                start.set(Calendar.MONTH, startMonth);
                // Mainly for a 29 February start: useEnd 1 takes 28 February in a non-leap year,
                // otherwise it waits for the next leap year.
                while (true) {
                    maxDay = start.getActualMaximum(Calendar.DAY_OF_MONTH);
                    if (startDay <= maxDay) {
                        break;
                    } else if (startDay <= maxDay || remind.getUseEnd() != 1) {
                        start.add(Calendar.YEAR, 1);
                    } else {
                        break;
                    }
                }

                if (startDay > maxDay) {
                    start.set(Calendar.DAY_OF_MONTH, maxDay);
                } else {
                    start.set(Calendar.DAY_OF_MONTH, startDay);
                }

                return start.getTime();
            case 7:
                int nowYear = start.get(Calendar.YEAR);
                nowMonth = start.get(Calendar.MONTH);
                nowDay = start.get(Calendar.DAY_OF_MONTH);
                // A one-time remind has a time only while the candidate is still the start date;
                // once it passes to a later day, it falls through to null.
                if (nowYear == startYear && nowMonth == startMonth && nowDay == startDay) {
                    return start.getTime();
                }
            default:
                return null;
        }
    }

    /**
     * 得到星期几的索引，周一为 0，周日为 6
     */
    public static int getWeekIndex(Calendar calendar) {
        // DAY_OF_WEEK runs Sunday 1 to Saturday 7, so Monday (2) maps to (2 + 5) % 7 = 0 and
        // Sunday (1) to 6.
        return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

}
