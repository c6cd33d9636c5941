/*
 * Paged list of activities loaded from the network API. The list's load-more callback and the
 * initial call both go through loadPage. Each reply's page info and items are handed to
 * ActivityListAdapter. A tap on an item opens WebActivity with the item's URL and title.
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
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ActivityListAdapter;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.data.PageData;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.ActivityItem;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerView;
import com.lormevio.accounting.util.AppUtils;

import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * The activities page of ActivityAndTopicActivity: every current activity, page by page; a tap
 * opens the activity's page.
 */
public class PartActivityFragment extends BaseFragment {
    /**
     * Created in onCreateView and used by every page load.
     */
    private ActivityListAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_part_activity, container, false);
        PagingRecyclerView list = view.findViewById(R.id.activity_list);
        // Uses the same load type constant as the request in loadPage.
        adapter = new ActivityListAdapter(context, ActivityListActivity.LOAD_TYPE_ACTIVITY);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        // PagingRecyclerView supplies the page number to fetch next.
        list.setOnLoadMoreListener(new PagingRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                loadPage(page);
            }
        });
        // The extras "WEBPAGE_URL" and "WEBPAGE_TITLE" carry the item's address and title to
        // WebActivity.
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<ActivityItem>() {
            @Override
            public void onItemClick(ActivityItem item, int position) {
                Intent toWeb = new Intent(context, WebActivity.class);
                toWeb.putExtra("WEBPAGE_URL", item.getUrl());
                toWeb.putExtra("WEBPAGE_TITLE", item.getTitle());
                startActivity(toWeb);
            }
        });
        // The first page is requested as soon as the view is built.
        loadPage(1);
        return view;
    }

    private void loadPage(final int page) {
        // Without a network, only a toast appears; no request is made and the adapter's load state
        // is left as it was.
        if (!AppUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        addDisposable(JZApp.getJzNetApi()
                .getActivityList(ActivityListActivity.PAGE_SIZE, page, ActivityListActivity.LOAD_TYPE_ACTIVITY)
                .compose(JZApp.<ApiResponse<PageData<ActivityItem>>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<PageData<ActivityItem>>>() {
                    @Override
                    public void accept(ApiResponse<PageData<ActivityItem>> response) throws Exception {
                        // The page info is updated before the items, even when the item list is
                        // null.
                        adapter.setPageInfo(response.getData());
                        List<ActivityItem> items = response.getData().getList();
                        if (items != null) {
                            // The second argument is false only for page 1 and true for every
                            // later page.
                            adapter.updateData(items, page != 1);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Any error marks the adapter's load state as failed with the text "加载失败".
                        adapter.setLoadState(BaseRecyclerAdapter.LOAD_STATE_FAILED, "加载失败");
                    }
                }));
    }
}
