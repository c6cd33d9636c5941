/*
 * Shows a paged list of TopicItem records fetched through getTopicList. Tapping an item opens
 * TopicDetailActivity, and an empty result switches to an empty view. onCreate calls initViews to
 * wire the views and adapter, then requests the first page. Later pages arrive through the paging
 * view's load-more callback, and every response is handed to the adapter. The bottom section's two
 * texts can be sent to ShareHelper, and share results coming back through onActivityResult are
 * reported as toasts.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.adapter.TopicFocusAdapter;
import com.lormevio.accounting.data.PageData;
import com.lormevio.accounting.data.TopicItem;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ShareHelper;
import com.lormevio.accounting.util.ToastUtil;

import java.util.List;

public class FocusTopicActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Page number that marks a fresh load; loadTopics treats any other value as appending to the
     * current list.
     */
    private static final int FIRST_PAGE = 1;
    private TopicFocusAdapter topicAdapter;
    private PagingRecyclerView topicList;
    private LinearLayout emptyView;
    /**
     * Bottom section from the activity layout; after a non-empty first page it is given to the
     * adapter as footer, and it is hidden along with the list when the adapter reports empty data.
     */
    private LinearLayout bottomContainer;
    private TextView wechatText;
    private TextView groupText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_focus);
        initViews();
        // The first page is loaded as soon as the views exist, so every field the callbacks touch
        // must be set up in initViews before this call.
        loadTopics(FIRST_PAGE);
    }

    @Override
    protected boolean shouldSetBackground() {
        return false;
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        emptyView = (LinearLayout) findViewById(R.id.topic_list_none);
        topicAdapter = new TopicFocusAdapter(this);
        topicList = (PagingRecyclerView) findViewById(R.id.paging_rv_topic);
        topicList.setNestedScrollingEnabled(false);
        topicList.setLayoutManager(new LinearLayoutManager(this));
        topicList.setAdapter(topicAdapter);
        // The paging view reports the next page number here; in loadTopics any value other than
        // FIRST_PAGE means the results are appended.
        topicList.setOnLoadMoreListener(new PagingRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                loadTopics(page);
            }
        });
        topicAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<TopicItem>() {
            @Override
            public void onItemClick(TopicItem item, int position) {
                //打开话题详情页
                Intent intent = TopicDetailActivity.createIntent(FocusTopicActivity.this, item.getTopicId());
                startActivity(intent);
            }
        });
        // This listener reads bottomContainer, which is only assigned further down, so it must not
        // fire before initViews has finished.
        topicAdapter.setOnDataEmptyListener(new BaseRecyclerAdapter.OnDataEmptyListener() {
            @Override
            public void onDataEmpty(List list) {
                if (list.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    topicList.setVisibility(View.GONE);
                    bottomContainer.setVisibility(View.GONE);
                }
            }
        });
        bottomContainer = findViewById(R.id.container);
        wechatText = findViewById(R.id.tv_wxgzh);
        groupText = findViewById(R.id.tv_group);
        // These two ids are the ones onClick switches on.
        setClickListeners(new int[]{R.id.ll_weChat, R.id.ll_group});
    }


    private void loadTopics(final int page) {
        // When offline only a toast is shown: no progress indicator is opened and no request is
        // made, so there is nothing to dismiss.
        if (!AppUtils.isNetworkAvailable(asContext())) {
            showToastResource(R.string.network_not_connected);
            return;
        }
        // Example: loadTopics(1) gives isLoadMore false and replaces the list; loadTopics(3) gives
        // true and appends.
        final boolean isLoadMore;
        if (page == FIRST_PAGE) {
            isLoadMore = false;
        } else {
            isLoadMore = true;
        }
        showProgress();
        // Page size and index come from the adapter's page info, not from the page argument, which
        // only decides between replacing and appending.
        addDisposable(JZApp.getJzNetApi().getTopicList(topicAdapter.getPageInfo().getPageSize(), topicAdapter.getPageInfo().getPageIndex(), 1)
                .compose(JZApp.<ApiResponse<PageData<TopicItem>>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<PageData<TopicItem>>>() {
                    @Override
                    public void accept(ApiResponse<PageData<TopicItem>> response) throws Exception {
                        dismissProgress();
                        // The adapter receives the whole PageData before its list is examined.
                        topicAdapter.setPageData(response.getResult());
                        //如果feeds为空，则显示“没有数据”视图
                        List<TopicItem> topics = response.getResult().getList();
                        // Only a first-page load chooses between the empty view and attaching the
                        // bottom section as footer; later pages skip both.
                        if (!isLoadMore) {
                            // A null or zero-size list hides the list, but execution falls
                            // through, so a non-null empty list still reaches updateData.
                            if (topics == null || topics.size() <= 0) {
                                topicList.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                topicAdapter.addFooterView(bottomContainer);
                            }
                        }
                        // A null list leaves the adapter data untouched.
                        if (topics != null) {
                            topicAdapter.updateData(topics, isLoadMore);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgress();
                        // On any failure the progress is closed and the adapter gets load state -1
                        // with a load-failure message.
                        topicAdapter.setLoadState(-1, "加载失败");
                    }
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Share result codes map to toasts: 0 for success, 2 for an error, 1 for a cancel; any
        // other code is only logged.
        com.belnorex.yysharelib.ShareHelper.handleActivityResult(requestCode, resultCode, data, new com.belnorex.yysharelib.ShareHelper.ShareCallback() {
            @Override
            public void onShareResult(int reqCode, int resultCode) {
                if (resultCode == 0) {
                    ToastUtil.makeText(asContext(), "分享成功", Toast.LENGTH_SHORT).show();
                } else if (resultCode == 2) {
                    ToastUtil.makeText(asContext(), "分享出错", Toast.LENGTH_SHORT).show();
                } else if (resultCode == 1) {

                    ToastUtil.makeText(asContext(), "分享取消", Toast.LENGTH_SHORT).show();

                } else {
                    Log.e("share", "???????");
                }
            }
        });
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Each case passes the text currently shown in the matching TextView, with its own type
        // string, to ShareHelper.copyAndOpenWeixin.
        switch (v.getId()) {
            case R.id.ll_weChat: {
                ShareHelper.copyAndOpenWeixin(this, "TYPE_WXGZH", wechatText.getText().toString());
            }
            break;
            case R.id.ll_group: {
                ShareHelper.copyAndOpenWeixin(this, "TYPE_WEIXIN", groupText.getText().toString());
            }
            break;
            default:
        }
    }
}
