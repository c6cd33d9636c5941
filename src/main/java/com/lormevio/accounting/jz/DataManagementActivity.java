/*
 * The screen keeps three pieces of state: the export type, the chosen ids and a date range. Each
 * is changed by one of the three clicks or by the range picker's result, and refreshTexts redraws
 * the labels after every change. Choosing type 1 or 2 loads the user's books or fund accounts and
 * shows them in a multi-choice dialog, whose OK button refills the chosen ids. send() checks the
 * address and selection, then passes all three pieces of state to the server's e-mail call.
 */
package com.lormevio.accounting.jz;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.dialog.ExportTypeDialog;
import com.lormevio.accounting.jz.setup.DataExportSegmentPickActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * Data export: the user's records of a date range, for all data, chosen books or chosen asset
 * accounts (the export types of ExportTypeDialog), are sent to an e-mail address by the server.
 */
public class DataManagementActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the range picker, checked again in onActivityResult.
     */
    private static final int REQUEST_DATE_RANGE = 0x31;

    /**
     * The index is the export type: 0 all data, 1 books, 2 asset accounts. exportType indexes this
     * array, so it must stay within 0 to 2.
     */
    private final String[] typeNames = {"导出所有数据", "选择导出账本", "选择导出资产账户"};
    private int exportType;
    /**
     * Ids of the chosen books or accounts, depending on exportType. It is emptied every time the
     * type changes, so the two kinds never mix.
     */
    private final List<String> selectedIds = new ArrayList<>();
    private Date startDate;
    private Date endDate;
    private TextView typeText;
    private TextView rangeText;
    private EditText emailInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_management);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getString(R.string.data_management_title));
        typeText = (TextView) findViewById(R.id.export_type_text);
        rangeText = (TextView) findViewById(R.id.export_range_text);
        emailInput = (EditText) findViewById(R.id.export_email);
        findViewById(R.id.export_type).setOnClickListener(this);
        findViewById(R.id.export_range).setOnClickListener(this);
        findViewById(R.id.export_send).setOnClickListener(this);
        // The default range runs from day 1 of the current month to now, and set keeps the current
        // time of day. For example, on the 17th the range is the 1st to the 17th.
        Calendar calendar = Calendar.getInstance();
        endDate = calendar.getTime();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        startDate = calendar.getTime();
        refreshTexts();
    }

    /**
     * With a type other than 0, the number chosen is added to the label, as in "选择导出账本（3）" for
     * three books.
     */
    private void refreshTexts() {
        String type = typeNames[exportType];
        if (exportType != 0) {
            type = type + "（" + selectedIds.size() + "）";
        }
        typeText.setText(type);
        rangeText.setText(DateUtils.formatDate(startDate) + " ~ " + DateUtils.formatDate(endDate));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.export_type) {
            ExportTypeDialog dialog = new ExportTypeDialog(this, new ExportTypeDialog.OnExportTypeListener() {
                @Override
                public void onExportTypeSelected(int type) {
                    // The old selection is cleared before the picker opens. Closing the picker
                    // without OK leaves it empty, and send() then refuses types 1 and 2.
                    exportType = type;
                    selectedIds.clear();
                    refreshTexts();
                    if (type == 1) {
                        pickBooks();
                    } else if (type == 2) {
                        pickFundAccounts();
                    }
                }
            });
            // The dialog opens with the current type preselected.
            dialog.selectExportType(exportType);
            dialog.show();
        } else if (id == R.id.export_range) {
            // The picker gets the current range in milliseconds and a title; its answer arrives in
            // onActivityResult.
            startActivityForResult(DataExportSegmentPickActivity.getStartIntent(this,
                    startDate.getTime(), endDate.getTime(), getString(R.string.data_management_range)), REQUEST_DATE_RANGE);
        } else if (id == R.id.export_send) {
            send();
        }
    }

    private void pickBooks() {
        addDisposable(DataManager.getInstance().getBooksTypeService().getBooksTypes(this, JZApp.getCurrentUserId())
                .compose(JZApp.<List<BooksType>>workerSThreadChange())
                .subscribe(new Consumer<List<BooksType>>() {
                    @Override
                    public void accept(List<BooksType> books) {
                        // The ids and names are filled in the same order, so index i in the dialog
                        // maps back to the right id.
                        List<String> ids = new ArrayList<>();
                        List<String> names = new ArrayList<>();
                        for (BooksType book : books) {
                            ids.add(book.getBooksId());
                            names.add(book.getName());
                        }
                        pickItems(ids, names);
                    }
                }));
    }

    private void pickFundAccounts() {
        addDisposable(DataManager.getInstance().getFundAccountService().getFundAccounts(this, JZApp.getCurrentUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> accounts) {
                        // Built the same way as for books: parallel lists of fund ids and account
                        // names.
                        List<String> ids = new ArrayList<>();
                        List<String> names = new ArrayList<>();
                        for (FundAccount account : accounts) {
                            ids.add(account.getFundId());
                            names.add(account.getAccountName());
                        }
                        pickItems(ids, names);
                    }
                }));
    }

    private void pickItems(final List<String> ids, List<String> names) {
        // Every box starts unchecked, so an earlier selection is not shown again and must be
        // picked anew.
        final boolean[] checked = new boolean[ids.size()];
        new AlertDialog.Builder(this)
                .setTitle(typeNames[exportType])
                .setMultiChoiceItems(names.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Only this local array follows the ticks; selectedIds is untouched until
                        // OK is pressed.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.segment_pick_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK rebuilds the selection from scratch. Cancel or back leaves the
                        // previous selection as it was.
                        selectedIds.clear();
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                selectedIds.add(ids.get(i));
                            }
                        }
                        refreshTexts();
                    }
                })
                .show();
    }

    private void send() {
        String email = emailInput.getText().toString().trim();
        // The trimmed address must match the platform's e-mail pattern.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showToast(getString(R.string.data_management_email_invalid));
            return;
        }
        // Type 0 needs no ids; types 1 and 2 need at least one.
        if (exportType != 0 && selectedIds.isEmpty()) {
            showToast(getString(R.string.data_management_nothing_chosen));
            return;
        }
        // The button is disabled while the request runs, to prevent a second send. Both callbacks
        // enable it again.
        findViewById(R.id.export_send).setEnabled(false);
        // Dates go as formatted day strings, and ids are joined with commas, for example "a,b";
        // for type 0 the ids are an empty string.
        addDisposable(JZApp.getJzNetApi().sendChargeEmail(JZApp.getCurrentUserId(),
                DateUtils.formatDate(startDate), DateUtils.formatDate(endDate), email, exportType,
                TextUtils.join(",", selectedIds))
                .compose(JZApp.<ApiResponse>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse response) {
                        findViewById(R.id.export_send).setEnabled(true);
                        // On a failed response the server's own description is shown.
                        showToast(response.isSuccess() ? getString(R.string.data_management_sent) : response.getDesc());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        findViewById(R.id.export_send).setEnabled(true);
                        showToast(getString(R.string.data_management_send_failed));
                    }
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DATE_RANGE && resultCode == RESULT_OK) {
            // A missing extra keeps the current date, since the current value is the default.
            startDate = new Date(data.getLongExtra(DataExportSegmentPickActivity.RESULT_START_DATE, startDate.getTime()));
            endDate = new Date(data.getLongExtra(DataExportSegmentPickActivity.RESULT_END_DATE, endDate.getTime()));
            refreshTexts();
        }
    }
}
