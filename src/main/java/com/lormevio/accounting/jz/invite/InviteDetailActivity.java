/*
 * Shows a paged list of invited friends fetched from the network API. onCreate configures the
 * paging list and requests page 1. The list's load-more callback then requests each later page
 * with the same size. Page 1 replaces the adapter contents and later pages are appended. Failures
 * are reported to the adapter as a load state.
 */
package com.lormevio.accounting.jz.invite;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.InviteDetailAdapter;
import com.lormevio.accounting.data.PageData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.InviteFriendInfo;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerView;

import java.util.List;

/**
 * 邀请好友
 */
public class InviteDetailActivity extends BaseActivity {

    /**
     * Number of entries requested per page.
     */
    private static final int PAGE_SIZE = 30;

    private InviteDetailAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initList();
        loadPage(1);
    }

    private void initList() {
        final PagingRecyclerView recyclerView = (PagingRecyclerView) findViewById(R.id.rv_invite_friends);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        // The gap below each row is 15dp converted to pixels; the other three sides get no offset.
        final int padding = AppUtils.dpToPx(this, 15f);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.bottom = padding;
                outRect.right = 0;
                outRect.left = 0;
                outRect.top = 0;
            }
        });
        // With auto load-more enabled, the list calls onLoadMore with the next page number and
        // loadPage fetches it.
        recyclerView.setAutoLoadMore(true);
        recyclerView.setOnLoadMoreListener(new PagingRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                loadPage(page);
            }
        });
        adapter = new InviteDetailAdapter(this);
        adapter.enableLoadMore();
        recyclerView.setAdapter(adapter);
    }

    private void loadPage(int page) {
        // Without a network connection only a toast is shown. No request is made and the progress
        // indicator does not appear.
        if (!AppUtils.isNetworkAvailable(asContext())) {
            showToast("您的网络未连接，连接后再试^_^");
        } else {
            // For example, page 1 replaces the list while page 2 or later is added to it.
            final boolean append = page != 1;
            showProgress();
            addDisposable(JZApp.getJzNetApi().getInviteDetail(page, PAGE_SIZE)
                    .compose(JZApp.workerSIOThreadChange())
                    .subscribe(new Consumer<ApiResponse<PageData<InviteFriendInfo>>>() {
                        @Override
                        public void accept(ApiResponse<PageData<InviteFriendInfo>> response) throws Exception {
                            dismissProgress();
                            // The page info is handed to the adapter before the rows. A null list
                            // updates only that page info.
                            adapter.setPageData(response.getResult());
                            List<InviteFriendInfo> friendInfoList = response.getResult().getList();
                            if (friendInfoList != null) {
                                adapter.setData(friendInfoList, append);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // On failure the progress indicator is dismissed. The adapter gets
                            // a load state of -1 with a failure label.
                            dismissProgress();
                            adapter.setLoadState(-1, "加载失败");
                        }
                    }));
        }
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }
}
