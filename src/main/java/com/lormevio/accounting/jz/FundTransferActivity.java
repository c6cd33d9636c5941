/*
 * Creates or edits a transfer between two fund accounts, optionally repeating on a cycle. A null
 * merge data extra starts a new transfer; a non-null one puts the screen in edit mode, prefilled
 * from its out and in charges. Accounts load asynchronously, and when they arrive showAccounts
 * fills both sides and sets up the cycle, then initDate and loadCycle fill the date and cycle
 * rows; account-changed events from the event bus rerun this chain. On submit the amount and
 * accounts are checked, two charges get the same amount, memo and date, and both are saved with
 * the cycle in one call.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import c.d.c_2;
import c.n;

import com.lormevio.accounting.R;
import com.lormevio.accounting.a.ViewFinder;
import com.lormevio.accounting.b.DataManager;
import com.lormevio.accounting.c.AccountChangedEvent;
import com.lormevio.accounting.c.AccountChangedEvent2;
import com.lormevio.accounting.d.AccountPickerDialog;
import com.lormevio.accounting.d.CyclePickerDialog;
import com.lormevio.accounting.d.DatePickerDialog;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.g.FormatUtils;
import com.lormevio.accounting.ui.JZImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class FundTransferActivity extends BaseActivity implements View.OnClickListener, CyclePickerDialog.OnCycleSelectListener,
        DatePickerDialog.OnDateSetListener, AccountPickerDialog.OnAccountSelectListener {

    private static final String EXTRA_FUND_TRANSFER = "PARAM_FUND_TRANSFER";

    /**
     * Shared by both account rows; isOutSelected records which row opened it, so onAccountSelected
     * knows which side to update.
     */
    private AccountPickerDialog accountPickerDialog;
    private FundAccount outAccount;
    private FundAccount inAccount;
    private boolean isOutSelected = true;
    private EditText moneyInput;
    private EditText memoInput;
    /**
     * Null for a new transfer; in edit mode it holds the existing out and in charges, whose
     * objects are filled and passed to the save.
     */
    private FundTransferMergeData mergeData;
    /**
     * Set in showAccounts from whether mergeData is non-null, so it stays false until the first
     * account list arrives.
     */
    private boolean isEditMode;
    private DatePickerDialog datePickerDialog;
    private CyclePickerDialog cyclePickerDialog;
    /**
     * Saved together with both charges; its cycle type is set through onCycleSelected.
     */
    private TransferCycle transferCycle;
    private View rootView;
    /**
     * Parallel arrays in which each cycle value equals its label's index; getCycleName repeats the
     * same labels to name a stored cycle type.
     */
    final int[] cycleValues = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
    final String[] cycleLabels = new String[]{
            "仅一次", "每天", "每个工作日", "每个周末", "每周", "每月", "每月最后一天", "每年"};
    /**
     * Set only by onDateSet, for dates not after today and with the time of day cleared; both
     * charges take this date.
     */
    private Date transferDate;

    public static final int REQUEST_CODE_TRANSFER = 2;

    /**
     * Passing null opens the screen for a new transfer; a non-null merge data opens it in edit
     * mode.
     */
    public static Intent createIntent(Context context, @Nullable FundTransferMergeData mergeData) {
        Intent intent = new Intent(context, FundTransferActivity.class);
        intent.putExtra(EXTRA_FUND_TRANSFER, mergeData);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fund_transfer);
        // getParcelableExtra returns null when no merge data was passed, and that null is what
        // later selects the new-transfer path.
        mergeData = getIntent().getParcelableExtra(EXTRA_FUND_TRANSFER);

        initViews();
        // Accounts load first; the subscription below reloads them whenever either account-changed
        // event is posted, including the one saveTransfer posts after a save.
        loadAccounts();
        addSubscription(JZApp.getEBus().toObservable().g(new c_2<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof AccountChangedEvent2 || o instanceof AccountChangedEvent) {
                    loadAccounts();
                }
            }
        }));
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        accountPickerDialog = new AccountPickerDialog(this, this);
        accountPickerDialog.setShowAddItem(false);
        moneyInput = (EditText) ViewFinder.findView(rootView, R.id.transfer_money);
        memoInput = (EditText) ViewFinder.findView(rootView, R.id.transfer_memo);
        // Keeps the amount to one decimal point, two decimal places and no redundant leading zero
        moneyInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Calling setText inside this watcher fires it again with the new text, so each
                // correction is rechecked on the next pass.
                if (s.toString().contains(".")) {
                    int dotCount = 0;
                    for (int i = 0; i < s.length(); i++) {
                        if (s.charAt(i) == '.') {
                            dotCount++;
                        }

                        // A second dot cuts the text back to just past the first one: typing
                        // "1.2." reaches dotCount 2 at index 3 and leaves "1.".
                        if (dotCount > 1) {
                            s = s.subSequence(0, s.toString().indexOf('.') + 1);
                            moneyInput.setText(s);
                            moneyInput.setSelection(s.length());
                            break;
                        }
                    }
                    // More than two digits after the dot are cut off: "3.456" has length 5 and its
                    // dot at index 1, so 5 - 1 - 1 = 3 > 2 and the text becomes substring(0, 4) =
                    // "3.45".
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        CharSequence currentInput = s.toString().subSequence(0, s.toString()
                                .indexOf(".") + 2 + 1);
                        moneyInput.setText(currentInput);
                        moneyInput.setSelection(currentInput.length());
                        return;
                    }
                }

                // Input that is only a dot gets a leading zero, so "." becomes "0." with the
                // cursor after the dot.
                if (s.toString().trim().substring(0).equals(".")) {
                    if (s.toString().trim().substring(1).equals(".")) {
                        return;
                    }
                    s = "0" + s;
                    moneyInput.setText(s);
                    moneyInput.setSelection(2);
                }

                // A leading zero followed by another digit is collapsed: "00" becomes "0" and "05"
                // becomes "5".
                if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
                    if (s.toString().substring(1, 2).equals("0")) {
                        moneyInput.setText(s.subSequence(0, 1));
                        moneyInput.setSelection(1);
                    } else if (s.toString().substring(1, 2).matches("[1-9]")) {
                        moneyInput.setText(s.subSequence(1, 2));
                        moneyInput.setSelection(1);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The memo is limited to 15 characters
        memoInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Pasting 20 characters keeps the first 15 and shows a toast; setText reruns this
                // watcher, which then sees 15 characters and stops.
                if (s.length() > 15) {
                    s = s.subSequence(0, 15);
                    memoInput.setText(s);
                    memoInput.setSelection(s.length());
                    showToast("不能超过15个字哦");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ViewFinder.findView(rootView, R.id.account_out_container).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.account_in_container).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.transfer_history).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.transfer_ok).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.transfer_date_container).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.transfer_type_container).setOnClickListener(this);
    }

    private void loadAccounts() {
        addSubscription(DataManager.getInstance().getFundAccountService()
                .getFundAccounts(getApplicationContext(), JZApp.getCurrentUser())
                .a(JZApp.workerThreadChange())
                .b(new c_2<List<FundAccount>>() {
                    @Override
                    public void call(List<FundAccount> fundAccounts) {
                        // Position -1 clears any picker selection before showAccounts reselects
                        // the stored accounts in edit mode.
                        accountPickerDialog.setAccounts(fundAccounts, null);
                        accountPickerDialog.setSelectedPosition(-1);
                        showAccounts(fundAccounts);
                    }
                }, new c_2<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToast("读取数据失败！");
                        log.error("loadFundAccount", throwable);
                    }
                }));
    }

    /**
     * Fills both account rows and, in edit mode, retitles the screen, hides the history entry and
     * loads the amount and memo from the out charge. It runs on every account reload, so each
     * reload also resets the cycle, the date and the cycle label.
     */
    private void showAccounts(List<FundAccount> fundAccounts) {
        JZImageView outIcon = (JZImageView) ViewFinder.findView(rootView, R.id.account_out_icon);
        TextView outName = (TextView) ViewFinder.findView(rootView, R.id.account_out_name);
        JZImageView inIcon = (JZImageView) ViewFinder.findView(rootView, R.id.account_in_icon);
        TextView inName = (TextView) ViewFinder.findView(rootView, R.id.account_in_name);
        this.isEditMode = mergeData != null;
        if (this.isEditMode) {
            Toolbar toolbar = (Toolbar) ViewFinder.findView(rootView, R.id.toolbar);
            toolbar.setTitle("编辑转账");
            ViewFinder.findView(rootView, R.id.transfer_history).setVisibility(View.GONE);
            TextView ok = (TextView) ViewFinder.findView(rootView, R.id.transfer_ok);
            ok.setText("保存");
            FundAccount outAccount = mergeData.getOutCharge().getFundAccount();
            FundAccount inAccount = mergeData.getInCharge().getFundAccount();
            this.outAccount = outAccount;
            this.inAccount = inAccount;

            moneyInput.setText(FormatUtils.formatMoney(mergeData.getOutCharge().getMoney(), false, false));
            moneyInput.setSelection(moneyInput.length());
            memoInput.setText(mergeData.getOutCharge().getMemo());
            memoInput.setSelection(memoInput.length());
            outName.setText(outAccount.getAccountName());
            outIcon.setImageState(new JZImageView.ImageStateBuilder()
                    .setIcon(outAccount.getIcon())
                    .setColor(outAccount.getColor())
            );
            inName.setText(inAccount.getAccountName());
            inIcon.setImageState(new JZImageView.ImageStateBuilder()
                    .setIcon(inAccount.getIcon())
                    .setColor(inAccount.getColor()));

            // After this loop the picker holds whichever of the two stored accounts comes later in
            // the list, and isOutSelected matches that side.
            for (FundAccount fundAccount : fundAccounts) {
                if (fundAccount.getFundId().equals(outAccount.getFundId())) {
                    isOutSelected = true;
                    this.accountPickerDialog.setSelectedAccount(fundAccount);
                } else if (fundAccount.getFundId().equals(inAccount.getFundId())) {
                    isOutSelected = false;
                    this.accountPickerDialog.setSelectedAccount(fundAccount);
                }
            }
        } else {
            // With no accounts both rows show prompts; with one account it becomes the out side
            // and the in side stays empty; with two or more, the first two in list order are
            // preselected as out and in.
            if (fundAccounts.size() < 2) {
                if (fundAccounts.size() == 0) {
                    outName.setText("选择转出帐户");
                } else if (fundAccounts.size() == 1) {
                    FundAccount account = fundAccounts.get(0);
                    outIcon.setImageState(new JZImageView.ImageStateBuilder()
                            .setIcon(account.getIcon())
                            .setColor(account.getColor()));
                    outName.setText(account.getAccountName());
                    this.outAccount = account;
                }
                inName.setText("选择转入帐户");
            } else {
                FundAccount outAccount = fundAccounts.get(0);
                FundAccount inAccount = fundAccounts.get(1);
                outIcon.setImageState(new JZImageView.ImageStateBuilder()
                        .setIcon(outAccount.getIcon())
                        .setColor(outAccount.getColor()));
                outName.setText(outAccount.getAccountName());
                inIcon.setImageState(new JZImageView.ImageStateBuilder()
                        .setIcon(inAccount.getIcon())
                        .setColor(inAccount.getColor()));
                inName.setText(inAccount.getAccountName());
                this.outAccount = outAccount;
                this.inAccount = inAccount;
            }
        }
        if (!isEditMode) {
            // A new transfer gets a fresh cycle with a random id and operation type 0; in edit
            // mode the stored cycle is fetched in loadCycle instead.
            transferCycle = new TransferCycle(UUID.randomUUID().toString());
            transferCycle.setUser(JZApp.getCurrentUser());
            transferCycle.setOperationType(0);
        }
        initDate();
        loadCycle();
    }

    /**
     * Starts from today, or in edit mode from the out charge's date; onDateSet clears the time
     * again and refuses dates after today.
     */
    private void initDate() {
        Calendar calendar = Calendar.getInstance();
        FormatUtils.clearTime(calendar);
        if (isEditMode) {
            calendar.setTime(mergeData.getOutCharge().getDate());
        }
        onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    private void loadCycle() {
        if (isEditMode) {
            // The cycle id is the charge type id without its trailing "_" suffix
            String typeId = mergeData.getOutCharge().getTypeId();
            // For example a type id "abc_2" yields "abc"; the id must contain an underscore,
            // because lastIndexOf returns -1 otherwise and substring(0, -1) throws.
            String newTypeId = typeId.substring(0, typeId.lastIndexOf("_"));
            DataManager.getInstance().getFundTransferService().getTransferCycleById(FundTransferActivity.this, newTypeId)
                    .a(JZApp.workerThreadChange())
                    .b(new c_2<TransferCycle>() {
                        @Override
                        public void call(TransferCycle transferCycle) {
                            FundTransferActivity.this.transferCycle = transferCycle;
                            // The stored type is passed back unchanged, so onCycleSelected leaves
                            // the operation type as loaded.
                            onCycleSelected(transferCycle.getCycleType(), getCycleName(transferCycle.getCycleType()));
                        }
                    }, new c_2<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            showToast("读取失败");
                            log.error("getTransferCycleById failed->", throwable);
                        }
                    });
        } else {
            // A new transfer starts with value 0 and the first label.
            onCycleSelected(cycleValues[0], cycleLabels[0]);
        }
    }

    /**
     * Returns an empty string for any type outside 0 to 7.
     */
    private String getCycleName(int cycleType) {
        String cycleName = "";
        switch (cycleType) {
            case 0:
                cycleName = "仅一次";
                break;
            case 1:
                cycleName = "每天";
                break;
            case 2:
                cycleName = "每个工作日";
                break;
            case 3:
                cycleName = "每个周末";
                break;
            case 4:
                cycleName = "每周";
                break;
            case 5:
                cycleName = "每月";
                break;
            case 6:
                cycleName = "每月最后一天";
                break;
            case 7:
                cycleName = "每年";
                break;
        }
        return cycleName;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.transfer_history:
                com.d.a.c_2.a(JZApp.getAppContext(), "fund_transform_history", "转账记录");
                startActivity(new Intent(this, FundTransferHistoryActivity.class));
                break;
            case R.id.account_out_container:
                // The flag must be set before the picker opens, because onAccountSelected reads it
                // to decide which side receives the choice.
                this.isOutSelected = true;
                showAccountPicker(outAccount);
                break;
            case R.id.account_in_container:
                this.isOutSelected = false;
                showAccountPicker(inAccount);
                break;
            case R.id.transfer_date_container:
                showDatePicker();
                break;
            case R.id.transfer_type_container:
                showCyclePicker();
                break;
            case R.id.transfer_ok:
                submitTransfer();
                break;
        }
    }

    private void showDatePicker() {
        // Created on first use and reused on later clicks; the same lazy pattern applies to the
        // cycle picker below.
        if (datePickerDialog == null) {
            datePickerDialog = new DatePickerDialog(this, this);
            datePickerDialog.setTitle("转账日期");
        }
        datePickerDialog.show();
    }

    private void showCyclePicker() {
        if (cyclePickerDialog == null) {
            cyclePickerDialog = new CyclePickerDialog(this, this, cycleValues, cycleLabels);
            cyclePickerDialog.setTitle("转账周期");
        }
        cyclePickerDialog.show();
    }

    private void submitTransfer() {
        String amount = moneyInput.getText().toString();
        // Checks run in order: a non-empty, non-zero amount, then both accounts chosen, then
        // distinct fund ids, then a loaded cycle; the first failure stops the submit, and a
        // missing cycle returns without any message.
        if (!TextUtils.isEmpty(amount) && Double.valueOf(amount) != 0) {
            if (outAccount == null) {
                showToast("请选择转出资金账户");
                return;
            }
            if (inAccount == null) {
                showToast("请选择转入资金账户");
                return;
            }

            if (outAccount.getFundId().equals(inAccount.getFundId())) {
                showToast("不可向同账户转账");
                return;
            }
            if (transferCycle == null) {
                return;
            }
            UserCharge transferOut;
            UserCharge transferIn;
            // Parses the same text as the check above, so for example "12.5" becomes 12.5 on both
            // charges.
            double amountValue = Double.valueOf(amount);
            String memo = memoInput.getText().toString().trim();
            // A new transfer gets two fresh charges with random ids, while edit mode fills the
            // existing charge objects, keeping their ids.
            if (!isEditMode) {
                transferOut = new UserCharge(UUID.randomUUID().toString());
                transferIn = new UserCharge(UUID.randomUUID().toString());
                fillCharges(transferOut, transferIn, amountValue, memo);
            } else {
                transferOut = mergeData.getOutCharge();
                transferIn = mergeData.getInCharge();
                fillCharges(transferOut, transferIn, amountValue, memo);
            }
            saveTransfer(transferOut, transferIn, isEditMode);
        } else {
            moneyInput.setError("请输入转账金额");
        }
    }

    /**
     * Both sides receive the same user, amount, memo and date and differ only in their fund
     * account.
     */
    private void fillCharges(UserCharge outCharge, UserCharge inCharge, double amount, String memo) {
        outCharge.setUser(JZApp.getCurrentUser());
        outCharge.setMoney(amount);
        outCharge.setMemo(memo);
        outCharge.setFundAccount(outAccount);
        outCharge.setDate(transferDate);

        inCharge.setUser(JZApp.getCurrentUser());
        inCharge.setMoney(amount);
        inCharge.setMemo(memo);
        inCharge.setFundAccount(inAccount);
        inCharge.setDate(transferDate);
    }

    private void saveTransfer(UserCharge outCharge, UserCharge inCharge, final boolean isEdit) {
        DataManager.getInstance().getFundTransferService().saveFundTransfer(this, outCharge, inCharge, transferCycle, isEdit)
                .a(JZApp.workerThreadChange())
                .b(new n<Integer>() {
                    @Override
                    public void onNext(Integer count) {
                        // This event also reaches the subscription in onCreate, which reloads the
                        // account list.
                        JZApp.getEBus().post(new AccountChangedEvent2(outAccount, 1));
                        log.debug("转账成功，更新行数：" + count);
                    }

                    @Override
                    public void onCompleted() {
                        showToast("转账成功！");
                        if (isEdit) {
                            openTransferDetail();
                        } else {
                            Intent intent = new Intent(FundTransferActivity.this, MainActivity.class);
                            intent.putExtra("fragment", "fundFragment");
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        log.error("转账失败！", throwable);
                        showToast("转账失败！");
                    }
                });

    }

    private void openTransferDetail() {
        // Queries by the out charge's type id and reads the first two charges of the result,
        // without relying on their order.
        addSubscription(DataManager.getInstance().getFundTransferService()
                .getFundTransferDataByChargeId(this, mergeData.getOutCharge().getTypeId())
                .a(JZApp.workerThreadChange())
                .b(new c_2<List<UserCharge>>() {
                    @Override
                    public void call(List<UserCharge> userCharges) {
                        UserCharge o = userCharges.get(0);
                        UserCharge i = userCharges.get(1);
                        FundTransferMergeData data = new FundTransferMergeData();
                        // Bill type "3" marks the incoming side of the transfer
                        if (o.getBillType().getId().equals("3")) {
                            data.setOutCharge(i);
                            data.setInCharge(o);
                        } else {
                            data.setOutCharge(o);
                            data.setInCharge(i);
                        }
                        startActivity(FundTransferDetailActivity.createIntent(FundTransferActivity.this, data));
                    }
                }, new c_2<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.error("getFundTransferDataByChargeId failed->", throwable);
                    }
                }));
    }

    private void showAccountPicker(FundAccount fundAccount) {
        // Preselects that side's current account, which is null while none has been chosen.
        accountPickerDialog.setSelectedAccount(fundAccount);
        accountPickerDialog.show();
    }

    @Override
    public void onAccountSelected(FundAccount account) {
        // A null selection leaves both sides unchanged.
        if (account == null) {
            return;
        }
        if (isOutSelected) {
            this.outAccount = account;
            TextView outName = (TextView) ViewFinder.findView(rootView, R.id.account_out_name);
            JZImageView outIcon = (JZImageView) ViewFinder.findView(rootView, R.id.account_out_icon);
            outName.setText(outAccount.getAccountName());
            outIcon.setImageState(new JZImageView.ImageStateBuilder()
                    .setIcon(outAccount.getIcon())
                    .setColor(outAccount.getColor()));
        } else {
            this.inAccount = account;
            TextView inName = (TextView) ViewFinder.findView(rootView, R.id.account_in_name);
            JZImageView inIcon = (JZImageView) ViewFinder.findView(rootView, R.id.account_in_icon);
            inName.setText(inAccount.getAccountName());
            inIcon.setImageState(new JZImageView.ImageStateBuilder()
                    .setIcon(inAccount.getIcon())
                    .setColor(inAccount.getColor()));
        }
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        // The month is zero-based, as Calendar expects. Both calendars have their time cleared, so
        // picking today passes the after() check and only a later day is refused; a refused date
        // keeps the previous transferDate and label.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        FormatUtils.clearTime(calendar);

        Calendar now = Calendar.getInstance();
        FormatUtils.clearTime(now);
        Date nowTime = now.getTime();
        if (calendar.getTime().after(nowTime)) {
            showToast("转账日期不可大于当前日期");
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            ((TextView) findViewById(R.id.transfer_date)).setText(dateFormat.format(calendar.getTime()));
            transferDate = calendar.getTime();
        }
    }


    @Override
    public void onCycleSelected(int value, String label) {
        TextView tv = (TextView) ViewFinder.findView(rootView, R.id.transfer_type);
        tv.setText(label);
        // An existing cycle whose type changes is marked as updated
        if (isEditMode && transferCycle.getCycleType() != value) {
            transferCycle.setOperationType(1);
        }
        // The cycle must already exist here; for a new transfer showAccounts creates it before
        // loadCycle calls this method.
        transferCycle.setCycleType(value);
    }
}
