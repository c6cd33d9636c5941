/*
 * Binds messages about the user's praises and comments to rows of one layout, showing a praise
 * marker for type 1 and a reply button with the comment text for type 2. Tapping reply or the
 * quoted source marks the message read on the server. On a successful response a MessageReadEvent
 * is posted, and the row is refreshed through a partial update carrying PARAM_READ_SUCCESS, which
 * onBindPayloads turns into grayed text. Tapping the source also opens the topic's comment screen.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.Message2;
import com.lormevio.accounting.event.MessageReadEvent;
import com.lormevio.accounting.event.ReplyEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.TopicCommentActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.StringUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

import io.reactivex.functions.Consumer;

public class RelateMeAdapter extends BaseRecyclerAdapter<Message2> {

    public static final int PRAISE_TYPE = 1;
    public static final int COMMENT_TYPE = 2;
    /**
     * Payload tag that onBindPayloads matches to gray out a row after it is marked read.
     */
    public static final String PARAM_READ_SUCCESS = "PARAM_READ_SUCCESS";

    public RelateMeAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_relate_me;
    }

    @Override
    public void onBindView(BaseViewHolder holder, final Message2 message, final int position) {

        ImageView ivHead = holder.findView(R.id.iv_head);
        // Avatars load only for a non-empty URL; the placeholder shows while loading and the
        // sender's avatar is cropped to a circle.
        if (StringUtils.isNotEmpty(message.getHeadUrl())) {
            Picasso.with(context)
                    .load(message.getHeadUrl())
                    .placeholder(R.drawable.ic_touxiang)
                    .transform(new ImageTransforms.CircleTransform())
                    .into(ivHead);
        }

        ImageView ivInfoHead = holder.findView(R.id.iv_informationHead);
        if (StringUtils.isNotEmpty(message.getInformationHeadUrl())) {
            // The information head image loads without the circle transform.
            Picasso.with(context)
                    .load(message.getInformationHeadUrl())
                    .placeholder(R.drawable.ic_touxiang)
                    .into(ivInfoHead);
        }

        holder.setText(R.id.tv_nickname, message.getNickname());
        holder.setText(R.id.tv_time, message.getTime());

        TextView tvContent = holder.findView(R.id.tv_content);

        TextView tvReply = holder.findView(R.id.tv_reply);
        // The ReplyEvent with the sender's nickname and comment id is posted before the read
        // request, independent of its outcome.
        tvReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JZApp.getEBus().post(new ReplyEvent(message.getNickname(), message.getCommentId()));
                JZApp.getJzNetApi().markMessageRead(message.getMessageId())
                        .compose(JZApp.workerSIOThreadChange())
                        .subscribe(new Consumer<ApiResponse>() {
                            @Override
                            public void accept(ApiResponse apiResponse) throws Exception {
                                if (apiResponse.isSuccess()) {
                                    // The position captured at bind time is refreshed with the
                                    // payload, so onBindPayloads can recolor just the text.
                                    notifyItemChanged(position, PARAM_READ_SUCCESS);
                                    JZApp.getEBus().post(new MessageReadEvent());
                                }
                            }
                        }, new Consumer<Throwable>() {
                            // A failed request leaves the row as it was.
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                            }
                        });
            }
        });
        // Types other than praise and comment leave the marker and reply button as the reused view
        // had them.
        switch (message.getType()) {
            case PRAISE_TYPE:
                holder.findView(R.id.iv_praise).setVisibility(View.VISIBLE);
                tvReply.setVisibility(View.GONE);
                tvContent.setText("赞了我");
                break;
            case COMMENT_TYPE:
                holder.findView(R.id.iv_praise).setVisibility(View.GONE);
                tvReply.setVisibility(View.VISIBLE);
                tvContent.setText(message.getContent());
                break;
        }

        TextView tvSourceMsg = holder.findView(R.id.tv_source_msg);
        StringBuilder sb = new StringBuilder();
        // The quoted source reads as nickname, colon, content.
        sb.append(message.getSourceNickname()).append(" : ").append(message.getSourceContent());
        tvSourceMsg.setText(sb.toString());
        tvSourceMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The read request and the screen switch run independently; the topic opens right
                // away whatever the request returns.
                JZApp.getJzNetApi().markMessageRead(message.getMessageId())
                        .compose(JZApp.workerSIOThreadChange())
                        .subscribe(new Consumer<ApiResponse>() {
                            @Override
                            public void accept(ApiResponse apiResponse) throws Exception {
                                if (apiResponse.isSuccess()) {
                                    notifyItemChanged(position, PARAM_READ_SUCCESS);
                                    JZApp.getEBus().post(new MessageReadEvent());
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                            }
                        });

                context.startActivity(TopicCommentActivity.createIntent(context, message.getTopicId()));
            }
        });

        // Read messages are grayed; unread ones get the layout's colors back, since the view may
        // have shown a read one.
        if (message.isRead()) {
            tvContent.setTextColor(ContextCompat.getColor(context, R.color.text_other));
            tvSourceMsg.setTextColor(ContextCompat.getColor(context, R.color.text_other));
        } else {
            tvContent.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
            tvSourceMsg.setTextColor(ContextCompat.getColor(context, R.color.text_second));
        }
    }

    @Override
    public void onBindPayloads(BaseViewHolder holder, Message2 message, int position, List<Object> payloads) {
        TextView tvContent = holder.findView(R.id.tv_content);
        TextView tvSourceMsg = holder.findView(R.id.tv_source_msg);
        // Only the first payload is checked, so a refresh carrying PARAM_READ_SUCCESS grays the
        // content and source text without rebinding the rest of the row.
        if (payloads.get(0).equals(PARAM_READ_SUCCESS)) {
            tvContent.setTextColor(ContextCompat.getColor(context, R.color.text_other));
            tvSourceMsg.setTextColor(ContextCompat.getColor(context, R.color.text_other));
        }
    }
}
