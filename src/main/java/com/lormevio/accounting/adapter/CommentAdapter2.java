/*
 * Binds each topic comment to one row of a single list layout through the base adapter's
 * getLayoutId and bindItem hooks. bindItem fills the writer's picture, name, time, text, praise
 * icon and counts, the picture grid and the reply list, setting every view on each bind. Both the
 * reply list and the reply count lead to openReplies, which starts the comment screen for that
 * comment's id.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.CommentInfo;
import com.lormevio.accounting.data.ReplyItem;
import com.lormevio.accounting.jz.TopicCommentActivity;
import com.lormevio.accounting.ui.CommentsView;
import com.lormevio.accounting.ui.NineGridlayout;
import com.lormevio.accounting.util.CommentUtils;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.StringUtils;
import com.squareup.picasso.Picasso;

/**
 * The comments of a topic: writer, time, text, pictures, praise (state 1 is praised by the user)
 * and the latest replies. A tap on the reply count or on a reply opens the comment's replies.
 */
public class CommentAdapter2 extends BaseRecyclerAdapter<CommentInfo> {

    public CommentAdapter2(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_topic_list_comment;
    }

    @Override
    public void bindItem(BaseViewHolder holder, final CommentInfo item, int position) {
        ImageView head = holder.findView(R.id.iv_head);
        // Without a picture URL the default drawable is set directly, so the row never shows a
        // picture left from an earlier bind; with one, that drawable shows while Picasso loads and
        // the result is cropped to a circle.
        if (StringUtils.isNotEmpty(item.getHeadUrl())) {
            Picasso.with(context).load(item.getHeadUrl()).placeholder(R.drawable.ic_touxiang)
                    .transform(new ImageTransforms.CircleTransform()).into(head);
        } else {
            head.setImageResource(R.drawable.ic_touxiang);
        }
        holder.setText(R.id.tv_nickName, item.getUserName());
        holder.setText(R.id.tv_time, item.getCommentTime());
        holder.setText(R.id.tv_commentContent, item.getCommentContent());
        // Only state 1 shows the praised icon; any other value shows the unpraised one.
        holder.setImageResource(R.id.ctv_item_praise, item.getPraiseState() == 1 ? R.drawable.ic_praise : R.drawable.ic_no_praise);
        holder.setText(R.id.tv_item_praiseNum, String.valueOf(item.getPraiseCount()));
        holder.setText(R.id.tv_item_commentNum, "回复 " + item.getReplyCount());
        NineGridlayout images = holder.findView(R.id.nine_image);
        // The grid is shown only for a non-null, non-empty picture list; otherwise GONE hides it
        // and frees its space.
        if (item.getCommentImgs() != null && !item.getCommentImgs().isEmpty()) {
            images.setVisibility(View.VISIBLE);
            CommentUtils.showImages(context, images, item.getCommentImgs());
        } else {
            images.setVisibility(View.GONE);
        }
        CommentsView replies = holder.findView(R.id.item_container);
        replies.setList(item.getReplies());
        replies.refresh(false);
        // The tapped reply and its index are not used; a tap on any reply opens the whole reply
        // screen of this comment.
        replies.setOnItemClickListener(new CommentsView.OnItemClickListener() {
            @Override
            public void onItemClick(int index, ReplyItem reply) {
                openReplies(item);
            }
        });
        holder.findView(R.id.tv_item_commentNum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReplies(item);
            }
        });
    }

    /**
     * Only the comment id is passed in the intent.
     */
    private void openReplies(CommentInfo comment) {
        context.startActivity(TopicCommentActivity.createIntent(context, comment.getCommentId()));
    }
}
