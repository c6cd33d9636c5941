/*
 * Lists the user's VIP purchase records. onCreate sets up the list with 1px dividers and then
 * requests the records once. A successful non-empty result fills the adapter, an empty one shows
 * emptyHint, and a request error shows a toast. Each row shows the purchase type, time, amount and
 * a colored trade status.
 */
package com.lormevio.accounting.jz.vip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.adapter.BaseViewHolder;
import com.lormevio.accounting.data.BuyRecordList;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.recyclerview.SpaceItemDecoration;
import com.lormevio.accounting.util.AppUtils;

import java.util.List;

public class VipRecordActivity extends BaseActivity{

    private LinearLayout emptyHint;
    private RecordAdapter adapter;

    public static Intent newIntent(Context context){
        return new Intent(context,VipRecordActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_record);
        initViews();
        loadRecords();
    }

    @Override
    public boolean useImmersiveStatusBar() {
        return false;
    }

    private void initViews(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        emptyHint=findViewById(R.id.empty_hint);
        RecyclerView rvRecord=findViewById(R.id.rv_record);
        rvRecord.setLayoutManager(new LinearLayoutManager(this));
        SpaceItemDecoration decoration=new SpaceItemDecoration();
        decoration.setDividerSize(1);
        // The first inset is 15dp converted to pixels and the other three are zero.
        decoration.setInsets(AppUtils.dpToPx(activity,15.0F),0,0,0);
        rvRecord.addItemDecoration(decoration);
        adapter=new RecordAdapter(this);
        rvRecord.setAdapter(adapter);
    }

    /**
     * Both callbacks dismiss the progress. emptyHint is only shown for a successful response with
     * an empty list; an unsuccessful response leaves both the list and the hint hidden, with no
     * message.
     */
    private void loadRecords(){
        showProgress();
        addDisposable(JZApp.getJzNetApi().getBuyRecords()
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<BuyRecordList>>() {
                    @Override
                    public void accept(ApiResponse<BuyRecordList> response) throws Exception {
                        dismissProgress();
                        if (response.isSuccess()){
                            List<BuyRecordList.BuyRecord> list=response.getResult().getBuyRecordList();
                            if (list.size()>0){
                                adapter.setData(response.getResult().getBuyRecordList());
                            }else emptyHint.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgress();
                        showToast("查询购买记录失败！");
                    }
                })
        );
    }

    public static class RecordAdapter extends BaseRecyclerAdapter<BuyRecordList.BuyRecord>{

        /**
         * Codes compared against getTradeStatus: 1 means success and -1 means failure.
         */
        int successStatus=1;
        int failStatus=-1;

        RecordAdapter(Context context) {
            super(context);
        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.layout_record_item;
        }

        @Override
        public void bindItem(BaseViewHolder holder, BuyRecordList.BuyRecord data, int position) {
            holder.setText(R.id.tv_buyType,data.getBuyType());
            holder.setText(R.id.tv_payTime,data.getPayTime());
            holder.setText(R.id.tv_payMoney,data.getPayMoney());
            TextView tvStatus=(TextView) holder.findView(R.id.tv_tradeStatus);
            // A status of 1 shows "交易成功" in text_other and -1 shows "交易失败" in red. Any other
            // value, such as 0, matches neither branch and leaves the status view unchanged.
            if (data.getTradeStatus()==successStatus) {
                tvStatus.setTextColor(ContextCompat.getColor(context, R.color.text_other));
                tvStatus.setText("交易成功");
            }else if (data.getTradeStatus()==failStatus){
                tvStatus.setTextColor(ContextCompat.getColor(context, R.color.red_color_ee4f4f));
                tvStatus.setText("交易失败");
            }
        }
    }
}
