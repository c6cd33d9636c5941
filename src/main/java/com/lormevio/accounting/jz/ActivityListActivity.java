/*
 * Paged list of activities loaded from the network API, either all activities or the ones the user
 * joined, chosen by an Intent extra. loadData(page) requests PAGE_SIZE items: page 1 replaces the
 * list, later pages requested by PagingRecyclerView are appended. A ChargeSavedEvent on the app
 * bus marks the joined list stale, and onResume reloads it from page 1. Tapping an item opens
 * WebActivity with its url and title. Two extra rows copy their text and open WeChat through
 * ShareHelper.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ActivityListAdapter;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.event.ChargeSavedEvent;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.ActivityItem;
import com.lormevio.accounting.data.PageData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ShareHelper;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerView;
import com.lormevio.accounting.ui.recyclerview.SpaceItemDecoration;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class ActivityListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Items per request, sent as the first argument of getActivityList.
     */
    public static final int PAGE_SIZE = 5;
    /**
     * These values are sent to the API as the list type and also given to the adapter.
     */
    public static final int LOAD_TYPE_ACTIVITY = 0;
    public static final int LOAD_TYPE_JOINED = 1;
    public static final String EXTRA_LOAD_TYPE = "PARAM_LOAD_TYPE";
    @Retention(RetentionPolicy.SOURCE)
    private @interface LoadType {
    }

    private ActivityListAdapter adapter;

    @LoadType
    private int loadType;
    /**
     * Set only in joined mode when a charge is saved. onResume consumes it.
     */
    private boolean joinedChanged;

    private TextView tvWxgzh, tvGroup;
    private LinearLayout container;

    public static Intent createIntent(Context context, @LoadType int loadType) {
        Intent intent = new Intent(context, ActivityListActivity.class);
        intent.putExtra(EXTRA_LOAD_TYPE, loadType);
        return intent;
    }

    @Override
    protected boolean shouldSetBackground() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_list);
        // Without the extra, the screen lists all activities.
        loadType = getIntent().getIntExtra(EXTRA_LOAD_TYPE, LOAD_TYPE_ACTIVITY);
        initViews();
        loadData(1);

        addDisposable(JZApp.getEBus().toObservable()
                .subscribe(new io.reactivex.functions.Consumer<Object>() {
                    @Override
                    public void accept(Object event) {
                        // Other bus events are ignored. In all-activities mode, even a
                        // ChargeSavedEvent changes nothing.
                        if (event instanceof ChargeSavedEvent) {
                            //如果流水有变化，参与的活动需要刷新
                            if (loadType == LOAD_TYPE_JOINED) {
                                joinedChanged = true;
                            }
                        }
                    }
                }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All-activities mode rebinds every row with payload 0 to refresh its state without a
        // network call. Joined mode reloads page 1 only when flagged.
        if (loadType == LOAD_TYPE_ACTIVITY) {
            if (adapter != null) {
                //刷新状态
                for (int i = 0; i < adapter.getData().size(); i++) {
                    adapter.notifyItemChanged(i, 0);
                }
            }
        } else {
            //重新刷新我参与的活动列表
            if (joinedChanged) {
                loadData(1);
                // The flag is cleared as soon as the reload starts, so a failed reload is not
                // retried on the next resume.
                joinedChanged = false;
            }
        }
    }


    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title follows loadType and is set after setSupportActionBar with this toolbar.
        toolbar.setTitle(loadType == LOAD_TYPE_ACTIVITY ? "活动" : "我参与的活动");
        adapter = new ActivityListAdapter(this, loadType);
        PagingRecyclerView activityList = (PagingRecyclerView) findViewById(R.id.activity_list);
        activityList.setNestedScrollingEnabled(false);
        activityList.setLayoutManager(new LinearLayoutManager(this));
        activityList.setAdapter(adapter);
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration();
        spaceItemDecoration.setOrientation(LinearLayoutManager.VERTICAL);
        // Only the left margin is set, to 15dp converted to pixels.
        spaceItemDecoration.setMargins(AppUtils.dpToPx(asContext(), 15.0F), 0, 0, 0);
        spaceItemDecoration.applySettings();
        activityList.addItemDecoration(spaceItemDecoration);
        activityList.setOnLoadMoreListener(new PagingRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int curPage) {
                // PagingRecyclerView passes in the page number to fetch, which is then appended.
                loadData(curPage);
            }
        });
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<ActivityItem>() {
            @Override
            public void onItemClick(ActivityItem data, int position) {
                // The item's url and title go to WebActivity under its WEBPAGE_URL and
                // WEBPAGE_TITLE extras.
                Intent toWeb = new Intent(asContext(), WebActivity.class);
                toWeb.putExtra("WEBPAGE_URL", data.getUrl());
                toWeb.putExtra("WEBPAGE_TITLE", data.getTitle());
                startActivity(toWeb);
            }
        });
        container = (LinearLayout) findViewById(R.id.container);
        tvWxgzh = (TextView) findViewById(R.id.tv_wxgzh);
        tvGroup = (TextView) findViewById(R.id.tv_group);
        // These two rows are handled in onClick; each copies the text of its label.
        setClickListeners(new int[]{R.id.ll_weChat, R.id.ll_group});
    }

    private void loadData(final int curPage) {
        // When offline, only a toast is shown: no request, no progress, and the adapter's load
        // state is untouched.
        if (!AppUtils.isNetworkAvailable(this)) {
            showToastResource(R.string.network_not_connected);
        } else {
            // Pages after the first are appended. Page 1 shows the progress indicator and clears
            // the old data before the new items are applied.
            final boolean append = curPage != 1;
            if (!append) {
                showProgress();
            }
            addDisposable(JZApp.getJzNetApi()
                    .getActivityList(PAGE_SIZE, curPage, loadType)
                    .compose(JZApp.workerSIOThreadChange())
                    .subscribe(new io.reactivex.functions.Consumer<ApiResponse<PageData<ActivityItem>>>() {
                        @Override
                        public void accept(ApiResponse<PageData<ActivityItem>> response) throws Exception {
                            dismissProgress();
                            // Page info is handed over before the data is cleared or added. On
                            // page 1, old items are cleared even if the new list is null.
                            adapter.setPageInfo(response.getData());
                            if (!append) {
                                adapter.clearData();
                            }
                            List<ActivityItem> datas = response.getData().getList();
                            // A null list adds nothing and leaves the container as it was. The
                            // container becomes visible after the first non-null list.
                            if (datas != null) {
                                adapter.updateData(datas, append);
                                container.setVisibility(View.VISIBLE);
                            }
                        }
                    }, new io.reactivex.functions.Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            dismissProgress();
                            // A failed request marks the adapter's load state with -1 and a
                            // failure text. Existing items stay.
                            adapter.setLoadState(-1, "加载失败");
                        }
                    }));
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_weChat:
                // The first argument is the type string passed to ShareHelper, and the copied
                // value is whatever the label shows at tap time.
                ShareHelper.copyAndOpenWeixin(this, "TYPE_WXGZH", tvWxgzh.getText().toString());
                break;
            case R.id.ll_group:
                ShareHelper.copyAndOpenWeixin(this, "TYPE_WEIXIN", tvGroup.getText().toString());
                break;
        }
    }
}
