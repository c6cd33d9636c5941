/*
 * Lists push messages, greys out the titles of read messages and opens a message's target when its
 * row is tapped. Read state is a set of message id strings that the owner fills through
 * setReadMessageIds. handleItemClick adds to that set, saves the id to PushMessageCache and posts
 * an event with the new read count. Binding checks the set on every call, so a refresh after any
 * change recolors the titles.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.PushMessageListData.PushMessageItem;
import com.lormevio.accounting.event.PushChangedEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.PushMessageCache;
import com.lormevio.accounting.util.StringUtils;
import com.squareup.picasso.Picasso;
import com.belnorex.yyad.AdUtils;

import java.util.HashSet;
import java.util.Set;

public class PushMessageAdapter extends BaseRecyclerAdapter<PushMessageItem> {

    /**
     * Holds ids in the form String.valueOf(getId()), which is what both the bind and the click use
     * to compare.
     */
    private Set<String> readMessageIds = new HashSet<>();
    /**
     * One rounded grey drawable is shared by every date label. The constructor sets its color and
     * a 25dp corner radius.
     */
    private final GradientDrawable background = new GradientDrawable();

    public PushMessageAdapter(Context context) {
        super(context);
        background.setColor(ContextCompat.getColor(context, R.color.gray_color_e8e8e8));
        background.setCornerRadius(AppUtils.dip2px(context, 25.0F));
    }

    /**
     * A null or empty set is ignored and the current read ids are kept.
     */
    public void setReadMessageIds(Set<String> cache) {
        if (cache == null || cache.size() == 0) {
            return;
        }

        readMessageIds.clear();
        readMessageIds.addAll(cache);
        notifyDataSetChanged();
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.push_message_item;
    }

    @Override
    public void bindView(final BaseViewHolder holder, final PushMessageItem messageData, int position) {
        TextView messageDate = (TextView) holder.getView(R.id.tv_message_date);
        messageDate.setText(messageData.getDate());
        setViewBackground(messageDate, background);

        holder.setText(R.id.tv_message_title, messageData.getTitle());

        // Read messages use the secondary text color and unread ones the primary color.
        if (readMessageIds.contains(String.valueOf(messageData.getId()))) {
            ((TextView) holder.getView(R.id.tv_message_title)).setTextColor(ContextCompat.getColor(context, R.color.text_second));
        } else {
            ((TextView) holder.getView(R.id.tv_message_title)).setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        }

        ImageView imageView = (ImageView) holder.getView(R.id.tv_message_image);
        // Without an image URL, any pending load for this view is cancelled and the image cleared,
        // so a recycled row does not show an earlier message's picture.
        if (StringUtils.isNotEmpty(messageData.getImageUrl())) {
            Picasso.with(context).load(messageData.getImageUrl()).placeholder(R.drawable.bg_img_place_holder).into(imageView);
        } else {
            Picasso.with(context).cancelRequest(imageView);
            imageView.setImageDrawable(null);
        }

        holder.setOnClickListener(R.id.layout_push_content, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleItemClick(holder, messageData);
            }
        });
    }

    /**
     * URLs starting with "http" open in the in-app web page. Any other URL is trimmed, each "pkg"
     * in it is replaced by the app's package name, and the result is turned into an Intent with a
     * "fragment" extra. Failures there are only logged, and the message is still marked read.
     */
    private void handleItemClick(BaseViewHolder holder, PushMessageItem messageData) {
        if (messageData.getJumpUrl().startsWith("http")) {
            AppUtils.openWebPage(context, messageData.getTitle(), messageData.getJumpUrl());
        } else {
            try {
                String jumpUrl = messageData.getJumpUrl().trim();
                jumpUrl = jumpUrl.replace("pkg", context.getPackageName());

                Intent intent = AdUtils.uriToIntent(jumpUrl);
                assert intent != null;
                intent.putExtra("fragment", "com.lormevio.accounting.jz.MainFragment");
                context.startActivity(intent);
            } catch (Exception e) {
                new Logger(e.getMessage());
            }
        }

        //更新已读状态和读过的数据缓存
        String currentReadMessageId = String.valueOf(messageData.getId());
        // Only the first tap on a message saves the id, posts the read count for the badge and
        // rebinds the row so its title turns grey.
        if (!readMessageIds.contains(currentReadMessageId)) {
            PushMessageCache.getInstance().saveMessage("CACHE_PUSH_MESSAGE", currentReadMessageId);
            readMessageIds.add(currentReadMessageId);
            //通知消息红点更新显示
            JZApp.getEBus().post(new PushChangedEvent(readMessageIds.size()));
            notifyItemChanged(holder.getAdapterPosition());
        }
    }

    /**
     * View.setBackground exists from API 16 (JELLY_BEAN). Older devices use the deprecated
     * setBackgroundDrawable.
     */
    private static void setViewBackground(View view, Drawable background) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }
}
