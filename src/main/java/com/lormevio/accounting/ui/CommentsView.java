/*
 * Shows a vertical list of replies as one TextView row per ReplyItem, where the row at index i is
 * built from comments.get(i). refresh rebuilds every row, addComment appends one row, and
 * removeComment drops both a list entry and a row. Each row's text is a SpannableStringBuilder of
 * nickname and content spans. A tap on the row reports its index and item to the listener set
 * through setOnItemClickListener.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ReplyItem;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * 评论列表,每条回复显示为一行文本
 * </p>
 */
public class CommentsView extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(int position, ReplyItem item);
    }

    /**
     * Backs the rows by index; setList can replace it with the caller's own list or null, which
     * addComment and removeComment then change in place.
     */
    private List<ReplyItem> comments = new ArrayList<>();
    private Context context;

    public CommentsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        this.context = context;
    }

    public CommentsView(Context context) {
        this(context, null);
    }

    public CommentsView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only swaps the backing list; no rows change until refresh is called.
     */
    public void setList(List<ReplyItem> comments) {
        this.comments = comments;
    }

    /**
     * Appends the item and builds a row for its new last index, so list and child views stay the
     * same length provided they matched before the call.
     */
    public void addComment(ReplyItem reply, boolean hasCard) {
        if (comments == null) {
            comments = new ArrayList<>();
        }
        comments.add(reply);
        View view = createItemView(comments.size() - 1, hasCard);
        if (view == null)
            throw new NullPointerException("listView item layout is null, please check getView()...");
        addView(view);
    }

    public void removeComment(int position, String replyId) {
        // Out-of-range positions are ignored. Every list entry with replyId is removed but only
        // the row at position goes, so the caller must pass the row position of that same reply to
        // keep rows and list aligned.
        if (position < comments.size()) {
            removeCommentsByTag(comments, replyId);
            removeViewAt(position);
        }
    }

    /**
     * The iterator's remove lets entries be dropped during the walk without a
     * ConcurrentModificationException; each item id must be non-null because equals is called on
     * it.
     */
    private void removeCommentsByTag(List<ReplyItem> comments, String replyId) {
        Iterator<ReplyItem> iterator = comments.iterator();
        while (iterator.hasNext()) {
            ReplyItem item = iterator.next();
            if (item.getReplyId().equals(replyId)) {
                iterator.remove();
            }
        }
    }

    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void refresh(boolean hasCard) {
        // Existing rows are dropped first so the rebuilt rows start at index 0 and match the list;
        // a null or empty list leaves the view empty.
        removeAllViews();
        if (comments == null || comments.size() == 0)
            return;
        for (int i = 0; i < comments.size(); i++) {
            View view = createItemView(i, hasCard);
            if (view == null)
                throw new NullPointerException("listView item layout is null, please check getView()...");
            addView(view);
        }
    }

    private View createItemView(final int position, boolean hasCard) {
        // position is captured by the click listener below, so a row keeps reporting the index it
        // had when built until refresh rebuilds it.
        final ReplyItem item = comments.get(position);

        TextView tv = new TextView(context);
        if (hasCard) {
            tv.setBackgroundResource(R.drawable.normal_selector);
        }

        tv.setTag(item.getReplyId());
        tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        tv.setPadding(0, 0, 0, AppUtils.dpToPx(context, 2));
        tv.setTextSize(14);
        tv.setLineSpacing(7, 1.2f);
        tv.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // 0 renders "from 回复 to : content", 1 renders "from : content"; any other value leaves the
        // builder empty and the row shows no text.
        switch (item.getReplyComment()) {
            case 0://回复评论
                builder.append(makeCommentSpan(item.getFromNickname(),item)).append(" 回复 ").
                        append(makeCommentSpan(item.getToNickname(),item)).append(" : ")
                        .append(makeLinkSpan(item.getReplyContext(), position));
                break;
            case 1://回复动态
                builder.append(makeCommentSpan(item.getFromNickname(),item)).append(" : ")
                        .append(makeLinkSpan(item.getReplyContext(), position));
                tv.setText(builder.toString());
                break;
            default:
                break;
        }
        tv.setText(builder);

        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(position, item);
            }
        });
        return tv;
    }

    /**
     * 设置内容的可点击span
     */
    public SpannableString makeLinkSpan(String target, int position) {
        SpannableString spannableString = new SpannableString(target);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                //暗文本 取消下划线
                super.updateDrawState(paint);
                paint.setColor(ContextCompat.getColor(context, R.color.text_primary));
                paint.setUnderlineText(false);
            }
        }, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * 设置前缀的可点击span
     */
    public SpannableString makeCommentSpan(String target,ReplyItem item) {
        SpannableString spannableString = new SpannableString(target);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                //暗文本 取消下划线
                super.updateDrawState(paint);
                paint.setColor(ContextCompat.getColor(context, R.color.text_primary));
                paint.setUnderlineText(false);
            }
        }, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

}
