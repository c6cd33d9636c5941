/*
 * Binds each invite record's phone, date and bean count into one item layout that is used for
 * every view type. The bean count is shown as a plus sign, the number and the 豆 suffix, for
 * example "+20豆".
 */
package com.lormevio.accounting.adapter;

import android.content.Context;

import com.lormevio.accounting.R;
import com.lormevio.accounting.net.data.InviteFriendInfo;
import com.lormevio.accounting.ui.recyclerview.CommonRecyclerAdapter;

public class InviteDetailAdapter extends CommonRecyclerAdapter<InviteFriendInfo> {

    public InviteDetailAdapter(Context context) {
        super(context);
    }


    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_invite_detail;
    }

    @Override
    public void convert(BaseViewHolder holder, InviteFriendInfo data, int position) {
        holder.setText(R.id.tv_phone, data.getPhone());
        holder.setText(R.id.tv_date, data.getDate());
        holder.setText(R.id.tv_bean, "+" + data.getBeanCount() + "豆");
    }
}
