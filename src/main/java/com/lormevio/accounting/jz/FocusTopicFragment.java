/*
 * Fragment form of the same paged topic list: it loads pages of TopicItem through getTopicList,
 * opens TopicDetailActivity on tap and shows an empty view when there are no topics. onCreateView
 * inflates the layout, wires the views in initViews and requests page 1, and the paging view's
 * load-more callback requests the later pages. The bottom section with two copyable texts is
 * inflated separately. It only becomes part of the list as an adapter footer after a first page
 * that has topics.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.List;

public class FocusTopicFragment extends BaseFragment implements View.OnClickListener {
    private TopicFocusAdapter topicAdapter;
    private PagingRecyclerView topicList;
    private LinearLayout emptyView;
    private TextView wechatText;
    private TextView groupText;
    /**
     * Footer inflated in initViews; it has no parent until loadTopics adds it to the adapter.
     */
    private View bottomView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_focus_topic, container, false);
        initViews(view);
        // Loading starts while the view is still being created, so initViews must already have set
        // every field the callbacks read.
        loadTopics(1);
        return view;
    }

    private void initViews(View view) {
        topicList = (PagingRecyclerView) view.findViewById(R.id.paging_rv_topic);
        emptyView = (LinearLayout) view.findViewById(R.id.topic_list_none);
        topicAdapter = new TopicFocusAdapter(context);
        topicList.setNestedScrollingEnabled(false);
        topicList.setLayoutManager(new LinearLayoutManager(context));
        topicList.setAdapter(topicAdapter);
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
                Intent intent = TopicDetailActivity.createIntent(context, item.getTopicId());
                startActivity(intent);
            }
        });
        // Unlike the activity, there is no separate container to hide here: bottomView is shown
        // only through the adapter, inside topicList.
        topicAdapter.setOnDataEmptyListener(new BaseRecyclerAdapter.OnDataEmptyListener() {
            @Override
            public void onDataEmpty(List list) {
                if (list.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    topicList.setVisibility(View.GONE);
                }
            }
        });
        // Passing topicList as parent with attachToRoot false gives the footer layout params for
        // the RecyclerView without attaching it.
        bottomView = LayoutInflater.from(context).inflate(R.layout.layout_bottom_wechat, topicList, false);
        wechatText = (TextView) bottomView.findViewById(R.id.tv_wxgzh);
        groupText = (TextView) bottomView.findViewById(R.id.tv_group);
        // Listeners go on the footer's own child views, because this layout is not part of the
        // fragment's inflated view.
        bottomView.findViewById(R.id.ll_weChat).setOnClickListener(this);
        bottomView.findViewById(R.id.ll_group).setOnClickListener(this);
    }

    private void loadTopics(final int page) {
        // When offline, the method shows a toast and returns before any progress is shown or any
        // request is made.
        if (!AppUtils.isNetworkAvailable(getContext())) {
            Toast.makeText(context, R.string.network_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        final boolean isLoadMore;
        // Page 1 replaces the list, and any other number, such as 2, appends. The request itself
        // reads page size and index from the adapter's page info.
        if (page == 1) {
            isLoadMore = false;
        } else {
            isLoadMore = true;
        }
        showProgress();
        addDisposable(JZApp.getJzNetApi().getTopicList(topicAdapter.getPageInfo().getPageSize(), topicAdapter.getPageInfo().getPageIndex(), 1)
                .compose(JZApp.<ApiResponse<PageData<TopicItem>>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<PageData<TopicItem>>>() {
                    @Override
                    public void accept(ApiResponse<PageData<TopicItem>> response) throws Exception {
                        hideProgress();
                        topicAdapter.setPageData(response.getResult());
                        //如果feeds为空，则显示“没有数据”视图
                        List<TopicItem> topics = response.getResult().getList();
                        // On an empty first page the method returns early, so updateData is not
                        // called and no footer is added.
                        if (!isLoadMore) {
                            if (topics == null || topics.size() <= 0) {
                                emptyView.setVisibility(View.VISIBLE);
                                topicList.setVisibility(View.GONE);
                                return;
                            }
                            topicAdapter.addFooterView(bottomView);
                        }
                        // A later page with a null list leaves the adapter unchanged.
                        if (topics != null) {
                            topicAdapter.updateData(topics, isLoadMore);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        hideProgress();
                        // Errors close the progress and give the adapter load state -1 with a
                        // load-failure message.
                        topicAdapter.setLoadState(-1, "加载失败");
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        // Each id sends its TextView's current text and a type string to
        // ShareHelper.copyAndOpenWeixin, the same as in the activity.
        switch (v.getId()) {
            case R.id.ll_weChat: {
                ShareHelper.copyAndOpenWeixin(context, "TYPE_WXGZH", wechatText.getText().toString());
            }
            break;
            case R.id.ll_group: {
                ShareHelper.copyAndOpenWeixin(context, "TYPE_WEIXIN", groupText.getText().toString());
            }
            break;
            default:
        }
    }
}
