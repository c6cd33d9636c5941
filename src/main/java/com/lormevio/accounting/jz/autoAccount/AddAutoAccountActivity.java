/*
 * Creates or edits a periodic-record config. The intent decides the mode. A config extra means
 * edit. Otherwise a new config is built with a random id, the current user and book, today's date
 * and state 1, and it is optionally prefilled from a charge and member ids. onCreate shows the
 * fields, loadChoices fills the category and account lists in the background, and option dialogs
 * write the user's picks back. save checks the input, stores the config through the auto-config
 * service, then posts events and returns RESULT_OK.
 */
package com.lormevio.accounting.jz.autoAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.AutoCycleDialog;
import com.lormevio.accounting.dialog.OptionDialog;
import com.lormevio.accounting.event.ConfigChangedEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Sets up a periodic record: amount, category, account, cycle and memo, from today on. Saving
 * stores the config, and the records already due are created with it.
 */
public class AddAutoAccountActivity extends BaseActivity {
    /**
     * Intent extra keys: PARAM_CONFIG selects edit mode, and PARAM_CHARGE with PARAM_MEMBER_IDS
     * prefill a new config.
     */
    private static final String PARAM_CONFIG = "PARAM_CONFIG";
    private static final String PARAM_CHARGE = "PARAM_CHARGE";
    private static final String PARAM_MEMBER_IDS = "PARAM_MEMBER_IDS";

    /**
     * Cycle and account picks are written into this object at once. The category is held in billId
     * and copied in only on save.
     */
    private AutoConfig config;
    /**
     * True only when a config came in the intent. It picks the title, the operation type and the
     * event code.
     */
    private boolean isEdit;
    private EditText moneyEdit;
    private EditText memoEdit;
    private TextView billTypeView;
    private TextView fundView;
    private TextView cycleView;
    private List<UserBillType> billTypes = new ArrayList<>();
    private List<FundAccount> fundAccounts = new ArrayList<>();
    /**
     * The pending category. It starts from the config and is filled in by loadChoices or by the
     * category dialog.
     */
    private String billId;

    /**
     * Same intent as createIntent(Context, AutoConfig).
     */
    public static Intent getStartIntent(Context context, AutoConfig config) {
        return createIntent(context, config);
    }

    public static Intent createIntent(Context context, AutoConfig config) {
        Intent intent = new Intent(context, AddAutoAccountActivity.class);
        intent.putExtra(PARAM_CONFIG, config);
        return intent;
    }

    /** A periodic record that starts from the record being added, for the given members. */
    public static Intent createIntent(Context context, UserCharge charge, String memberIds) {
        Intent intent = new Intent(context, AddAutoAccountActivity.class);
        intent.putExtra(PARAM_CHARGE, charge);
        intent.putExtra(PARAM_MEMBER_IDS, memberIds);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_auto_account);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        moneyEdit = (EditText) findViewById(R.id.auto_money);
        memoEdit = (EditText) findViewById(R.id.auto_memo);
        billTypeView = (TextView) findViewById(R.id.auto_bill_type);
        fundView = (TextView) findViewById(R.id.auto_fund);
        cycleView = (TextView) findViewById(R.id.auto_cycle);

