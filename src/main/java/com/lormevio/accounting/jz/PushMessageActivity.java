/*
 * Sets up the pushed-message list and places RelateMeFragment in its own container below it. It
 * then runs two loads that do not depend on each other: the set of read message ids from
 * PushMessageCache, and the message list from the server API. Each result only sets its own part
 * of the adapter, so the two may finish in either order. Both subscriptions go through
 * addDisposable, and the activity's base class manages them from there.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.PushMessageAdapter;
import com.lormevio.accounting.data.PushMessageListData;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.util.PushMessageCache;

import java.util.Set;

import io.reactivex.functions.Consumer;

/**
 * The messages the server pushed to the user (the ones already opened show as read), and below
 * them the messages that relate to the user's posts (RelateMeFragment).
 */
public class PushMessageActivity extends BaseActivity {

    private PushMessageAdapter adapter;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_message);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getString(R.string.push_message_title));
        emptyView = findViewById(R.id.push_message_empty);
        RecyclerView list = (RecyclerView) findViewById(R.id.push_message_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PushMessageAdapter(this);
        list.setAdapter(adapter);
        // Adds the fragment only on first creation. After a recreation the fragment manager
        // restores it itself, and adding it again would stack two copies.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.relate_me_container, new RelateMeFragment()).commit();
        }
        // Reads the ids under the CACHE_PUSH_MESSAGE key and hands them to the adapter, which uses
        // them to mark those messages as read.
        addDisposable(PushMessageCache.getInstance().loadMessages("CACHE_PUSH_MESSAGE")
                .compose(JZApp.<Set<String>>workerIOThreadChange())
                .subscribe(new Consumer<Set<String>>() {
                    @Override
                    public void accept(Set<String> readIds) {
                        adapter.setReadMessageIds(readIds);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // an unreadable cache leaves every message shown as unread
                    }
                }));
        addDisposable(JZApp.getJzNetApi().getPushMessages()
                .compose(JZApp.<ApiResponse<PushMessageListData>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<PushMessageListData>>() {
                    @Override
                    public void accept(ApiResponse<PushMessageListData> response) {
                        // A failed response, a null result or a null list leaves the adapter's
                        // current data in place.
                        if (response.isSuccess() && response.getResult() != null
                                && response.getResult().getMessages() != null) {
                            adapter.setData(response.getResult().getMessages());
                        }
                        // The empty view depends on what the adapter holds after this response,
                        // not on the response alone.
                        emptyView.setVisibility(adapter.getData().isEmpty() ? View.VISIBLE : View.GONE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // A network error shows the empty view and a toast, whatever the list
                        // already holds.
                        emptyView.setVisibility(View.VISIBLE);
                        showToast(getString(R.string.network_not_connected));
                    }
                }));
    }
}
