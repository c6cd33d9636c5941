/*
 * Shows a paged list of messages that relate to the user, loaded over the network into a
 * RelateMeAdapter, with an empty view shown when no rows come back. Tapping a row stores it in
 * currentMessage, asks the server to mark it read and opens one of two bottom dialogs chosen by
 * the message type. The buttons of both dialogs route through onClick. onClick reads
 * currentMessage to open the topic, post a reply event, report the comment or delete the
 * notification. An event-bus subscription rebinds the list when data changes elsewhere.
 */
package com.lormevio.accounting.jz;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.adapter.RelateMeAdapter;
import com.lormevio.accounting.adapter.ReportReasonAdapter;
import com.lormevio.accounting.dialog.BaseBottomDialog;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.data.PageData;
import com.lormevio.accounting.data.Message2;
import com.lormevio.accounting.event.DataChangedEvent;
import com.lormevio.accounting.event.MessageReadEvent;
import com.lormevio.accounting.event.ReplyEvent;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerView;
import com.lormevio.accounting.ui.recyclerview.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RelateMeFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Number of messages requested per call; it is sent with the page number to
     * getRelateMeMessages.
     */
    public final static int PAGE_SIZE = 10;
    private RelateMeAdapter adapter;

    private RelativeLayout emptyView;
    private PagingRecyclerView recyclerView;
    /**
     * Each dialog is created on first use and then reused. topicDialog serves type 1 messages,
     * relateDialog serves type 2 messages, and reportDialog lists the report reasons.
     */
    private BaseBottomDialog topicDialog,relateDialog, reportDialog;

    /**
     * Set on every row tap before any dialog opens. onClick, openTopicComment, reportMessage and
     * deleteMessage all read it, so they act on the most recently tapped row.
     */
    private Message2 currentMessage; //当前被点击的item
    /**
     * Filled with the four reason labels only when the report dialog is first built. Because that
     * dialog is reused, the labels are never added twice.
     */
    private List<String> reportReasons = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.fragment_relate_me, container, false);
        // The views and adapter must exist before loadPage(1), because its callback writes into
        // adapter and emptyView.
        initViews(rootView);
        loadPage(1);
        observeEvents();
        return rootView;
    }

    private void initViews(View rootView) {
        emptyView = rootView.findViewById(R.id.message_list_none);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration();
        spaceItemDecoration.setSize(1);
        // The row dividers get 15dp left and right margins, converted to pixels. build() is called
        // only after the size and margins are set.
        spaceItemDecoration.setMargins(AppUtils.dpToPx(context,15.0F),0,AppUtils.dpToPx(context,15.0F),0);
        spaceItemDecoration.build();
        recyclerView.addItemDecoration(spaceItemDecoration);

        adapter = new RelateMeAdapter(context);
        recyclerView.setAdapter(adapter);
        // PagingRecyclerView supplies the next page number. Any page other than 1 is appended to
        // the rows already shown.
        recyclerView.setOnLoadMoreListener(new PagingRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                loadPage(page);
            }
        });
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<Message2>() {
            @Override
            public void onItemClick(Message2 bean, int position) {
                // Stored first because the dialog buttons run later and need to know which message
                // they apply to.
                currentMessage = bean;
                // The read request runs independently of the dialog. On success the tapped row is
                // rebound with the "PARAM_READ_SUCCESS" payload and a MessageReadEvent is posted
                // on the bus. Failures are only logged.
                addDisposable(JZApp.getJzNetApi()
                        .markMessageRead(bean.getMessageId())
                        .compose(JZApp.<ApiResponse>workerSIOThreadChange())
                        .subscribe(new Consumer<ApiResponse>() {
                            @Override
                            public void accept(ApiResponse apiResponse) throws Exception {
                                if (apiResponse.isSuccess()){
                                    adapter.notifyItemChanged(position,"PARAM_READ_SUCCESS");
                                    JZApp.getEBus().post(new MessageReadEvent());
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                new Logger(throwable.getMessage());
                            }
                        }));
                // Type 1 opens the topic dialog and type 2 the comment-reply dialog. Any other
                // type shows no dialog, but the read request above has still been sent.
                switch (bean.getType()){
                    case 1:
                        showTopicDialog();
                        break;
                    case 2:
                        showRelateDialog();
                        break;

                }
            }
        });
        adapter.setOnDataEmptyListener(new BaseRecyclerAdapter.OnDataEmptyListener() {
            @Override
            public void onDataEmpty(List dataList) {
                // When the adapter's list is empty, the empty view replaces the list. A non-empty
                // list leaves both visibilities as they are.
                if (dataList.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void loadPage(int page) {
        // With no network, only a toast is shown; no request is made and nothing else changes.
        if (!AppUtils.isNetworkAvailable(getContext())) {
            Toast.makeText(context, R.string.network_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        // Page 1 is a fresh load that replaces the list. For example, loadPage(3) appends the
        // third page of 10 rows to what is already shown.
        final boolean loadMore = page != 1;
        addDisposable(JZApp.getJzNetApi()
                .getRelateMeMessages(PAGE_SIZE, page)
                .compose(JZApp.<ApiResponse<PageData<Message2>>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<PageData<Message2>>>() {
                    @Override
                    public void accept(ApiResponse<PageData<Message2>> response) throws Exception {
                        if (response.isSuccess()) {
                            // The old rows are cleared only after a successful response, so a
                            // failed refresh keeps them.
                            if (!loadMore) {
                                adapter.clearData();
                            }
                            PageData<Message2> pageData = response.getResult();
                            // A null or empty list shows the empty view and calls
                            // setLoadMoreState(0). This happens even on a later page, whether or
                            // not earlier rows are still in the adapter.
                            if (pageData.getList() != null && pageData.getList().size() > 0) {
                                adapter.addData(pageData.getList(), loadMore);
                                adapter.setPageData(pageData);
                                emptyView.setVisibility(View.GONE);
                            } else {
                                //显示空白页
                                emptyView.setVisibility(View.VISIBLE);
                                adapter.setLoadMoreState(0);
                            }
                        } else {
                            Toast.makeText(context, response.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        new Logger(throwable.getMessage());
                        Toast.makeText(context, throwable.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }));
    }

    private void showTopicDialog() {
        // Built once from the comment/report layout. Its two buttons are relabelled: the comment
        // button becomes view details and the report button becomes delete.
        if (topicDialog == null) {
            topicDialog = new BaseBottomDialog(context);
            topicDialog.setContentView(R.layout.bottom_dialog_comment_report);
            TextView commentTv = topicDialog.findViewById(R.id.tv_topic_comment);
            commentTv.setOnClickListener(this);
            commentTv.setText("查看详情");
            TextView reportTv = topicDialog.findViewById(R.id.tv_topic_report);
            reportTv.setOnClickListener(this);
            reportTv.setText("删除");
        }

        // show is skipped if the dialog is already visible.
        if (!topicDialog.isShowing()) {
            topicDialog.show();
        }
    }

    //评论回复
    private void showRelateDialog(){
        // All four buttons use this fragment as their listener, and onClick tells them apart by
        // view id.
        if(relateDialog == null){
            relateDialog = new BaseBottomDialog(context);
            relateDialog.setContentView(R.layout.bottom_relate_me);
            relateDialog.findViewById(R.id.tv_look_detail).setOnClickListener(this);
            relateDialog.findViewById(R.id.tv_reply).setOnClickListener(this);
            relateDialog.findViewById(R.id.tv_reply_report).setOnClickListener(this);
            relateDialog.findViewById(R.id.tv_reply_delete).setOnClickListener(this);
        }

        if(!relateDialog.isShowing()){
            relateDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Each case first dismisses the dialog that owns the tapped button. The view-details
        // buttons of both dialogs open the same topic screen, and both delete buttons go through
        // the same confirmation.
        switch (v.getId()){
            case R.id.tv_topic_comment:
                topicDialog.dismiss();
                openTopicComment();
                break;
            case R.id.tv_look_detail:
                relateDialog.dismiss();
                openTopicComment();
                break;
            case R.id.tv_topic_report:
                topicDialog.dismiss();
                confirmDelete();
                break;
            case R.id.tv_reply_delete:
                relateDialog.dismiss();
                confirmDelete();
                break;
            case R.id.tv_reply_report://点击举报
                relateDialog.dismiss();
                showReportDialog();
                break;
            case R.id.tv_reply:
                relateDialog.dismiss();
                // Posts the user id and comment id of currentMessage on the event bus. This
                // fragment does not handle ReplyEvent itself.
                JZApp.getEBus().post(new ReplyEvent(currentMessage.getUserId(),currentMessage.getCommentId()));
                break;
            default:
                break;
        }
    }

    private void openTopicComment() {
        // Opens TopicCommentActivity for the topic of the most recently tapped message.
        Intent intent = TopicCommentActivity.createIntent(context, currentMessage.getTopicId());
        context.startActivity(intent);
    }

    //显示举报原因列表
    private void showReportDialog() {
        if (reportDialog == null) {
            // The labels are added in the same spelling that reportMessage switches on, so each
            // tapped label maps to its cause code.
            reportReasons.addAll(Arrays.asList("广告推销", "色情裸露","不友善行为","其他"));
            reportDialog = new BaseBottomDialog(context);
            reportDialog.setContentView(R.layout.bottom_dialog_report);
            RecyclerView recyclerView = reportDialog.findViewById(R.id.rv_report);
            SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration();
            spaceItemDecoration.setSize(1);
            spaceItemDecoration.build();
            assert recyclerView != null;
            recyclerView.addItemDecoration(spaceItemDecoration);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // This local adapter serves only the reason list; the adapter field holding the
            // messages is untouched.
            ReportReasonAdapter adapter = new ReportReasonAdapter(context);
            recyclerView.setAdapter(adapter);
            adapter.setData(reportReasons);
            adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<String>() {
                @Override
                public void onItemClick(String bean, int position) {
                    reportMessage(bean);
                }
            });
        }
        if (!reportDialog.isShowing()) {
            reportDialog.show();
        }
    }

    //提交举报
    @SuppressLint("CheckResult")
    private void reportMessage(String reason){
        // The labels map in list order to causes 1, 2 and 3, and the last label maps to 0. A label
        // that matches no case also stays 0.
        int audiCause = 0;
        switch (reason){
            case "广告推销":
                audiCause = 1;
                break;
            case "色情裸露":
                audiCause = 2;
                break;
            case "不友善行为":
                audiCause = 3;
                break;
            case "其他":
                audiCause = 0;
                break;

        }
        // Reports the comment behind currentMessage, not the notification itself. On success the
        // reason dialog closes and a toast appears. Codes -402 and -406 show the server's message.
        // Any other code leaves the dialog open with nothing shown, and errors are only logged.
        JZApp.getJzNetApi()
                .reportComment(currentMessage.getCommentId(),audiCause)
                .compose(JZApp.<ApiResponse>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse response) throws Exception {
                        if (response.isSuccess()) {
                            reportDialog.dismiss();
                            Toast.makeText(context, "举报成功", Toast.LENGTH_LONG).show();
                        } else if(response.getCode()==-402){

                            Toast.makeText(context, response.getMessage(), Toast.LENGTH_LONG).show();
                        }else if (response.getCode() == -406) {

                            Toast.makeText(context, response.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        new Logger(throwable.getMessage());

                    }
                });
    }

    private void confirmDelete() {
        // The message is deleted only from the positive button. The negative button does nothing
        // further.
        new ConfirmDialog(context)
                .setMessage("仅删除这条消息通知,不删除原评论和互动内容")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteMessage();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    //删除这条消息通知
    private void deleteMessage() {
        // On success, removeItem drops currentMessage from the adapter, with false as its second
        // argument. On failure the server message or error text is toasted and the row stays.
        addDisposable(JZApp.getJzNetApi()
                .deleteRelateMessage(currentMessage.getMessageId())
                .compose(JZApp.<ApiResponse>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse response) throws Exception {
                        if (response.isSuccess()) {
                            adapter.removeItem(currentMessage, false);
                        } else {
                            Toast.makeText(context, response.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        new Logger(throwable.getMessage());
                        Toast.makeText(context, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    private void observeEvents() {
        // Every object posted on the bus arrives here, but only a DataChangedEvent has an effect.
        // It rebinds all rows from the adapter's current data without a new request.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof DataChangedEvent) {
                    adapter.notifyDataSetChanged();
                }
            }
        }));
    }

}
