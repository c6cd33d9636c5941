/*
 * Shows how many times the current user has reached the crown tree. onCreate sets the layout and
 * toolbar and calls loadCrownTrees, which requests the user's bean detail records (argument 1),
 * shows progress while waiting and passes the records to showTreeImages on success. That method
 * hides all three date layouts and then shows the one that fits the number of records, with a
 * matching tree image. A failed request, an unsuccessful response or an empty list shows a toast
 * and closes the screen.
 */
package com.lormevio.accounting.jz.tree;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.BeanDetailData;

import java.util.List;

public class CrownTreeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crown_tree);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        loadCrownTrees();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected boolean isStatusBarDark() {
        return true;
    }

    @Override
    protected boolean shouldSetBackground() {
        return false;
    }

    /**
     * Both consumers dismiss the progress first, so every outcome removes it before the screen is
     * filled or finished; the subscription is passed to addDisposable.
     */
    private void loadCrownTrees(){

        showProgress();

        addDisposable(
                JZApp.getJzNetApi().getBeanDetail(JZApp.getCurrentUser().getUserId(),1)
                        .compose(JZApp.workerSIOThreadChange())
                        .subscribe(new Consumer<ApiResponse<BeanDetailData>>() {
                            @Override
                            public void accept(ApiResponse<BeanDetailData> apiResponse) throws Exception {
                                dismissProgress();
                                if(apiResponse.isSuccess()){
                                    //获取每次成为皇冠树的时间
                                    List<BeanDetailData.BeanRecord> list = apiResponse.getResult().getRecords();
                                    // An empty record list is treated like a failed query: a
                                    // toast, then finish.
                                    if(list.size()<=0){
                                        showToast("查询皇冠树失败");
                                        dismissProgress();
                                        finish();
                                    }else {
                                        showTreeImages(list);
                                    }
                                }else{
                                    showToast(apiResponse.getDesc());
                                    finish();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                showToast("查询皇冠树失败");
                                logger.d("load gold failed ", throwable);
                                dismissProgress();
                                finish();
                            }
                        })
        );
    }
    /**
     * Each record's time string is cut to its first 10 characters when it is longer, so a
     * 19-character timestamp keeps only its first 10; the n-th date label shows the n-th record.
     */
    private void showTreeImages(List<BeanDetailData.BeanRecord> list){
        //设置大树
        ImageView iv_tree = (ImageView)findViewById(R.id.iv_tree);
        //隐藏所有日期布局
        findViewById(R.id.fl_tree1).setVisibility(View.GONE);
        findViewById(R.id.fl_tree2).setVisibility(View.GONE);
        findViewById(R.id.fl_tree3).setVisibility(View.GONE);
        TextView tv2_time1,tv2_time2,tv3_time1,tv3_time2,tv3_time3,tv1_time1;
        // Only 2 and 3 records have their own cases; the default branch handles a single record
        // and also four or more. With 5 records, for example, the one-tree image tree_count1 is
        // shown with the date of list.get(0) only.
        switch (list.size()){
            default:
                //第一次成为皇冠树
                //显示日期布局  和时间
                iv_tree.setImageResource(R.drawable.tree_count1);
                findViewById(R.id.fl_tree1).setVisibility(View.VISIBLE);
                tv1_time1 = (TextView)findViewById(R.id.tv1_time1);
                String time = list.get(0).getTime();
                tv1_time1.setText(time.length()>10?time.substring(0,10):time);
                break;
            case 2:
                //第二次成为皇冠树
                //显示日期布局  和时间
                iv_tree.setImageResource(R.drawable.tree_count2);
                findViewById(R.id.fl_tree2).setVisibility(View.VISIBLE);
                tv2_time1 = (TextView)findViewById(R.id.tv2_time1);
                tv2_time2 = (TextView)findViewById(R.id.tv2_time2);
                String time1 = list.get(0).getTime();
                tv2_time1.setText(time1.length()>10?time1.substring(0,10):time1);
                String time2 = list.get(1).getTime();
                tv2_time2.setText(time2.length()>10?time2.substring(0,10):time2);
                break;
            case 3:
                //第三次成为皇冠树
                //显示日期布局  和时间
                iv_tree.setImageResource(R.drawable.tree_count3);
                findViewById(R.id.fl_tree3).setVisibility(View.VISIBLE);
                tv3_time1 = (TextView)findViewById(R.id.tv3_time1);
                tv3_time2 = (TextView)findViewById(R.id.tv3_time2);
                tv3_time3 = (TextView)findViewById(R.id.tv3_time3);
                String time31 = list.get(0).getTime();
                tv3_time1.setText(time31.length()>10?time31.substring(0,10):time31);
                String time32 = list.get(1).getTime();
                tv3_time2.setText(time32.length()>10?time32.substring(0,10):time32);
                String time33 = list.get(2).getTime();
                tv3_time3.setText(time33.length()>10?time33.substring(0,10):time33);
                 break;

        }

    }

}
