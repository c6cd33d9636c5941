/*
 * Shows the detail screen of one fund account: a coloured header with totals or credit card
 * figures, and an expandable list of monthly statistics whose groups load that month's charges the
 * first time they open. The account comes from the repository or from saved state and passes
 * through showAccount. showAccount chooses credit or normal mode from the parent fund id and then
 * starts the asynchronous loads. In credit mode the CreditExtra and its stats are fetched before
 * the statistics load runs. All results go into one shared FundAccountAdapter, and the fields
 * fundAccount, isCredit and creditExtra steer every later query, while event-bus messages rerun
 * showAccount so the screen follows edits made elsewhere.
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import c.d.c_2;
import c.d.p;
import c.d.q;
import c.g_2;
import c.h_2;
import c.n;

import com.lormevio.accounting.R;
import com.lormevio.accounting.a.FundAccountAdapter;
import com.lormevio.accounting.a.ViewFinder;
import com.lormevio.accounting.b.CreditRepaymentRepo;
import com.lormevio.accounting.b.DataManager;
import com.lormevio.accounting.b.FundChargeRepo;
import com.lormevio.accounting.b.LoanRepo;
import com.lormevio.accounting.c.AccountChangedEvent;
import com.lormevio.accounting.c.AccountChangedEvent2;
import com.lormevio.accounting.c.ChargeChangedEvent2;
import com.lormevio.accounting.c.CreditChangedEvent;
import com.lormevio.accounting.d.ThemedDialog;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.CreditExtraStats;
import com.lormevio.accounting.data.CreditRepaymentChargePair;
import com.lormevio.accounting.data.LoanChargePair;
import com.lormevio.accounting.data.MonthStatistic;
import com.lormevio.accounting.data.MonthlyChargeKey;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.g.FormatUtils;
import com.lormevio.accounting.g.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Acts as the click listener for both the edit button and the credit repayment button; onClick
 * tells them apart by view id.
 */
