/*
 * Lists followed topics in a RecyclerView, binding each topic's title, content, comment and follow
 * counts, and image. Each row also gets two buttons. The share button opens a share dialog for the
 * topic's link. The follow button sends a follow request through the thread switch JZApp supplies,
 * and removes the topic from the list once the response reports success.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.StatusResult;
import com.lormevio.accounting.data.TopicItem;
import com.lormevio.accounting.dialog.ShareDialog3;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;

public class TopicFocusAdapter extends BaseRecyclerAdapter<TopicItem> {

    public TopicFocusAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemLayoutId(int position) {
        return R.layout.topic_focus_item;

    }

    @Override
    public void onBindItem(BaseViewHolder holder, final TopicItem topic, int position) {
        holder.setText(R.id.item_tv_title, topic.getTitle());
        holder.setText(R.id.item_tv_context, topic.getContent());
        holder.setText(R.id.item_tv_comment, String.valueOf(topic.getCommentCount()));
        holder.setText(R.id.item_tv_attention, String.valueOf(topic.getAttentionCount()));
        ImageView topicIv = (ImageView) holder.findView(R.id.item_iv_topic);
        // Glide loads the topic image into the row's view, with the request tied to the adapter's
        // context.
        com.bumptech.glide.Glide.with(context).load(topic.getImageUrl()).into(topicIv);
        holder.findView(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareDialog3 dialog = new ShareDialog3(context, topic.getTitle(), topic.getContent(), topic.getLinkUrl(), null);
                dialog.initWebShare();
                // The context given to the constructor must be an Activity here, or the cast
                // throws ClassCastException.
                dialog.showShare((Activity) context);
            }
        });
        holder.findView(R.id.item_iv_attention).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The topic captured at bind time is used, not the row position, so removal
                // targets that topic even if the list has shifted meanwhile.
                followTopic(topic);
            }
        });

    }

    private void followTopic(final TopicItem topic) {
        JZApp.getJzNetApi()
                .attentionTopic(topic.getTopicId())
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new io.reactivex.SingleObserver<ApiResponse<StatusResult>>() {


                    @Override
                    public void onSuccess(ApiResponse<StatusResult> statusResultApiResponse) {
                        handleFollowResult(statusResultApiResponse);
                    }

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {

                    }

                    // A failed request leaves the list unchanged.
                    @Override
                    public void onError(Throwable e) {

                    }

                    public void handleFollowResult(ApiResponse<StatusResult> result) {
                        // Only a success response removes the topic; any other response keeps it
                        // in the list.
                        if (result.isSuccess()) {
                            TopicFocusAdapter.this.removeItem(topic);
                        }
                    }
                });
    }
}
