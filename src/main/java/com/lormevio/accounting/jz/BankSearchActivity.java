/*
 * Searches banks as the user types and hands the chosen bank to other screens through the app
 * event bus. Every text change runs searchBanks. Empty text clears the list without a query. Any
 * other text queries the bank service and fills BankResultAdapter on the thread chosen by
 * JZApp.workerSThreadChange. Tapping a result wraps it in a BankAccount inside a DataHolder, posts
 * that, and closes this screen; BankListActivity, which also listens for DataHolder, closes on the
 * same event. Each query subscription is registered through addDisposable.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.adapter.BaseViewHolder;
import com.lormevio.accounting.data.BankAccount;
import com.lormevio.accounting.db.BankData;
import com.lormevio.accounting.event.DataHolder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.SimpleTextWatcher;
import com.lormevio.accounting.ui.recyclerview.SpaceItemDecoration;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class BankSearchActivity extends BaseActivity implements View.OnClickListener {

    private EditText searchInput;

    private RecyclerView resultList;

    /**
     * Holds only the latest results, because every response replaces its whole data set through
     * setData.
     */
    private BankResultAdapter adapter;

    /**
     * Made visible only when a non-empty search returns nothing, alongside a single fallback row.
     */
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bank_search);
        searchInput = findViewById(R.id.search_input);
        searchInput.setFocusable(true);
        emptyView = findViewById(R.id.tv_no_data);
        searchInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit starts its own query, and each response replaces the list when it
                // arrives.
                searchBanks(s.toString());
            }
        });

        resultList = findViewById(R.id.search_rv);
        resultList.setLayoutManager(new LinearLayoutManager(this));

        SpaceItemDecoration itemDecoration = new SpaceItemDecoration();
        itemDecoration.setDividerHeight(1);
        itemDecoration.showTopDivider();
        resultList.addItemDecoration(itemDecoration);

        adapter = new BankResultAdapter(this);
        resultList.setAdapter(adapter);

        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<BankData>() {
            @Override
            public void onItemClick(BankData bankData, int pos) {
                // Only the name, id and icon of the picked bank are carried into the BankAccount
                // that the listening screens receive.
                BankAccount bankAccount = new BankAccount(bankData.getBankName(),
                        bankData.getBankId(), bankData.getBankIcon());
                JZApp.getEBus().post(new DataHolder(bankAccount));
                finish();
            };
        });

        setClickListeners(R.id.tv_cancel);
    }

    private void searchBanks(String searchText) {
        // Empty text hides the no-data message and empties the list with no query. For example,
        // deleting the last letter of a search blanks the results at once.
        if (StringUtils.isEmpty(searchText)) {
            emptyView.setVisibility(View.GONE);
            adapter.clearData();
        } else {
           addDisposable(DataManager.getInstance().getBankService().searchBankData(activity, searchText)
                   .compose(JZApp.workerSThreadChange())
                   .subscribe(new Consumer<List<BankData>>() {
                       @Override
                       public void accept(List<BankData> bankData) throws Exception {
                           loadBanks(bankData);
                       }

                       private void loadBanks(List<BankData> bankData) throws Exception {
                           // A null or empty result still leaves one tappable row, a fixed
                           // fallback entry with its own id and icon name, so the user can pick
                           // something even when nothing matches.
                           if (bankData==null||bankData.size()==0){
                               emptyView.setVisibility(View.VISIBLE);
                               List<BankData> bankDataList = new ArrayList<>();
                               bankDataList.add(new BankData("1047","\u5176\u4ed6\u94f6\u884c","bank_qita"));
                               adapter.setData( bankDataList);
                           }else {
                               adapter.setData( bankData);
                               emptyView.setVisibility(View.GONE);
                           }

                       }
                   }, new Consumer<Throwable>() {
                       @Override
                       public void accept(Throwable throwable) throws Exception {
                           // Errors are only printed. The list keeps its previous results, and the
                           // no-data message keeps its previous visibility.
                           throwable.printStackTrace();
                       }
                   }));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                // Hides the keyboard before closing, so it is not left open over the next screen.
                AppUtils.hideSoftInput(BankSearchActivity.this, searchInput);
                finish();
                break;
        }
    }

    /**
     * Binds each BankData to an item_bank row, showing the bank name as text and passing the icon
     * name to JZImageView.
     */
    public static class BankResultAdapter extends BaseRecyclerAdapter<BankData> {

        public BankResultAdapter(Context context) {
            super(context);
        }

        @Override
        public int getItemLayout(int viewType) {
            return R.layout.item_bank;
        }

        @Override
        public void bindItem(BaseViewHolder holder, BankData bankData, int position) {

            holder.setText(R.id.tv_bank_name, bankData.getBankName());
            JZImageView ivBankIcon = (JZImageView) holder.findView(R.id.iv_bank_icon);
            ivBankIcon.setImageName(bankData.getBankIcon());
        }
    }
}