public class FundAccountDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for the account id; newIntent writes it and onCreate reads it back.
     */
    public static final String EXTRA_FUND_ACCOUNT_ID = "PARAM_FUND_ACCOUNT_ID";

    /**
     * Public numeric codes from 0 to 7; the showType values that bindMonthCharges assigns fall in
     * the same range, though the shown code writes them as bare numbers.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_NORMAL_DONE = 1;
    public static final int TYPE_LOAN_LENT = 2;
    public static final int TYPE_LOAN_LENT_DONE = 3;
    public static final int TYPE_LOAN_BORROW = 4;
    public static final int TYPE_LOAN_BORROW_DONE = 5;
    public static final int TYPE_LOAN_ADD = 6;
    public static final int TYPE_LOAN_CHANGE = 7;


    /**
     * Hex colours used as the colour value of loan labels in applyLoanLabels; COLOR_BLUE and
     * COLOR_BLUE_ALT hold the same value.
     */
    public static final String COLOR_BLUE_LIGHT = "#4ab0e5";
    public static final String COLOR_BLUE = "#5a98de";
    public static final String COLOR_PINK = "#f1658c";
    public static final String COLOR_BLUE_ALT = "#5a98de";
    public static final String COLOR_GREEN = "#32c68c";
    /**
     * Icon name strings stored as the icon value of each loan label; which one is chosen depends
     * on the bill type and the direction of the loan.
     */
    public static final String ICON_LEND = "ic_lo_jiechukuan";
    public static final String ICON_OWED = "ic_lo_qiankuan";
    public static final String ICON_RECEIVE = "ic_lo_shoukuan";
    public static final String ICON_REPAY = "ic_lo_huankuan";
    public static final String ICON_INTEREST = "ic_lo_lixi";
    public static final String ICON_ADD_LOAN = "ic_lo_zhuijia";
    public static final String ICON_CHANGE = "ic_lo_biangeng";


    /**
     * True when the account's parent fund id is "3". showAccount sets it before calling
     * updateHeader, which reads it to switch the header layout, and the loaders read it later to
     * choose credit queries.
     */
    private boolean isCredit;

    /**
     * The account on screen; null until the first load finishes and replaced by showAccount on
     * every refresh, which is why most loaders check it before querying.
     */
    private FundAccount fundAccount;

    /**
     * Credit card settings fetched by loadCreditInfo. It stays null for normal accounts or when
     * none are stored, and then the bill-date queries and both repayment buttons fall back to
     * other paths.
     */
    private CreditExtra creditExtra;

    /**
     * Set together with totalExpense by updateTotals; when both are zero, refreshTotalsView shows
     * the empty view instead of the list.
     */
    private double totalIncome;

    /**
     * Expense total after updateTotals has subtracted the credit card repayment total.
     */
    private double totalExpense;

    /**
     * Layout root found in initViews; every view lookup goes through it except those in the credit
     * header.
     */
    private View rootView;

    /**
     * Created in initViews, so initViews must run before showAccount, which calls adapter methods
     * at once.
     */
    private FundAccountAdapter adapter;

    /**
     * Extra list header that exists only in credit mode. refreshTotalsView writes the cumulative
     * totals into it, and updateHeader removes it and sets the field back to null when the account
     * is not credit.
     */
    private View creditHeaderView;

    /**
     * Builds the launch intent; the account id is the only extra it carries.
     */
    public static Intent newIntent(Context context, String accountId) {
        Intent intent = new Intent(context, FundAccountDetailActivity.class);
        intent.putExtra(EXTRA_FUND_ACCOUNT_ID, accountId);
        return intent;
    }

    /**
     * initViews runs first because every later step uses rootView and adapter. Without saved
     * state, the account is read from the repository for the current user; a read error shows a
     * toast that reading the data failed and closes the screen. With saved state, the parcel that
     * onSaveInstanceState stored under "mAccount" is reused and no query is made.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_account_detail);
        initViews();
        String accountId = getIntent().getStringExtra(EXTRA_FUND_ACCOUNT_ID);
        if (savedInstanceState == null) {
            addSubscription(DataManager.getInstance().getFundAccountRepo().getFundAccount(getApplicationContext(), JZApp.getCurrentUser(), accountId).a(JZApp.workerThreadChange()).b(new c_2<FundAccount>() {
                @Override
                public void call( FundAccount account) {
                    showAccount(account);
                }
            }, new c_2<Throwable>() {
                @Override
                public void call( Throwable throwable) {
                    showToast("读取数据失败");
                    finish();
                }
            }));
        } else {
            showAccount((FundAccount)savedInstanceState.getParcelable("mAccount"));
        }

        // Bus events are ignored until an account has been shown. An AccountChangedEvent2 for this
        // fund id with operationType 2 closes the screen, and any other operation type replaces
        // the account and redraws. Events for other fund ids are ignored. An AccountChangedEvent2
        // with no account only redraws the current one. CreditChangedEvent and ChargeChangedEvent2
        // always redraw, and AccountChangedEvent redraws only when its refreshDetail flag is set.
        addSubscription(JZApp.getEBus().toObservable().g(new c_2<Object>() {
            @Override
            public void call(Object o) {
                if (fundAccount != null) {
                    if (o instanceof AccountChangedEvent2) {
                        AccountChangedEvent2 event = (AccountChangedEvent2) o;
                        if (event.account != null) {
                            if (fundAccount.getFundId().equals(event.account.getFundId())) {
                                if (event.operationType == 2) {
                                    finish();
                                } else {
                                    fundAccount = event.account;
                                    showAccount(fundAccount);
                                }
                            }
                        } else {
                            showAccount(fundAccount);
                        }
                    } else if (o instanceof CreditChangedEvent) {
                        showAccount(fundAccount);
                    } else if (o instanceof ChargeChangedEvent2) {
                        showAccount(fundAccount);
                    } else if (o instanceof AccountChangedEvent){
                        if (((AccountChangedEvent)o).refreshDetail) {
                            showAccount(fundAccount);
                        }
                    }
                }
            }
        }));
    }

    /**
     * Every draw and redraw passes through here. A null account logs a message and closes the
     * screen, and an operationType of 2 also closes it. Otherwise the order matters: the adapter
     * receives the account, then isCredit is computed, then the header is drawn, because
     * updateHeader reads isCredit. Credit accounts then fetch their CreditExtra before statistics
     * load, while normal accounts load statistics at once.
     */
    private void showAccount(FundAccount account) {
        fundAccount = account;
        if (fundAccount == null) {
            new LogUtils().d("未找到该资金账户的信息");
            finish();
        } else if (fundAccount.getOperationType()==2) {
            finish();
        } else {
            adapter.setFundAccount(fundAccount);
            // A parent fund id of "3" is what sends an account down the credit path here; any
            // other parent takes the normal path.
            this.isCredit = "3".equals(fundAccount.getParent().getFundId());
            updateHeader();
            if (isCredit) {
                loadCreditInfo();
            } else {
                loadStatistics();
            }
        }
    }

    /**
     * Stores the account under "mAccount", the key onCreate reads when the activity is recreated;
     * if the stored value is null, showAccount later closes the screen.
     */
    @Override
    protected void onSaveInstanceState( Bundle outState) {
        outState.putParcelable("mAccount", fundAccount);
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts two independent loads: the totals for the header and the per-month groups for the
     * list. Normal accounts reach it directly from showAccount; credit accounts reach it after
     * loadCreditExtra.
     */
    private void loadStatistics() {
        if (fundAccount != null) {
            updateTotals();
            updateMonthStatistics();
        }
    }

    /**
     * Fetches the CreditExtra for this fund id, stores it, and starts loadCreditExtra, which ends
     * in loadStatistics. It then fills header items 1 to 3 with the quota and the bill and due
     * days in the "每月%d日" pattern, so a bill day of 5 reads 每月5日. When no CreditExtra exists, the
     * quota shows 0.00 and both days show 未设置. A load error is only logged, and loadCreditExtra is
     * not reached.
     */
    private void loadCreditInfo() {
        if (fundAccount != null) {
            addSubscription(DataManager.getInstance().getCreditExtraRepo()
                    .getCreditExtra(this, fundAccount.getFundId()).a(JZApp.workerThreadChange()).b(new n<CreditExtra>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            log.d("loadCreditMsg failed!", e);
                        }

                        @Override
                        public void onNext(CreditExtra creditExtra) {
                            // The field must be written before loadCreditExtra runs, because that
                            // method reads the field rather than this parameter.
                            FundAccountDetailActivity.this.creditExtra = creditExtra;
                            loadCreditExtra();
                            TextView fundItem1Val = (TextView)ViewFinder.find(rootView, R.id.fund_item_1_val);
                            TextView fundItem2Val = (TextView)ViewFinder.find(rootView, R.id.fund_item_2_val);  //currentCreditDay
                            TextView fundItem3Val = (TextView)ViewFinder.find(rootView, R.id.fund_item_3_val);  //currentRefunDay
                            if (FundAccountDetailActivity.this.creditExtra != null) {
                                fundItem1Val.setText(FormatUtils.formatMoney(FundAccountDetailActivity.this.creditExtra.getQuota(), false, false));
                                fundItem2Val.setText(String.format(Locale.getDefault(), "每月%d日",FundAccountDetailActivity.this.creditExtra.getBillDate()));
                                fundItem3Val.setText(String.format(Locale.getDefault(), "每月%d日",FundAccountDetailActivity.this.creditExtra.getPaymentDueDate()));
                            } else {
                                fundItem1Val.setText("0.00");
                                fundItem2Val.setText("未设置");
                                fundItem3Val.setText("未设置");
                            }

                        }
                    }));
        }
    }

    /**
     * Loads stats only in credit mode with a CreditExtra present. The adapter receives the stats
     * only when the result is non-null and useBillDate is 1; otherwise they are cleared. Both
     * branches end in loadStatistics, so the statistics load after the adapter knows whether
     * bill-date stats apply. An error is only logged and does not reach loadStatistics.
     */
    private void loadCreditExtra() {
        if (isCredit && creditExtra != null) {
            addSubscription(FundFragment.loadCreditExtraStats(getContext(), creditExtra, false).a(JZApp.workerThreadChange()).b(new n<CreditExtraStats>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    FundAccountDetailActivity.this.log.d("get credit extra msg failed!", e);
                }

                @Override
                public void onNext(CreditExtraStats creditExtraStats) {
                    // The null check comes first so getCreditExtra is never called on a null
                    // result.
                    if (creditExtraStats == null || creditExtraStats.getCreditExtra().getUseBillDate()!=1) {
                        adapter.clearCreditExtraStats();
                    } else {
                        adapter.setCreditExtraStats(creditExtraStats);
                    }
                    loadStatistics();
                }
            }));
        } else {
            adapter.clearCreditExtraStats();
            loadStatistics();
        }
    }

    /**
     * Loads one month's charges and their per-key summaries for the date string taken from a
     * MonthStatistic group. Credit accounts that use bill dates query by CreditExtra; all others
     * query by the account. The key list and the charge list are combined into a MonthCharges and
     * passed to bindMonthCharges, and errors are logged together with the month.
     */
    private void loadMonthCharges(final String month) {
        if (fundAccount != null) {
            FundChargeRepo fundChargeRepo = DataManager.getInstance().getFundChargeRepo();
            g_2<List<MonthlyChargeKey>> keysObservable;
            g_2<List<ChargeItemData>> chargesObservable;
            if (isCredit && creditExtra != null && creditExtra.getUseBillDate()==1) {
                keysObservable = fundChargeRepo.getCreditMonthChargeKeys(getContext(), creditExtra, month, null);
                chargesObservable = fundChargeRepo.getCreditMonthCharges(getContext(), creditExtra, month, null);
            } else {
                chargesObservable = fundChargeRepo.getMonthCharges(this, fundAccount, month, null);
                keysObservable = fundChargeRepo.getMonthChargeKeys(this, fundAccount, month, null);
            }
            addSubscription(keysObservable.r(new p<List<MonthlyChargeKey>, Map<String, MonthlyChargeKey>>() {
                @Override
                public Map<String, MonthlyChargeKey> call( List<MonthlyChargeKey> monthlyChargeKeys) {
                    // Indexes the keys by getKey; when two keys are equal the later entry wins,
                    // and a null list gives a null map that MonthCharges passes on unchanged.
                    Map<String, MonthlyChargeKey> keyMap = null;
                    if (monthlyChargeKeys != null) {
                        keyMap = new HashMap<>(monthlyChargeKeys.size());
                        for (MonthlyChargeKey key : monthlyChargeKeys) {
                            keyMap.put(key.getKey(), key);
                        }
                    }
                    return keyMap;
                }
            }).b(chargesObservable, new q<Map<String, MonthlyChargeKey>, List<ChargeItemData>, MonthCharges>() {
                @Override
                public MonthCharges a( Map<String, MonthlyChargeKey> stringMonthlyChargeKeyMap, List<ChargeItemData> charges) {
                    return new MonthCharges(stringMonthlyChargeKeyMap, charges);
                }
            }).a(JZApp.workerThreadChange()).b(new h_2<MonthCharges>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    log.d("updateMonthCharges failed！ month=" + month , e);
                }

                @Override
                public void onNext(MonthCharges monthCharges) {
                    bindMonthCharges(monthCharges, month);
                }
            }));
        }
    }

    /**
     * Gives every charge a showType and sends labels to the adapter. First, each loan charge's
     * LoanOwed is looked up by loan id and collected into loanOwedById. Only in onCompleted, after
     * every record is in, are the types assigned and the label loaders started. The three
     * collections are final locals so the callbacks can share them.
     */
    private void bindMonthCharges( MonthCharges monthCharges,   String month) {
        final Map<String, LoanOwed> loanOwedById=new HashMap<>();
        final List<ChargeItemData> itemList=new ArrayList<>();
        final Map<String,LoanOwed> owedByChargeId=new HashMap<>();
        addSubscription(g_2.d(monthCharges.items).l(new p<ChargeItemData, Boolean>() {
            @Override
            public Boolean call(ChargeItemData data) {
                // Only loan charges need a LoanOwed record, so the callback returns true for
                // charge type 2 alone.
                return data.getChargeType()==2;
            }
        }).n(new p<ChargeItemData, g_2<LoanOwed>>() {
            @Override
            public g_2<LoanOwed> call(ChargeItemData data) {
                return DataManager.getInstance().getLoanOwedRepo().getLoanOwed(FundAccountDetailActivity.this,data.getLoanId());
            }
        }).a(JZApp.workerThreadChange()).b(new n<LoanOwed>() {
            @Override
            public void onCompleted() {
                // Assigns showType from the charge type, the bill type and, for loans, the
                // LoanOwed type. A credit repayment (type 3) gets 7. For a loan charge, bill type
                // "3" or "4" gives 2 and "9" or "10" gives 6. Bill type "7" gives 4 when the
                // LoanOwed type is 0 and 5 otherwise, and "8" gives the reverse. Any other loan
                // bill type gives 3. Other charges get 1 for bill type "3" or "4" and 0 otherwise.
                for(ChargeItemData data:monthCharges.items){
                    String typeCode = data.getBillTypeId();
                    int showType = 0;
                    if (data.getChargeType() == 3) {  //信用卡还款
                        showType = 7;
                    } else if (data.getChargeType() == 2) {   //借贷流水
                        LoanOwed loanOwed=loanOwedById.get(data.getLoanId());
                        // Re-keys the record by charge id so that each charge row maps to its
                        // loan; charges of the same loan share one LoanOwed object.
                        owedByChargeId.put(data.getChargeId(), loanOwed);
                        if ("3".equals(typeCode) || "4".equals(typeCode)) {
                            showType = 2;
                        } else if ("7".equals(typeCode)) {   //收款
                            if (loanOwed.getType() == 0) {
                                showType = 4;
                            } else {
                                showType = 5;
                            }
                        } else if ("8".equals(typeCode)) {  //追加
                            if (loanOwed.getType() == 0) {
                                showType = 5;
                            } else {
                                showType = 4;
                            }
                        } else if ("9".equals(typeCode) || "10".equals(typeCode)) { //变更
                            showType = 6;
                        } else {
                            showType = 3;
                        }
                    } else {
                        if ("3".equals(typeCode) || "4".equals(typeCode)) { //转账
                            showType = 1;
                        }
                    }
                    data.setShowType(showType);
                    // Every item is added whatever its type, so itemList keeps the order of
                    // monthCharges.items.
                    itemList.add(data);
                }
                // The owed records reach the adapter first. The three label loaders then run
                // independently, each handing its own map to the adapter, and finally the month's
                // items and keys are set.
                adapter.setLoanOweds(owedByChargeId);
                applyTransferLabels(itemList);   //转账
                applyLoanLabels(itemList);        //借贷流水
                applyCreditRepaymentLabels(itemList);  //信用卡还款
                adapter.setMonthCharges(month, itemList, monthCharges.keys);
            }

            @Override
            public void onError(Throwable e) {
                log.d("checkItemType failed->",e);
            }

            @Override
            public void onNext(LoanOwed o) {
                // Stored by loan id so onCompleted can find the record for each loan charge.
                loanOwedById.put(o.getLoanId(),o);
            }
        }));

    }


    /**
     * For each loan charge, loads its LoanChargePair by charge id and builds a title, an icon and
     * a colour, all keyed by that charge id. They are collected into three maps and given to the
     * adapter as a list in the order title, icon, colour. A null or empty list does nothing.
     */
    private void applyLoanLabels(  List<ChargeItemData> items) {
        if (items != null && items.size() != 0) {
            g_2.d(items)
                    .l(new p<ChargeItemData, Boolean>() {
                        @Override
                        public Boolean call(ChargeItemData data) {
                            return data.getChargeType() == 2;
                        }
                    }).r(new p<ChargeItemData, String>() {
                @Override
                public String call( ChargeItemData chargeItemData) {
                    return chargeItemData.getChargeId();
                }
            }).n(new p<String, g_2<LoanChargePair>>() {

                @Override
                public g_2<LoanChargePair> call(String s) {
                    return DataManager.getInstance().getLoanRepo().getLoanChargePair(getApplicationContext(), s);
                }
            }).r(new p<LoanChargePair, LabelTriple>() {
                @Override
                public LabelTriple call( LoanChargePair loanChargePair) {
                    String title = "";
                    String icon = "";
                    String color = "";
                    UserCharge userCharge = loanChargePair.charge;
                    LoanOwed loanOwed = loanChargePair.loanOwed;
                    String chargeId = userCharge.getChargeId();
                    String billTypeId = userCharge.getBillType().getId();
                    // The bill type picks the title prefix, and for most types the LoanOwed type
                    // picks between two variants. Bill types "5" and "6" always use ICON_INTEREST
                    // with COLOR_GREEN. Type 0 loans mostly use COLOR_BLUE_LIGHT, except bill type
                    // "7", which uses COLOR_PINK. Type 1 loans use COLOR_BLUE_ALT. A bill type
                    // outside "3" to "10" leaves all three as empty strings.
                    switch (billTypeId) {
                        case "3":
                            if (loanOwed.getType() == 0) {
                                title = "借出款结清--被";
                                icon = ICON_LEND;
                                color = COLOR_BLUE_LIGHT;
                            } else {
                                title = "欠款--欠";
                                icon = ICON_OWED;
                                color = COLOR_BLUE_ALT;
                            }
                            break;
                        case "4":
                            if (loanOwed.getType() == 0) {
                                title = "借出款--被";
                                icon = ICON_LEND;
                                color = COLOR_BLUE_LIGHT;
                            } else {
                                title = "欠款结清--欠";
                                icon = ICON_OWED;
                                color = COLOR_BLUE_ALT;
                            }
                            break;
                        case "5":
                            title = "利息收入--被";
                            icon = ICON_INTEREST;
                            color = COLOR_GREEN;
                            break;
                        case "6":
                            title = "利息支出--欠";
                            icon = ICON_INTEREST;
                            color = COLOR_GREEN;
                            break;
                        case "7":
                            if (loanOwed.getType() == 0) {
                                title = "收款--被";
                                icon = ICON_RECEIVE;
                                color = COLOR_PINK;
                            } else {
                                title = "追加欠款--欠";
                                icon = ICON_ADD_LOAN;
                                color = COLOR_BLUE_ALT;
                            }
                            break;
                        case "8":
                            if (loanOwed.getType() == 0) {
                                title = "追加借出--被";
                                icon = ICON_ADD_LOAN;
                                color = COLOR_BLUE_LIGHT;
                            } else {
                                title = "还款--欠";
                                icon = ICON_REPAY;
                                color = COLOR_BLUE_ALT;
                            }
                            break;
                        case "9":
                            if (loanOwed.getType() == 0) {
                                title = "借出款余额变更--被";
                                icon = ICON_CHANGE;
                                color = COLOR_BLUE_LIGHT;
                            } else {
                                title = "欠款余额变更--欠";
                                icon = ICON_CHANGE;
                                color = COLOR_BLUE_ALT;
                            }
                            break;
                        case "10":
                            if (loanOwed.getType() == 0) {
                                title = "借出款余额变更--被";
                                icon = ICON_CHANGE;
                                color = COLOR_BLUE_LIGHT;
                            } else {
                                title = "欠款余额变更--欠";
                                icon = ICON_CHANGE;
                                color = COLOR_BLUE_ALT;
                            }
                            break;
                    }
                    // The full title appends the lender or borrower name and then 借 for type 0
                    // loans or 钱款 otherwise; a type 0 receipt becomes 收款--被, then the name, then
                    // 借.
                    String fullTitle = "";
                    if (loanOwed.getType() == 0) {
                        fullTitle = title + loanOwed.getLenderOrBorrower() + "借";
                    } else {
                        fullTitle = title + loanOwed.getLenderOrBorrower() + "钱款";
                    }
                    // All three values carry the charge id, so onNext can key the title, icon and
                    // colour maps identically.
                    return new LabelTriple(android.support.v4.k.l.a(chargeId, fullTitle),
                            android.support.v4.k.l.a(chargeId, icon),
                            android.support.v4.k.l.a(chargeId, color));
                }
            }).a(JZApp.workerThreadChange()).b(new n<LabelTriple>() {
                // The maps are fields of this subscriber instance, so each call to applyLoanLabels
                // starts with fresh maps.
                List<Map<String, String>> labelMaps = new ArrayList<>(3);
                Map<String, String> titleMap = new HashMap<>();
                Map<String, String> iconMap = new HashMap<>();
                Map<String, String> colorMap = new HashMap<>();

                @Override
                public void onCompleted() {
                    labelMaps.add(titleMap);
                    labelMaps.add(iconMap);
                    labelMaps.add(colorMap);
                    adapter.setLoanLabels(labelMaps);
                }

                @Override
                public void onError(Throwable e) {
                    FundAccountDetailActivity.this.log.d("readLoanOwedChargeDataFromList failed->", e);
                }

                @Override
                public void onNext( LabelTriple labelTriple) {
                    titleMap.put(labelTriple.title.a, labelTriple.title.b);
                    iconMap.put(labelTriple.icon.a, labelTriple.icon.b);
                    colorMap.put(labelTriple.color.a, labelTriple.color.b);
                }
            });
        }
    }

    /**
     * Holds the three values built for one loan charge, each paired with the charge id; the fields
     * are public and read directly when the maps are filled.
     */
    public static class LabelTriple {
        public android.support.v4.k.l<String, String> title;
        public android.support.v4.k.l<String, String> icon;
        public android.support.v4.k.l<String, String> color;

        public LabelTriple(android.support.v4.k.l<String, String> title, android.support.v4.k.l<String, String> icon, android.support.v4.k.l<String, String> color) {
            this.title = title;
            this.icon = icon;
            this.color = color;
        }
    }

    /**
     * For each credit repayment charge (type 3), loads its CreditRepaymentChargePair, builds a
     * title and maps the charge id to it. The adapter receives the map in onCompleted; an error is
     * logged and a toast reports that reading failed.
     */
    private void applyCreditRepaymentLabels(  List<ChargeItemData> items) {
        if (items != null && items.size() != 0) {
            g_2.d(items)
                    .l(new p<ChargeItemData, Boolean>() {
                        @Override
                        public Boolean call(ChargeItemData data) {
                            return data.getChargeType() == 3;
                        }
                    }).r(new p<ChargeItemData, String>() {
                @Override
                public String call( ChargeItemData chargeItemData) {
                    return chargeItemData.getChargeId();
                }
            }).n(new p<String, g_2<CreditRepaymentChargePair>>() {
                @Override
                public g_2<CreditRepaymentChargePair> call(String s) {
                    return DataManager.getInstance().getLoanRepo().getCreditRepaymentChargePair(getApplicationContext(), s);
                }
            }).r(new p<CreditRepaymentChargePair, android.support.v4.k.l<String, String>>() {
                @Override
                public android.support.v4.k.l<String, String> call( CreditRepaymentChargePair loanChargePair) {
                    UserCharge userCharge = loanChargePair.charge;
                    CreditRepayment repayment = loanChargePair.repayment;

                    // Date.getMonth counts from zero, so the +1 gives the calendar month; month
                    // index 2 gives "3月".
                    int paymentMonth = repayment.getRepaymentMonth().getMonth() + 1;
                    int instalmentCount = repayment.getInstalmentCount();

                    String userChargeId = userCharge.getBillType().getId();
                    String chargeTitle = "";
                    // Bill type "11" gives the instalment principal title and "12" the instalment
                    // fee title, both with the instalment number. "3" or "4" gives the bill
                    // repayment title, and any other id leaves the title empty, though it is still
                    // put in the map.
                    if (userChargeId.equals("11")) {
                        // Instalments count from 1: a charge dated in the apply month gives 0 + 1,
                        // so "1/N". From apply month index 10 to a charge at month index 1 of the
                        // next year gives 3 + 1, so "4/12" for twelve instalments.
                        int currentCount = monthsBetween(repayment.getApplyDate(), userCharge.getDate()) + 1;
                        chargeTitle = paymentMonth + "月账单分期本金    " + currentCount + "/" + instalmentCount + "期";
                    } else if (userChargeId.equals("12")) {
                        int currentCount = monthsBetween(repayment.getApplyDate(), userCharge.getDate()) + 1;
                        chargeTitle = paymentMonth + "月账单分期手续费    " +  currentCount + "/" + instalmentCount + "期";
                    } else if (userChargeId.equals("3") || userChargeId.equals("4")) {
                        // On a credit account's own page the account name is left out; on any
                        // other account page, the accountName from the pair is prefixed.
                        if (isCredit) {
                            chargeTitle = paymentMonth + "月账单还款";
                        } else {
                            chargeTitle = loanChargePair.accountName + "-" + paymentMonth + "月账单还款";
                        }
                    }
                    return android.support.v4.k.l.a(userCharge.getChargeId(), chargeTitle);
                }
            }).b(new n<android.support.v4.k.l<String, String>>() {
                Map<String, String> labels = new HashMap<>();

                @Override
                public void onCompleted() {
                    adapter.setCreditRepaymentLabels(labels);
                }

                @Override
                public void onError(Throwable e) {
                    log.d("readCreditChargeDataFromList failed->", e);
                    showToast("读取失败!");
                }

                @Override
                public void onNext( android.support.v4.k.l<String, String> pair) {
                    labels.put(pair.a, pair.b);
                }
            });
        }
    }

    /**
     * Counts calendar months from date1 to date2 and ignores the day of the month. Within one year
     * it is the month difference, which is negative when date2 is earlier. Across years it adds
     * the months left in date1's year (11 minus its month), the months of date2's year up to and
     * including its month (month + 1), and 12 for each whole year between. From month index 10 to
     * month index 1 of the next year: 0 + 1 + 2 = 3.
     */
    private int monthsBetween( Date date1,  Date date2) {
        int betweenCount = 0;
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(date1);
        c2.setTime(date2);
        int iYear = c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR);
        if (iYear == 0) {
            betweenCount = c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH);
        } else {
            betweenCount = (iYear - 1) * 12 + (11 - c1.get(Calendar.MONTH)) + (c2.get(Calendar.MONTH) + 1);
        }
        return betweenCount;
    }

    /**
     * For charges with transferType 1, reads both legs of the transfer and builds a title naming
     * source and target joined by 转入. The title is keyed by whichever leg's charge id belongs to
     * this account. A transfer missing either leg is emitted as null and skipped. Labels reach the
     * adapter in onCompleted; an error is logged and a toast reports that reading failed.
     */
    private void applyTransferLabels(  final List<ChargeItemData> items) {
        if (items != null && items.size() != 0) {
            final Context context = getApplicationContext();
            final LoanRepo loanRepo=DataManager.getInstance().getLoanRepo();
            JZApp.getCurrentUser();
            addSubscription(g_2.d(items).l(new p<ChargeItemData, Boolean>() {
                @Override
                public Boolean call(ChargeItemData data) {
                    return data.getTransferType()==1;
                }
            }).n(new p<ChargeItemData, g_2<android.support.v4.k.l<String, String>>>() {
                @Override
                public g_2<android.support.v4.k.l<String, String>> call(final ChargeItemData data) {
                    return g_2.a(new g_2.a_2<android.support.v4.k.l<String, String>>() {
                        @Override
                        public void call(n<? super android.support.v4.k.l<String, String>> s) {
                            // The AtomicReferences let the two callbacks pass the legs back into
                            // this method; the check below uses whatever they hold when it runs.
                            final AtomicReference<UserCharge> charge=new AtomicReference<>();
                            final AtomicReference<UserCharge> otherCharge=new AtomicReference<UserCharge>();
                            s.add(loanRepo.getTransferCharge(context, data.getChargeId()).g(new c_2<UserCharge>() {
                                @Override
                                public void call(UserCharge userCharge) {
                                    charge.set(userCharge);
                                }
                            }));
                            s.add(loanRepo.getTransferOtherCharge(context,data.getChargeId()).g(new c_2<UserCharge>() {
                                @Override
                                public void call(UserCharge userCharge) {
                                    otherCharge.set(userCharge);
                                }
                            }));

                            String chargeId;
                            String fullTitle="";
                            if (charge.get() != null && otherCharge.get() != null) {
                                UserCharge accountCharge = charge.get();
                                UserCharge otherAccountCharge = otherCharge.get();
                                // Whichever leg belongs to the displayed fund gives the key, so
                                // the label attaches to the row shown on this page.
                                chargeId = accountCharge.getFundAccount().getFundId().equals(fundAccount.getFundId()) ?
                                        accountCharge.getChargeId() : otherAccountCharge.getChargeId();

                                // When the first leg has bill type "3", the other account is named
                                // first ("other 转入 this"); otherwise the first leg's account is
                                // named first.
                                if ("3".equals(accountCharge.getBillType().getId())) {
                                    fullTitle = otherAccountCharge.getFundAccount().getAccountName() + "转入" + accountCharge
                                            .getFundAccount().getAccountName();
                                } else {
                                    fullTitle = accountCharge.getFundAccount().getAccountName() + "转入" + otherAccountCharge
                                            .getFundAccount().getAccountName();
                                }
                            } else{
                                //无效数据
                                s.onNext(null);
                                s.onCompleted();
                                return;
                            }
                            s.onNext(new android.support.v4.k.l<String, String>(chargeId, fullTitle));
                            s.onCompleted();
                        }
                    });
                }
            }).a(JZApp.workerThreadChange()).b(new n<android.support.v4.k.l<String, String>>() {
                Map<String, String> labels = new HashMap<>();


                @Override
                public void onCompleted() {
                    adapter.setTransferLabels(labels);
                }

                @Override
                public void onError(Throwable e) {
                    log.d("readFundTransformDataFromList failed->", e);
                    showToast("读取失败!");
                }

                @Override
                public void onNext(android.support.v4.k.l<String, String> keyValue) {
                    // A null value marks a transfer without both legs; skipping it avoids reading
                    // the fields of a null value.
                    if(keyValue!=null){
                        labels.put(keyValue.a,keyValue.b);
                    }

                }
            }));
        }
    }

    /**
     * Combines the account's income and expense totals with the current user's repayment total for
     * this fund and subtracts the repayments from expense. With totals {1200, 800} and repayments
     * of 300, the result is income 1200 and expense 500. The values are stored and the header is
     * redrawn. An error shows a toast and is logged.
     */
    private void updateTotals() {
        if (fundAccount != null) {
            addSubscription(DataManager.getInstance().getFundChargeRepo().getFundTotals(this,fundAccount.getFundId(),null)
                    .b(DataManager.getInstance().getCreditRepaymentRepo().getRepaymentTotal(this, JZApp.getCurrentUser(), fundAccount.getFundId()), new q<double[], Double, double[]>() {
                        @Override
                        public double[] a(double[] doubles, Double aDouble) {
                            // Changes the array in place; index 0 is income and index 1 is
                            // expense, as onNext reads them.
                            doubles[1] -= aDouble;
                            return doubles;
                        }
                    }).a(JZApp.workerThreadChange()).b(new n<double[]>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            showToast("读取数据失败！");
                            log.d("updateTotalMsg failed!", e);
                        }

                        @Override
                        public void onNext(double[] doubles) {
                            FundAccountDetailActivity.this.totalIncome = doubles[0];
                            FundAccountDetailActivity.this.totalExpense = doubles[1];
                            refreshTotalsView();
                        }
                    }));

        }
    }


    /**
     * Builds the list of month groups. Credit accounts that use bill dates get one statistic per
     * billing month. Each statistic gets the repayment for its month attached, and its income and
     * expense are then replaced by getCreditMonthTotals for its date, the credit id and the bill
     * day. The result is again a list of MonthStatistic. Every other account uses
     * getMonthStatistics, and onNext replaces the adapter's contents either way.
     */
    private void updateMonthStatistics() {
        if (fundAccount != null) {
            FundChargeRepo fundChargeRepo = DataManager.getInstance().getFundChargeRepo();
            CreditRepaymentRepo creditRepaymentRepo = DataManager.getInstance().getCreditRepaymentRepo();
            final User user = JZApp.getCurrentUser();
            g_2<List<MonthStatistic>> statiticsObservable;
            //获取月统计
            if (isCredit && creditExtra != null && creditExtra.getUseBillDate()==1) {
                statiticsObservable = fundChargeRepo.getCreditMonthStatistics(this, creditExtra, null)
                        .b(creditRepaymentRepo.getRepayments(this, user, fundAccount.getFundId()),
                                new q<List<MonthStatistic>, List<CreditRepayment>, List<MonthStatistic>>() {
                                    @Override
                                    public List<MonthStatistic> a(List<MonthStatistic> monthStatistics, List<CreditRepayment> creditRepayments) {
                                        // Each repayment is compared with every statistic. A
                                        // statistic that matches several repayments keeps the last
                                        // one in list order, and a statistic whose date fails to
                                        // parse is skipped for that repayment.
                                        if (creditRepayments.size() > 0) {
                                            //把还款记录设置给对应的月
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                                            for (CreditRepayment repayment : creditRepayments) {
                                                Date repaymentMonth = repayment.getRepaymentMonth();
                                                for (MonthStatistic statistic : monthStatistics) {
                                                    try {
                                                        Date date = sdf.parse(statistic.getDate());
                                                        if (isSameMonth(repaymentMonth, date)) {
                                                            statistic.setRepayment(repayment);
                                                        }
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                        return monthStatistics;
                                    }
                                })
                        .n(new p<List<MonthStatistic>, g_2<MonthStatistic>>() {
                            @Override
                            public g_2<MonthStatistic> call(List<MonthStatistic> monthStatistics) {
                                return g_2.d(monthStatistics);
                            }
                        })
                        .n(new p<MonthStatistic, g_2<MonthStatistic>>() {
                            @Override
                            public g_2<MonthStatistic> call(final MonthStatistic monthStatistic) {
                                try {
                                    // The statistic's date string must parse as yyyy-MM-dd; on
                                    // failure the stack trace is printed and the callback returns
                                    // null.
                                    Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(monthStatistic.getDate());
                                    return g_2.a(monthStatistic)
                                            .b(fundChargeRepo.getCreditMonthTotals(getContext(),
                                                    user, date, creditExtra.getCreditId(), creditExtra.getBillDate())
                                                    , new q<MonthStatistic, double[], MonthStatistic>() {
                                                @Override
                                                public MonthStatistic a(MonthStatistic monthStatistic, double[] doubles) {
                                                    // Overwrites the statistic's income and expense with
                                                    // the credit month totals: index 0 is income and
                                                    // index 1 is expense.
                                                    monthStatistic.setIncome(doubles[0]);
                                                    monthStatistic.setExpense(doubles[1]);
                                                    return monthStatistic;
                                                }
                                            });
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }
                        }).G();
            } else {
                statiticsObservable = fundChargeRepo.getMonthStatistics(this, fundAccount, null);
            }
            addSubscription(statiticsObservable.a(JZApp.workerThreadChange()).b(new n<List<MonthStatistic>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    log.d("updateMonthStatistics failed!", e);
                }

                @Override
                public void onNext(List<MonthStatistic> monthStatistics) {
                    // Clearing first stops a refresh from mixing old months with new ones.
                    adapter.clear();
                    adapter.setMonthStatistics(monthStatistics);
                    // Expanding a group fires the expand listener set in initViews, which loads
                    // that month's charges. Group 0 always opens; group 1 also opens when a
                    // CreditExtra exists and there are at least two groups.
                    if (adapter.getGroupCount() > 0) {
                        ExpandableListView listView = (ExpandableListView) ViewFinder.find(rootView, R.id.account_list);
                        if (creditExtra != null && adapter.getGroupCount() > 1) {
                            listView.expandGroup(1);
                        }
                        listView.expandGroup(0);
                    }
                }
            }));

        }
    }

    /**
     * Compares two dates by month. After FormatUtils.clearTime, both calendars are set to day 1
     * and the resulting instants are compared, so the 3rd and the 28th of the same month match as
     * long as clearTime leaves no other difference.
     */
    private boolean isSameMonth( Date d1,  Date d2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        FormatUtils.clearTime(c1);
        FormatUtils.clearTime(c2);
        c1.set(Calendar.DAY_OF_MONTH, 1);
        c2.set(Calendar.DAY_OF_MONTH, 1);
        return c1.getTime().equals(c2.getTime());
    }


    /**
     * Shows the empty view only when both totals are exactly zero. In credit mode it writes the
     * balance and the cumulative figures; in normal mode it writes the two totals into the header
     * items.
     */
    private void refreshTotalsView() {
        if (totalIncome == 0 && totalExpense == 0) {
            ViewFinder.find(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.account_list).setVisibility(View.GONE);
        } else {
            ViewFinder.find(rootView, R.id.empty_list).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.account_list).setVisibility(View.VISIBLE);
        }
        if (isCredit) {
            // Income 200 and expense 500 give -300 with the label 当前欠款; a sum of zero or more is
            // labelled 当前余额.
            double sum = totalIncome - totalExpense;
            TextView creditTotalDesc = (TextView)ViewFinder.find(rootView, R.id.credit_total_desc);
            TextView creditTotalVal = (TextView)ViewFinder.find(rootView, R.id.credit_total_money);
            if (sum >= 0) {
                creditTotalDesc.setText("当前余额");
            } else {
                creditTotalDesc.setText("当前欠款");
            }
            creditTotalVal.setText(FormatUtils.formatMoney(sum, false, false));

            // updateHeader inflates creditHeaderView before showAccount starts any load, so the
            // header exists whenever isCredit holds here.
            TextView creditTotalInVal = (TextView)ViewFinder.find(creditHeaderView, R.id.credit_total_in);
            TextView creditTotalOutVal = (TextView)ViewFinder.find(creditHeaderView, R.id.credit_total_out);
            creditTotalInVal.setText("累计收入:" + FormatUtils.formatMoney(totalIncome, false, false));
            creditTotalOutVal.setText("累计支出:" + FormatUtils.formatMoney(totalExpense, false, false));
        } else {
            // In normal mode items 1 and 2 show the totals with two decimals in the default
            // locale; in credit mode loadCreditInfo writes the quota and the bill day into these
            // same views.
            TextView totalInVal = (TextView)ViewFinder.find(rootView, R.id.fund_item_1_val);
            TextView totalOutVal = (TextView)ViewFinder.find(rootView, R.id.fund_item_2_val);
            totalInVal.setText(String.format(Locale.getDefault(), "%.2f", totalIncome));
            totalOutVal.setText(String.format(Locale.getDefault(), "%.2f", totalExpense));
        }
    }

    /**
     * Sets the title and background colour, then switches the header between credit and normal
     * layouts: the labels of items 1 and 2, the visibility of item 3, the credit total row, the
     * repayment button and the list header. It runs before any data load, so only the labels
     * change here, not the values.
     */
    private void updateHeader() {
        if (fundAccount != null) {
            setTitle(fundAccount.getAccountName());
            String color = fundAccount.getColor();
            int colorResId;
            // In one branch the account's own colour string is parsed with Color.parseColor, and
            // R.color.card_1 is used when the string is empty. In the other branch a colour is
            // looked up by key, and a result of -1 also falls back to card_1.
            if (!com.e.a.d_2.a().b()) {
                if (TextUtils.isEmpty(color)) {
                    colorResId = android.support.v4.content.d_2.c(this, R.color.card_1);
                } else {
                    colorResId = Color.parseColor(color);
                }
            } else {
                colorResId = com.e.a.d_2.a().e()
                        .b("skin_color_bg_fund_account_detail");
                if (colorResId == -1) {
                    colorResId = android.support.v4.content.d_2.c(this, R.color.card_1);
                }
            }
            ViewFinder.find(rootView, R.id.account_bg).setBackgroundColor(colorResId);
            ViewFinder.find(rootView, R.id.credit_total_line).setVisibility(isCredit ? View.VISIBLE : View.GONE);
            ViewFinder.find(rootView, R.id.credit_total).setVisibility(isCredit ? View.VISIBLE : View.GONE);
            TextView fundItem1Desc = (TextView)ViewFinder.find(rootView, R.id.fund_item_1_desc);    //creditItem1Desc
            TextView fundItem1Val = (TextView)ViewFinder.find(rootView, R.id.fund_item_1_val);     //currentCreditMoney
            TextView fundItem2Desc = (TextView)ViewFinder.find(rootView, R.id.fund_item_2_desc);    //creditItem2Desc
            TextView fundItem2Val = (TextView)ViewFinder.find(rootView, R.id.fund_item_2_val);     //currentCreditDay
            View fundItem3 = ViewFinder.find(rootView, R.id.fund_item_3);                         //creditItem3
            TextView fundItem3Val = (TextView)ViewFinder.find(rootView, R.id.fund_item_3_val);     //currentRefundDay
            ExpandableListView list = (ExpandableListView)ViewFinder.find(rootView, R.id.account_list);
            View refund = ViewFinder.find(rootView, R.id.credit_refund);
            refund.setVisibility(isCredit ? View.VISIBLE : View.GONE);
            refund.setOnClickListener(this);
            if (isCredit) {
                fundItem1Desc.setText("信用额度");
                fundItem2Desc.setText("账单日");
                fundItem3.setVisibility(View.VISIBLE);
                // Credit mode sizes the value texts to match item 3 in pixels, and normal mode
                // resets them to 17dip, so switching modes either way restores consistent sizes.
                fundItem1Val.setTextSize(TypedValue.COMPLEX_UNIT_PX, fundItem3Val.getTextSize());
                fundItem2Val.setTextSize(TypedValue.COMPLEX_UNIT_PX, fundItem3Val.getTextSize());
                // The header is inflated once, using the list for layout parameters without
                // attaching it. The adapter is detached and set again around addHeaderView because
                // ListView on older platform versions refuses a header once an adapter is set.
                if (creditHeaderView == null) {
                    creditHeaderView = LayoutInflater.from(this).inflate(R.layout.view_fund_credit_total_msg, list, false);
                    list.setAdapter((ExpandableListAdapter)null);
                    list.addHeaderView(creditHeaderView);
                    list.setAdapter(adapter);
                }
            } else {
                fundItem1Desc.setText("累计收入");
                fundItem2Desc.setText("累计支出");
                fundItem3.setVisibility(View.GONE);
                fundItem1Val.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                fundItem2Val.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                // Leaving credit mode removes the header and clears the field, so a later credit
                // account inflates a new one.
                if (creditHeaderView != null) {
                    list.removeHeaderView(creditHeaderView);
                    creditHeaderView = null;
                }
            }
        }
    }

    @Override
    protected boolean isSkinSupported() {
        return false;
    }


    /**
     * Makes the toolbar the action bar and tints its navigation icon with a colour looked up by
     * key; -1 means no colour was found and is replaced by opaque white. It then creates the
     * adapter and connects the list's expand listener.
     */
    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) ViewFinder.find(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);
        com.e.a.c_2 skinResources = com.e.a.d_2.a().e();
        int res = skinResources.b("skin_color_toolbar_back_arrow_white");
        if (res == -1) {
            res = 0xffffffff;
        }
        Drawable navIcon = toolbar.getNavigationIcon();
        if (navIcon != null) {
            navIcon.setColorFilter(res, PorterDuff.Mode.SRC_IN);
            toolbar.setNavigationIcon(navIcon);
        }
        toolbar.setTitleTextColor( 0xffffffff);

        ViewFinder.find(rootView, R.id.account_edit).setOnClickListener(this);
        final ExpandableListView accountList = (ExpandableListView)ViewFinder.find(rootView, R.id.account_list);
        // The checker reads live expansion state from the list, so the adapter can ask which
        // groups are open.
        adapter = new FundAccountAdapter(this, new FundAccountAdapter.GroupExpandChecker() {
            @Override
            public boolean isGroupExpanded(int group) {
                return accountList.isGroupExpanded(group);
            }
        });
        accountList.setAdapter(adapter);
        // The selector is applied only when the lookup returns a drawable; the divider is set
        // without a check.
        Drawable selectorBg = com.e.a.d_2.a().e().a("skin_bg_transparent_view_selector");
        if (selectorBg != null) {
            accountList.setSelector(selectorBg);
        }
        accountList.setDivider(skinResources.a("skin_color_divider"));
        accountList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Charges load only when the adapter holds none for that month, so collapsing and
                // reopening a group reuses the data already loaded.
                MonthStatistic statistic = adapter.getMonthStatistic(groupPosition);
                List<ChargeItemData> chargeList = adapter.getMonthCharges(statistic.getDate());
                // load the month's charges only once, on first expansion
                if (chargeList == null || chargeList.size() == 0) {
                    loadMonthCharges(statistic.getDate());
                }
            }
        });
    }

    @Override
    public void onClick( View view) {
        // The edit button opens AddFundAccountActivity with the current account, but only once an
        // account has loaded; the call before it passes a different key string in credit and
        // normal mode. The repayment button opens the repayment choice dialog.
        switch (view.getId()) {
            case R.id.account_edit:
                if (fundAccount != null) {
                    if (isCredit) {
                        com.d.a.c_2.a(this, "credit_edit", "信用卡编辑");//统计分析
                    } else {
                        com.d.a.c_2.a(this, "fund_edit", "资金详情-编辑");//统计分析
                    }
                    startActivity(AddFundAccountActivity.newIntent(this, fundAccount, null));
                }
                break;
            case R.id.credit_refund:
                showRefundDialog();
                break;
        }
    }

    /**
     * Offers one-time and instalment repayment. Both need a CreditExtra, and without one a toast
     * asks the user to set the bill repayment day first. Instalments also need useBillDate to be
     * 1, and otherwise showRefundDayDialog opens instead. Every button dismisses the dialog
     * whichever branch runs.
     */
    private void showRefundDialog() {
        final Dialog dialog = new ThemedDialog(this);
        dialog.setContentView(R.layout.view_credit_refund_dialog);
        dialog.findViewById(R.id.one_time_refund).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                if (creditExtra != null) {
                    com.d.a.c_2.a(FundAccountDetailActivity.this, "credit_quick_repayment", "信用卡-立即还款");
                    startActivity(CreditRefundActivity.newIntent(getApplication(), fundAccount.getFundId(), null));
                } else {
                    showToast("请先设置账单还款日!");
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.many_time_refund).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                if (creditExtra != null) {
                    if (creditExtra.getUseBillDate() == 1) {
                        com.d.a.c_2.a(FundAccountDetailActivity.this, "credit_stages_repayment", "信用卡-分期还款");
                        startActivity(InstallmentActivity.newIntent(getApplication(), fundAccount.getFundId(), null));
                    } else {
                        showRefundDayDialog();
                    }
                } else {
                    showToast("请先设置账单还款日!");
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Confirming opens the same edit screen as the edit button for this account; cancelling only
     * closes the dialog.
     */
    private void showRefundDayDialog() {
        final Dialog dialog = new Dialog(getActivityContext(), R.style.dialog2);
        dialog.setContentView(R.layout.view_set_use_bill_date);
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                Intent intent = AddFundAccountActivity.newIntent(FundAccountDetailActivity.this, fundAccount, null);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Couples the key map and the charge list that loadMonthCharges combines; keys may be null,
     * and bindMonthCharges iterates items.
     */
    static class MonthCharges {
        Map<String, MonthlyChargeKey> keys;
        List<ChargeItemData> items;

        public MonthCharges( Map<String, MonthlyChargeKey> keys,  List<ChargeItemData> items) {
            this.keys = keys;
            this.items = items;
        }
    }

}
