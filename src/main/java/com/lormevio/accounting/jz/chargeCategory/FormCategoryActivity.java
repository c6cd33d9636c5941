/*
 * Shows a pie chart and a list of statistics for one named category of one bill type, filtered by
 * the books, members, bill types and date range the caller passes. newIntent packs these filters
 * into extras. onCreate runs initViews first, which reads billType and billName, sets the title,
 * detaches the pie header and creates FormPieAdapter around it. loadPieData then reads the
 * remaining extras and runs the query. Its result feeds both the pie view in the header and the
 * adapter.
 */
package com.lormevio.accounting.jz.chargeCategory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FormPieAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.FormBillType;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.data.FormStatItem;
import com.lormevio.accounting.data.FormItemData;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.FormPieView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FormCategoryActivity extends BaseActivity {

    /**
     * Extra keys shared by newIntent and the readers in initViews and loadPieData.
     */
    private static final String BILL_TYPE_KEY = "PARAM_BILL_TYPE";
    private static final String BILL_NAME_KEY = "PARAM_BILL_NAME";
    private static final String BOOKS_KEY = "PARAM_BOOKS";
    private static final String MEMBERS_KEY = "PARAM_MEMBERS";
    private static final String BILL_IN_KEY = "PARAM_BILL_IN";
    private static final String BILL_OUT_KEY = "PARAM_BILL_OUT";
    private static final String START_DATE_KEY = "PARAM_START_DATE";
    private static final String END_DATE_KEY = "PARAM_END_DATE";
    private static final String MONEY_KEY = "PARAM_MONEY";
    private View rootView;
    private RecyclerView formList;
    private View pieHeaderView;
    private FormPieAdapter adapter;
    private int billType;
    private String billName;

    /**
     * The dates are stored as epoch milliseconds, so both must be non-null. loadPieData rebuilds
     * them as Date objects.
     */
    public static Intent newIntent(Context context, double totalMoney, int billType,
                                   String billName, ArrayList<AccountBook> selectedBooks,
                                   ArrayList<FormMember> selectedMembers, ArrayList<FormBillType> billInTypes,
                                   ArrayList<FormBillType> billOutTypes, Date startDate,
                                   Date endDate) {

        Intent intent = new Intent(context, FormCategoryActivity.class);
        intent.putExtra(BOOKS_KEY, selectedBooks);
        intent.putExtra(MEMBERS_KEY, selectedMembers);
        intent.putExtra(BILL_IN_KEY, billInTypes);
        intent.putExtra(BILL_OUT_KEY, billOutTypes);
        intent.putExtra(BILL_TYPE_KEY, billType);
        intent.putExtra(BILL_NAME_KEY, billName);
        intent.putExtra(MONEY_KEY, totalMoney);
        intent.putExtra(START_DATE_KEY, startDate.getTime());
        intent.putExtra(END_DATE_KEY, endDate.getTime());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_category);
        // initViews must run first because it sets billType, billName, pieHeaderView and
        // adapter, all of which the query and its callback use.
        initViews();
        loadPieData();
    }

    private void loadPieData() {

        Intent intent = getIntent();
        ArrayList<FormBillType> billInTypes = intent.getParcelableArrayListExtra(BILL_IN_KEY);
        ArrayList<FormBillType> billOutTypes = intent.getParcelableArrayListExtra(BILL_OUT_KEY);
        final ArrayList<AccountBook> selectedBooks = intent.getParcelableArrayListExtra(BOOKS_KEY);
        final ArrayList<FormMember> selectedMembers = intent.getParcelableArrayListExtra(MEMBERS_KEY);
        // A missing date extra defaults to the current time.
        final Date startDate = new Date(intent.getLongExtra(START_DATE_KEY, System.currentTimeMillis()));
        final Date endDate = new Date(intent.getLongExtra(END_DATE_KEY, System.currentTimeMillis()));
        final String userId = JZApp.getCurrentUserId();
        // Passes every filter plus billType and billName to loadPieList. The call is composed with
        // JZApp.workerSThreadChange before subscribing, and addDisposable registers the
        // subscription.
        addDisposable(DataManager.getInstance().getBillDataSource()
                .loadPieList(this, userId, selectedBooks, selectedMembers, billInTypes, billOutTypes, startDate, endDate, billType, billName)
                .compose(JZApp.<List<FormStatItem>>workerSThreadChange())
                .subscribe(new Consumer<List<FormStatItem>>() {
                    @Override
                    public void accept(List<FormStatItem> formPieItems) throws Exception {

                        FormPieView pieView = (FormPieView) ViewFinder.find(pieHeaderView, R.id.form_pie_view);
                        // The items are copied into a List of FormItemData for the pie view.
                        // addAll compiles only because FormStatItem is a FormItemData.
                        List<FormItemData> dataList = new ArrayList<>(formPieItems.size());
                        dataList.addAll(formPieItems);
                        pieView.setData(dataList, true);
                        // The type given to the adapter is flipped: 0 becomes 1, and any other
                        // value becomes 0. For example, billType 1 passes 0.
                        adapter.setDataWithSource(userId, selectedBooks, selectedMembers, startDate, endDate, billType != 0 ? 0 : 1, formPieItems, billName);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                        // A failed query is only logged, so the pie and the list stay empty.
                        logger.d("getForm2PieListData3 failed ", throwable);
                    }
                }));
    }

    private void initViews() {

        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        // -1 marks a missing type, which shows a toast and closes the screen.
        billType = intent.getIntExtra(BILL_TYPE_KEY, -1);
        billName = intent.getStringExtra(BILL_NAME_KEY);
        if (billType == -1) {
            showToast("加载出错,请重试");
            finish();
        }

        // Type 0 gets the income prefix, and every other value gets the expense prefix.
        String titlePrefix = billType == 0 ? "收入大类-" : "支出大类-";
        setTitle(titlePrefix + billName);
        formList = (RecyclerView) ViewFinder.find(rootView, R.id.form_list);
        pieHeaderView = ViewFinder.find(rootView, R.id.form_pie_header);
        // The header is taken out of the list's layout before FormPieAdapter receives it, because
        // an Android view can have only one parent.
        formList.removeView(pieHeaderView);
        adapter = new FormPieAdapter(asContext(), pieHeaderView);
        formList.setAdapter(adapter);
        // The total defaults to 0 and is shown with grouped digits.
        double totalMoney = intent.getDoubleExtra(MONEY_KEY, 0);
        ((TextView) ViewFinder.find(pieHeaderView, R.id.form_pie_total_money))
                .setText(AppUtils.formatMoneyGrouped(totalMoney));
    }
}
