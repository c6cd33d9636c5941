/*
 * Fetches the current user's crown trees from the network API and shows one of three tree layouts,
 * with each tree's time printed beneath it. A loading dialog is shown before the request and
 * dismissed once a response or an error arrives. Only a successful response with a non-empty tree
 * list reaches showTree. An unsuccessful response, an empty list or a request error each show a
 * toast and close the screen, so the user never stays on an empty tree page.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.CrownData;

import java.util.List;

public class CrownTreeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crown_tree);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        loadCrownTree();
    }

    private void loadCrownTree() {
        showLoadingDialog();
        addDisposable(JZApp.getJzNetApi().getCrownTree(JZApp.getCurrentUser().getUserId(), 1).
                a(JZApp.workerSIOThreadChange()).
                a(new Consumer<ApiResponse<CrownData>>() {
                    @Override
                    public void accept(ApiResponse<CrownData> response) throws Exception {
                        dismissLoadingDialog();
                        // A successful response that carries no trees is handled like a failure: a
                        // toast, then the screen closes.
                        if (response.isSuccess()) {
                            List<CrownData.CrownTreeData> crown = response.getResult().getTrees();
                            if (crown.size() > 0)
                                showTree(crown);
                            else {
                                showToast("查询皇冠树失败");
                                dismissLoadingDialog();
                                finish();
                            }
                        } else {
                            // On an unsuccessful response the server's own description becomes the
                            // toast text.
                            showToast(response.getDesc());
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Network and parsing errors end up here; the error is logged before the
                        // dialog is dismissed and the screen closed.
                        showToast("查询皇冠树失败");
                        log.d("load gold failed ", throwable);
                        dismissLoadingDialog();
                        finish();
                    }
                }));
    }

    /**
     * Hides all three frames first and then shows only the one that matches the tree count, so at
     * most one layout is ever visible. Each time string longer than 10 characters is cut to its
     * first 10; a 19-character timestamp keeps only its first 10 characters.
     */
    private void showTree(List<CrownData.CrownTreeData> data) {
        ImageView treeImageView = findViewById(R.id.iv_tree);
        findViewById(R.id.fl_tree1).setVisibility(View.GONE);
        findViewById(R.id.fl_tree2).setVisibility(View.GONE);
        findViewById(R.id.fl_tree3).setVisibility(View.GONE);
        switch (data.size()) {
            // Any count other than 2 or 3 lands here, so one tree and more than three trees both
            // show the single-tree image with only the first entry's time.
            default:
                treeImageView.setImageResource(R.drawable.tree_count1);
                findViewById(R.id.fl_tree1).setVisibility(View.VISIBLE);
                TextView tv = findViewById(R.id.tv1_time1);
                String time = data.get(0).getTime();
                if (time.length() > 10)
                    time = time.substring(0, 10);
                tv.setText(time);
                break;
            case 2:
                treeImageView.setImageResource(R.drawable.tree_count2);
                findViewById(R.id.fl_tree2).setVisibility(View.VISIBLE);
                TextView tv21 = findViewById(R.id.tv2_time1);
                TextView tv22 = findViewById(R.id.tv2_time2);
                String tv21Time = data.get(0).getTime();
                if (tv21Time.length() > 10)
                    tv21Time = tv21Time.substring(0, 10);
                tv21.setText(tv21Time);
                String tv22Time = data.get(1).getTime();
                if (tv22Time.length() > 10)
                    tv22Time = tv22Time.substring(0, 10);
                tv22.setText(tv22Time);
                break;
            case 3:
                treeImageView.setImageResource(R.drawable.tree_count3);
                findViewById(R.id.fl_tree3).setVisibility(View.VISIBLE);
                TextView tv31 = findViewById(R.id.tv3_time1);
                TextView tv32 = findViewById(R.id.tv3_time2);
                TextView tv33 = findViewById(R.id.tv3_time3);
                String tv31Time = data.get(0).getTime();
                if (tv31Time.length() > 10)
                    tv31Time = tv31Time.substring(0, 10);
                tv31.setText(tv31Time);
                String tv32Time = data.get(1).getTime();
                if (tv32Time.length() > 10)
                    tv32Time = tv32Time.substring(0, 10);
                tv32.setText(tv32Time);
                String tv33Time = data.get(2).getTime();
                if (tv33Time.length() > 10)
                    tv33Time = tv33Time.substring(0, 10);
                tv33.setText(tv33Time);
                break;
        }
    }

    /**
     * These three overrides give BaseActivity fixed answers for swipe back, translucent status bar
     * and skin support, whatever the data shown.
     */
    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected boolean isTranslucentStatusBar() {
        return true;
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

}