        config = getIntent().getParcelableExtra(PARAM_CONFIG);
        // A config extra wins, and in edit mode the charge extras are never read.
        isEdit = config != null;
        if (!isEdit) {
            config = new AutoConfig();
            config.setConfigId(UUID.randomUUID().toString());
            config.setUserId(JZApp.getCurrentUserId());
            // Uses the current user's book by default. A given charge replaces it with the
            // charge's own book.
            config.setBooksId(JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId());
            // New configs start on the current day, passed through dayOf.
            config.setDate(dayOf(new Date()));
            config.setState(1);
            UserCharge charge = getIntent().getParcelableExtra(PARAM_CHARGE);
            if (charge != null) {
                config.setBooksId(charge.getBooksId());
                config.setBillId(charge.getBillId());
                config.setFundAccount(charge.getFundAccount());
                config.setMoney(charge.getMoney());
                config.setMemo(charge.getMemo());
                // The start date becomes the charge's day, also passed through dayOf.
                config.setDate(dayOf(charge.getDate()));
                config.setMemberIds(getIntent().getStringExtra(PARAM_MEMBER_IDS));
            }
        }
        billId = config.getBillId();
        setTitle(isEdit ? "编辑周期记账" : "添加周期记账");
        // A new config without a charge has no amount, so the field is left empty.
        if (config.getMoney() != null) {
            moneyEdit.setText(String.valueOf(config.getMoney()));
        }
        memoEdit.setText(config.getMemo());
        ((TextView) findViewById(R.id.auto_date)).setText("开始日期 " + DateUtils.formatDate(config.getDate()));
        final String[] cycleNames = getResources().getStringArray(R.array.wvAutoCycle);
        // The cycle label comes from AutoConfig.getCycleString and the wvAutoCycle string array.
        cycleView.setText(AutoConfig.getCycleString(config.getCycle(), cycleNames));
        cycleView.setOnClickListener(v -> {
            // The dialog reports the chosen value and its label. The value goes into config and
            // the label into the view.
            AutoCycleDialog dialog = new AutoCycleDialog(this, (value, text) -> {
                config.setCycle(value);
                cycleView.setText(text);
            });
            dialog.setTitle("循环周期");
            dialog.setSelectedValue(config.getCycle());
            dialog.show();
        });
        billTypeView.setOnClickListener(v -> chooseBillType());
        fundView.setOnClickListener(v -> chooseFund());
        findViewById(R.id.auto_save).setOnClickListener(v -> save());
        loadChoices();
    }

    /**
     * Sets a calendar to the given date and returns the date DateUtils.clearTime leaves in it.
     * Every start date set here passes through this.
     */
    private static Date dayOf(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return DateUtils.clearTime(cal).getTime();
    }

    /**
     * Reads the book id from config, so it must run after the config is set up. The two queries
     * run independently of each other.
     */
    private void loadChoices() {
        String userId = config.getUserId();
        addDisposable(DataManager.getInstance().getUserBillTypeService()
                .queryBillTypes(this, userId, config.getBooksId(), 1)
                .compose(JZApp.<List<UserBillType>>workerSThreadChange())
                .subscribe(list -> {
                    billTypes = list;
                    for (UserBillType type : list) {
                        // With no billId yet, the first type wins and becomes billId. Otherwise
                        // the label is the type with a matching id. If none matches, the label
                        // stays blank and billId is kept.
                        if (billId == null || type.getBillId().equals(billId)) {
                            billId = type.getBillId();
                            billTypeView.setText(type.getName());
                            break;
                        }
                    }
                }, e -> logger.error("load bill types", e)));
        addDisposable(DataManager.getInstance().getFundAccountService().getFundAccounts(this, userId)
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(list -> {
                    fundAccounts = list;
                    // With no account set, the first account loaded becomes the default. An empty
                    // list leaves it null, and save refuses that.
                    if (config.getFundAccount() == null && !list.isEmpty()) {
                        config.setFundAccount(list.get(0));
                    }
                    if (config.getFundAccount() != null) {
                        fundView.setText(config.getFundAccount().getAccountName());
                    }
                }, e -> logger.error("load fund accounts", e)));
    }

    /**
     * The option values are list indexes, so the callback maps the pick straight back to
     * billTypes. Before the load finishes, the dialog has no options.
     */
    private void chooseBillType() {
        String[] names = new String[billTypes.size()];
        int[] values = new int[billTypes.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = billTypes.get(i).getName();
            values[i] = i;
        }
        OptionDialog dialog = new OptionDialog(this, (value, text) -> {
            // Changes only billId, so the config keeps its old category unless save runs.
            billId = billTypes.get(value).getBillId();
            billTypeView.setText(text);
        }, values, names);
        dialog.setTitle("类别");
        dialog.show();
    }

    private void chooseFund() {
        String[] names = new String[fundAccounts.size()];
        int[] values = new int[fundAccounts.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = fundAccounts.get(i).getAccountName();
            values[i] = i;
        }
        OptionDialog dialog = new OptionDialog(this, (value, text) -> {
            // Unlike the category, the account goes straight into config.
            config.setFundAccount(fundAccounts.get(value));
            fundView.setText(text);
        }, values, names);
        dialog.setTitle("账户");
        dialog.show();
    }

    private void save() {
        double money;
        try {
            // Unparsable input counts as zero, so the check below rejects both empty and
            // non-numeric text with the same toast.
            money = Double.parseDouble(moneyEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            money = 0;
        }
        if (money <= 0) {
            showToast("请输入金额");
            return;
        }
        // Both a category and an account are required.
        if (TextUtils.isEmpty(billId) || config.getFundAccount() == null) {
            showToast("请选择类别和账户");
            return;
        }
        config.setMoney(money);
        config.setBillId(billId);
        config.setMemo(memoEdit.getText().toString());
        // Operation type 1 marks an edit and 0 an add.
        config.setOperationType(isEdit ? 1 : 0);
        addDisposable(DataManager.getInstance().getAutoConfigService().saveAutoConfig(this, config)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(count -> {
                    // A count of zero keeps the screen open with a failure toast, and the user can
                    // save again.
                    if (count > 0) {
                        showToast("保存成功");
                        // The event code is 1 after an edit and 0 after an add.
                        JZApp.getEBus().post(new ConfigChangedEvent(isEdit ? 1 : 0));
                        // the records the save booked (those due by today) reach the main screen
                        JZApp.getEBus().post(new DataChangedEvent2(JZApp.getCurrentUser()));
                        // RESULT_OK lets the caller know that a config was saved.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        showToast("保存失败");
                    }
                }, e -> {
                    showToast("保存失败");
                    logger.error("save auto config", e);
                }));
    }
}
