/*
 * Shows the current user's gold-bean balance and a list of bean records fetched from the network.
 * onCreate builds the views and the adapter and shows progress, then starts the request. That
 * request's callback fills the adapter, updates the balance text and switches between the list and
 * the empty layout. The earn button opens a dialog. The spend button opens a web page and sets a
 * flag, so each later resume re-runs the signature service and reloads the records.
 */
package com.lormevio.accounting.jz.tree;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseListAdapter;
import com.lormevio.accounting.dialog.EarnBeanDialog;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.BeanDetailData;
import com.lormevio.accounting.net.data.BeanDetailData.BeanRecord;
import com.lormevio.accounting.sync.SignatureService;

import java.util.List;

public class GoldDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created in initViews and refilled with the whole record list each time the load callback
     * succeeds.
     */
    private BeanRecordAdapter beanAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gold_detail);
        initViews();
        loadBeanRecords();
    }

    @Override
    protected boolean shouldSetBackground() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // needsRefresh is set only by the spend click and nothing here clears it. After that first
        // click, every resume reloads the records.
        if (needsRefresh) {
            SignatureService.startSignature(this);
            loadBeanRecords();
        }
    }

    /**
     * Fetches the bean records for the current user with paging argument 0;
     * showProgress in onCreate is dismissed on both success and error.
     */
    private void loadBeanRecords() {
        addDisposable(JZApp.getJzNetApi().getBeanRecords(JZApp.getCurrentUser().getUserId(), 0)
                .compose(JZApp.<ApiResponse<BeanDetailData>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<BeanDetailData>>() {
                    @Override
                    public void accept(ApiResponse<BeanDetailData> beanDetailDataApiResponse) throws Exception {
                        dismissProgress();
                        if (beanDetailDataApiResponse.isSuccess()) {
                            BeanDetailData beanDetailData = beanDetailDataApiResponse.getResult();
                            List<BeanRecord> records = beanDetailData.getRecords();
                            // setData receives the list even when it is null or empty. The check
                            // below only decides which layout is visible.
                            beanAdapter.setData(records);
                            if (records != null && records.size() > 0) {
                                // The header takes the first record's total and replaces the
                                // UserExtra value set in initViews. For example, a first record
                                // with total 120 shows 120 even if the cached extra held 100.
                                int userBean = records.get(0).getTotalBeans();
                                TextView tvBean = findViewById(R.id.tv_bean);
                                tvBean.setText("我的金豆：" + userBean + "个");
                                findViewById(R.id.rv_record).setVisibility(View.VISIBLE);
                                findViewById(R.id.ll_empty).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.rv_record).setVisibility(View.GONE);
                                findViewById(R.id.ll_empty).setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A non-success response leaves the previous list and visibility
                            // untouched and only surfaces the server message.
                            showToast(beanDetailDataApiResponse.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On a network or parsing failure the list stays as it was, and the
                        // progress shown in initViews is still closed.
                        showToast("获取金豆记录失败");
                        logger.d("load gold failed ", throwable);
                        dismissProgress();
                    }
                }));
    }

    /**
     * Wires the toolbar, header, click listeners and record list; it must
     * run before loadBeanRecords because that callback writes into beanAdapter.
     */
    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView tvBean = findViewById(R.id.tv_bean);
        User user = JZApp.getCurrentUser();
        UserExtra userExtra = user.getUserExtra();
        // Without a UserExtra, the header keeps the layout's own text until a successful load
        // fills it.
        if (userExtra != null) {
            tvBean.setText("我的金豆：" + userExtra.getUserBeans() + "个");
        }

        findViewById(R.id.fl_earn).setOnClickListener(this);
        findViewById(R.id.fl_spend).setOnClickListener(this);
        RecyclerView mRvRecord = findViewById(R.id.rv_record);
        mRvRecord.setLayoutManager(new LinearLayoutManager(this));
        mRvRecord.setItemAnimator(new DefaultItemAnimator());
        beanAdapter = new BeanRecordAdapter(this);
        mRvRecord.setAdapter(beanAdapter);
        // This progress is closed by whichever callback in loadBeanRecords runs.
        showProgress();
    }


    @Override
    protected boolean isStatusBarTintEnabled() {
        return false;
    }

    @Override
    protected boolean isStatusBarDark() {
        return true;
    }

    /**
     * Read in onResume so that returning from the spend web page triggers a refresh.
     */
    private boolean needsRefresh;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_earn:
                EarnBeanDialog earnDialog = new EarnBeanDialog(this);
                earnDialog.show();
                break;
            case R.id.fl_spend:
                AppUtils.openWebPage(this, "金豆刮刮乐", AppConfig.BEAN_SCRATCH_URL);
                // Set after opening the page, so the first resume after it reloads the balance and
                // records.
                needsRefresh = true;
                break;
        }
    }

    /**
     * Binds BeanRecord items from BaseListAdapter's data list into rows inflated from
     * item_bean_msg.
     */
    private static class BeanRecordAdapter extends BaseListAdapter<BeanRecord, BeanRecordAdapter.BeanRecordViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Delegates to createItemHolder, so every view type gets the same row layout.
            return createItemHolder(parent, viewType);
        }

        public BeanRecordAdapter(Context context) {
            super(context);
        }

        public BeanRecordViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_bean_msg, parent, false);
            return new BeanRecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BeanRecord beanRecord = getData().get(position);
            BeanRecordViewHolder beanRecordViewHolder = (BeanRecordViewHolder) holder;
            int type = beanRecord.getType();
            // Types of 100 and above are shown as spending with a minus sign, and lower types as
            // earning with a plus. For example, type 101 with amount 5 reads -5, and type 3 with
            // amount 5 reads +5.
            if (type >= 100) {
                beanRecordViewHolder.amountText.setText("-" + beanRecord.getAmount());
            } else {
                beanRecordViewHolder.amountText.setText("+" + beanRecord.getAmount());
            }
            beanRecordViewHolder.messageText.setText(beanRecord.getMessage());
            String showTime = beanRecord.getTime();
            // Only the first 10 characters are kept, so a longer timestamp shows just its leading
            // part. Strings of 10 characters or fewer are shown whole.
            if (showTime.length() > 10) {
                showTime = showTime.substring(0, 10);
            }
            beanRecordViewHolder.dateText.setText(showTime);
            // The last row hides its bottom divider and the first row hides its top one, so a
            // single-row list hides both. Both branches set visibility explicitly because recycled
            // holders keep earlier settings.
            if (position == getData().size() - 1) {
                beanRecordViewHolder.divider.setVisibility(View.INVISIBLE);
            } else {
                beanRecordViewHolder.divider.setVisibility(View.VISIBLE);
            }
            if (position == 0) {
                beanRecordViewHolder.topDivider.setVisibility(View.INVISIBLE);
            } else {
                beanRecordViewHolder.topDivider.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Looks up the row's views once at creation so binding does no repeated findViewById
         * calls.
         */
        static class BeanRecordViewHolder extends RecyclerView.ViewHolder {
            protected TextView amountText;
            protected TextView messageText;
            protected TextView dateText;
            protected View divider;
            protected View topDivider;

            public BeanRecordViewHolder(View itemView) {
                super(itemView);
                amountText = itemView.findViewById(R.id.tv_count);
                messageText = itemView.findViewById(R.id.tv_msg);
                dateText = itemView.findViewById(R.id.tv_date);
                divider = itemView.findViewById(R.id.divider);
                topDivider = itemView.findViewById(R.id.top_div);
            }
        }
    }
}
