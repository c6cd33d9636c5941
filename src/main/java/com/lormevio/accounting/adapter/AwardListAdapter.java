/*
 * Shows a ranking list in a RecyclerView, one row per RankingItem with its rank, a medal for the
 * first three, a masked nickname, an optional motto, a score and a circular avatar loaded by
 * Picasso. setRankingData replaces the list and says whether row 0 is the current user's own
 * entry. That flag shifts the medal numbering by one and swaps the divider for that row. Avatar
 * requests are cancelled when a holder is recycled, so a slow download cannot land in a row that
 * now shows someone else.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.SupportUsActivity;
import com.lormevio.accounting.net.data.RankingData.RankingItem;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageTransforms;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AwardListAdapter extends BaseListAdapter<RankingItem,AwardListAdapter.AwardViewHolder>{

    private boolean hasSelfRow;//我在排名好喜讯


    public AwardListAdapter(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Clears the list before adding, so each call replaces it. The flag must match whether the
     * first item is the user's own row.
     */
    public void setRankingData(List<RankingItem> rankingItems,boolean hasSelf) {
        dataList.clear();
        hasSelfRow = hasSelf;
        addData(rankingItems);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_award_list, parent, false);
        return new AwardViewHolder(v);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        AwardViewHolder viewHolder = (AwardViewHolder) holder;
        // Cancels any pending avatar load for this holder before it is reused.
        Picasso.with(context).cancelRequest(viewHolder.headImage);
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //列表展示
        AwardViewHolder itemHolder = (AwardViewHolder) holder;
        RankingItem rankingItem = dataList.get(position);

        //我在排名好喜讯 标记,设置为true且为第一行，则分割线特殊处理
        if (position == 0 && hasSelfRow){
            //我的排名好喜讯 只显示名字 去掉名次号
            itemHolder.rankingText.setVisibility(View.GONE);
            itemHolder.commonDivider.setVisibility(View.GONE);
            itemHolder.selfDivider.setVisibility(View.VISIBLE);
        } else {
            itemHolder.rankingText.setVisibility(View.VISIBLE);
            itemHolder.commonDivider.setVisibility(View.VISIBLE);
            itemHolder.selfDivider.setVisibility(View.GONE);
        }
        //特殊显示 前三名
        position = hasSelfRow ? position -1 : position;
        // After the shift, ranks count from the first ranked row. With hasSelfRow true, adapter
        // row 1 becomes 0 and gets the first-place medal, while the self row becomes -1 and gets
        // none.
        if (position == 0){
            itemHolder.topThreeImage.setVisibility(View.VISIBLE);
            itemHolder.topThreeImage.setImageResource(R.drawable.ic_rank_no1);
        } else if (position == 1){
            itemHolder.topThreeImage.setVisibility(View.VISIBLE);
            itemHolder.topThreeImage.setImageResource(R.drawable.ic_rank_no2);
        } else if (position == 2){
            itemHolder.topThreeImage.setVisibility(View.VISIBLE);
            itemHolder.topThreeImage.setImageResource(R.drawable.ic_rank_no3);
        } else {
            itemHolder.topThreeImage.setVisibility(View.GONE);
        }

        String nickName = rankingItem.getNickName();
        // Nicknames that are phone numbers are masked before display, and an empty name falls back
        // to a fixed placeholder label.
        if (AppUtils.isMobileNumber(nickName)) {
            nickName = AppUtils.maskPhoneNumber(nickName);
        }
        itemHolder.nameText.setText(TextUtils.isEmpty(nickName) ? "神秘用户" : nickName);
        String motto = rankingItem.getMotto();
        if (!TextUtils.isEmpty(motto)) {
            itemHolder.mottoText.setVisibility(View.VISIBLE);
            itemHolder.mottoText.setText(motto);
        } else {
            itemHolder.mottoText.setVisibility(View.GONE);
        }
        itemHolder.rankingText.setText(rankingItem.getRanking());
        itemHolder.moneyText.setText(formatScore(rankingItem.getMoney()));

        try {
            // Any exception while building or parsing the avatar address is swallowed and leaves
            // the image view unchanged. Requests are tagged with SupportUsActivity's class, which
            // lets Picasso pause or cancel them as a group.
            String imagePath = AppUtils.prependWebHost(rankingItem.getAvatar());
            Picasso.with(context)
                    .load(Uri.parse(imagePath))
                    .placeholder(R.drawable.ic_touxiang)
                    .transform(new ImageTransforms.CircleTransform())
                    .tag(SupportUsActivity.class)
                    .into(itemHolder.headImage);
        } catch (Exception ignored) {
            // TODO Uri解析错误 处理
        }

    }

    /**
     * Treats the score as an integer count of hundredths: "12345" gives 123.45 and "100" gives
     * 1.0. A null or non-numeric string throws NumberFormatException, which is not caught here.
     */
    private String formatScore(String scores) {
        float f = Integer.valueOf(scores) / 100f;

        return String.valueOf(f);
    }



    /**
     * Looks up the row's views once per holder so that binding does no view lookups.
     */
    static class AwardViewHolder extends RecyclerView.ViewHolder{
        TextView rankingText;
        TextView nameText;
        TextView mottoText;//我的感言
        TextView moneyText;
        ImageView headImage;
        ImageView topThreeImage;//前三名上面的奖牌
        View selfDivider;//我的排名好喜讯的分割线
        View commonDivider;



        public AwardViewHolder(View itemView) {
            super(itemView);
            rankingText = itemView.findViewById(R.id.ranking);
            nameText = itemView.findViewById(R.id.card_p1_name);
            mottoText = itemView.findViewById(R.id.tv_motto);
            moneyText = itemView.findViewById(R.id.et_money);
            headImage = itemView.findViewById(R.id.iv_head);
            topThreeImage = itemView.findViewById(R.id.iv_topthree);
            selfDivider = itemView.findViewById(R.id.sel_div);
            commonDivider = itemView.findViewById(R.id.common_div);
        }
    }
}
