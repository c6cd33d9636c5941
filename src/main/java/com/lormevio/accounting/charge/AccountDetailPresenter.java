/*
 * Loads one month of charges for a fund account and hands them, with per-day totals, to the detail
 * list adapter. loadMonthCharges picks the credit-bill or plain-account queries and zips the day
 * totals, turned into a date-keyed map, with the charge list. applyChargeItems then passes every
 * charge through the handler that the shared ChargeHandlerRegistry returns for its type, and
 * afterwards calls adapter.putDayCharges. The constructor gives the adapter the same registry.
 * fundAccount must be set before loading or painting the header, and applyAccountBackground
 * chooses a gradient or a skin colour for that header.
 */
package com.lormevio.accounting.charge;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Toast;

import io.reactivex.Single;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountDetailAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.DayTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.BillDataSource;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.ToastUtil;
import com.skin.core.SkinManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountDetailPresenter {
    static final String colorOrange = "#F09714";
    static final String colorBlue = "#6795DF";

    static final String iconLoanBorrow = "ic_lo_jiechukuan";
    static final String iconLoanLend = "ic_lo_qiankuan";
    static final String iconLoanCollect = "ic_lo_shoukuan";
    static final String iconLoanRepay = "ic_lo_huankuan";
    static final String iconLoanInterest = "ic_lo_lixi";
    static final String iconLoanAddition = "ic_lo_zhuijia";
    static final String iconLoanChange = "ic_lo_biangeng";
    static final String iconLoanDefault = "ic_lo_huaizhang";

    /**
     * Icon names that FixedFinanceHandler stores per charge, each used by exactly one of its six
     * recognised cases.
     */
    static final String iconFfpPrincipal = "ic_ffp_benjin";
    static final String iconFfpRedeem = "ic_ffp_shuhui";
    static final String iconFfpInterest = "ic_ffp_lixi";
    static final String iconFfpFee = "ic_ffp_shouxufei";
    static final String iconFfpAddition = "ic_ffp_zhuijia";
    static final String iconFfpSettle = "ic_ffp_jiesuan";

    /**
     * Type codes stored in ChargeItemData. They are compile-time constants, so the registry and
     * handlers can use them as switch case labels. The shown handlers rewrite an item's type to
     * one of these, e.g. CreditRepaymentHandler turns 3 into 7.
     */
    public static final int chargeTypeZero = 0;
    public static final int chargeTypeOne = 1;
    public static final int chargeTypeTwo = 2;
    public static final int chargeTypeThree = 3;
    public static final int chargeTypeFour = 4;
    public static final int chargeTypeFive = 5;
    public static final int chargeTypeSix = 6;
    public static final int chargeTypeSeven = 7;
    public static final int chargeTypeEight = 8;
    public static final int chargeTypeNine = 9;
    public static final int chargeTypeTen = 10;
    public static final int chargeTypeEleven = 11;
    public static final int chargeTypeTwelve = 12;
    public static final int chargeTypeThirteen = 13;
    public static final int chargeTypeFourteen = 14;
    public static final int chargeTypeFifteen = 15;
    public static final int chargeTypeSixteen = 16;
    public static final int chargeTypeSeventeen = 17;
    public static final int chargeTypeEighteen = 18;
    public static final int chargeTypeNineteen = 19;
    public static final int chargeTypeTwenty = 20;

    /**
     * Colours that FixedFinanceHandler stores per charge. colorCornflower and colorFeeBlue hold
     * the same value, so addition and fee entries share one colour.
     */
    static final String colorSkyBlue = "#4ab0e5";
    static final String colorCornflower = "#5a98de";
    static final String colorPink = "#f1658c";
    static final String colorFeeBlue = "#5a98de";
    static final String colorGreen = "#32c68c";

    private Logger logger = new Logger();
    /**
     * There is one registry per presenter. It keeps a handler per type for its whole life, so data
     * the handlers cache per charge id accumulates across every month loaded.
     */
    private ChargeHandlerRegistry handlerRegistry = new ChargeHandlerRegistry();
    private BaseActivity view;
    private FundAccount fundAccount;
    private FundAccountDetailAdapter adapter;

    public AccountDetailPresenter(BaseActivity view, FundAccount account, FundAccountDetailAdapter adapter) {
        this.view = view;
        fundAccount = account;
        this.adapter = adapter;
        // Passes the adapter the same registry instance the presenter uses to process charges.
        this.adapter.setHelpers(handlerRegistry);
    }

    /**
     * Replaces the account used by later loads and background painting. A load already started
     * keeps the queries it built from the old account.
     */
    public void setFundAccount(FundAccount account) {
        fundAccount = account;
    }

    public void loadMonthCharges(final String month, CreditExtra extra) {
        // With no account set, nothing is queried and no callback runs.
        if (fundAccount != null) {
            final BillDataSource dataSource = DataManager.getInstance().getBillDataSource();
            Single<List<ChargeItemData>> chargeSource;
            Single<List<DayTotalData>> chargeMapSource;
            // Bill-date mode applies only to a credit account whose extra reports getUseBillDate()
            // of 1. Any other value, or a null extra, falls back to the account's own charges for
            // the month.
            if (isCreditAccount() && extra != null && extra.getUseBillDate() == 1) {
                chargeSource = dataSource.getCreditBillCharges(this.view, extra, month, null);
                chargeMapSource = dataSource.getCreditBillDayTotals(this.view, extra, month, null);
            } else {
                chargeSource = dataSource.getAccountCharges(this.view, fundAccount, month, null);
                chargeMapSource = dataSource.getAccountDayTotals(this.view, fundAccount, month, null);
            }

            // The resulting Disposable is handed to view.addDisposable together with the whole
            // chain.
            view.addDisposable(chargeMapSource.map(new Function<List<DayTotalData>, Map<String, DayTotalData>>() {
                @Override
                public Map<String, DayTotalData> apply(List<DayTotalData> listChargeMap) {
                    if (listChargeMap == null) {
                        return null;
                    }
                    Map<String, DayTotalData> chargeMap = new HashMap<>(listChargeMap.size());
                    for (DayTotalData chargeTotal : listChargeMap) {
                        // When two totals share a date, the later one wins because put overwrites.
                        chargeMap.put(chargeTotal.getDate(), chargeTotal);
                    }
                    return chargeMap;
                }
            }).zipWith(chargeSource, new BiFunction<Map<String, DayTotalData>, List<ChargeItemData>, MonthCharges>() {
                @Override
                public MonthCharges apply(Map<String, DayTotalData> dayTotalDataMap, List<ChargeItemData> chargeItemDataList) {
                    return new MonthCharges(dayTotalDataMap, chargeItemDataList);
                }
            }).compose(JZApp.<MonthCharges>workerSThreadChange()).subscribe(new Consumer<MonthCharges>() {
                @Override
                public void accept(MonthCharges monthCharges) throws Exception {
                    // The success callback starts the second stage, in which each charge is
                    // processed by its handler.
                    applyChargeItems(monthCharges, month);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    logger.d("updateMonthCharges failed->", throwable);
                    // Failures are logged and reported with a toast, and putDayCharges is not
                    // called for this month.
                    view.showToast("读取数据失败");
                }
            }));
        }
    }

    private void applyChargeItems(final MonthCharges monthCharges, final String month) {
        // Runs every charge through its type's handler in list order, then hands the whole
        // processed list to the adapter at once.
        view.addDisposable(Flowable.fromIterable(monthCharges.chargeItems)
                .map(new Function<ChargeItemData, ChargeItemData>() {
                    @Override
                    public ChargeItemData apply(ChargeItemData chargeItemData) throws Exception {
                        // The handler is chosen by the type before processing, and processCharge
                        // may change that type and fill the handler's caches. A handler that
                        // throws, such as one whose record lookup finds nothing, fails the whole
                        // list.
                        return handlerRegistry.getHandler(chargeItemData.getType()).processCharge(chargeItemData);
                    }
                })
                .toList()
                .toFlowable()
                .compose(JZApp.<List<ChargeItemData>>workerFIOThreadChange())
                .subscribe(new Consumer<List<ChargeItemData>>() {
                    @Override
                    public void accept(List<ChargeItemData> chargeItemDataList) throws Exception {
                        // The chargeMap built in loadMonthCharges travels with the list, so the
                        // adapter receives items and totals for the same month together.
                        adapter.putDayCharges(month, chargeItemDataList, monthCharges.chargeMap);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("checkChargeTypeAndUpdate failed->", throwable);
                        // On any processing error the month's items are not put, and a short toast
                        // is shown.
                        ToastUtil.makeText(view, "读取失败", Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    private boolean isCreditAccount() {
        // Needs fundAccount and its parent to be non-null. Credit status comes from the parent's
        // fund id, not from the account itself.
        return FundAccount.isCreditTypeAccount(fundAccount.getParent().getFundId());
    }

    public void applyAccountBackground(View headerView) {
        // Without an applied skin, the header uses the account's own start and end colours as a
        // gradient. With a skin, it uses a flat skin colour instead.
        if (!SkinManager.getInstance().isSkinApplied()) {
            int startColor = AppUtils.parseColorSafe(fundAccount.getStartColor());
            int endColor = AppUtils.parseColorSafe(fundAccount.getEndColor());
            GradientBackgroundDrawable bgDrawable = new GradientBackgroundDrawable(view, startColor, endColor, false);
            View background = ViewFinder.findView(headerView, R.id.account_bg);
            background.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            background.setBackgroundDrawable(bgDrawable);
        } else {
            int color = AppUtils.getColorRes(view, R.color.skin_color_bg_fund_account_detail);

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(color);
            // The corner radius is 10 * 3 = 30 pixels, since GradientDrawable takes pixels, not
            // dp.
            gd.setCornerRadius(10 * 3f);
            ViewFinder.findView(headerView, R.id.account_bg).setBackgroundDrawable(gd);
        }
    }

    /**
     * Pairs the date-keyed day totals with the month's charge list, so one zipped value carries
     * both into applyChargeItems. The fields are package-private and read directly.
     */
    public static class MonthCharges {
        Map<String, DayTotalData> chargeMap;
        List<ChargeItemData> chargeItems;

        MonthCharges(Map<String, DayTotalData> chargeMap, List<ChargeItemData> chargeItems) {
            this.chargeMap = chargeMap;
            this.chargeItems = chargeItems;
        }
    }
}
