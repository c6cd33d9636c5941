package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.helper.ItemTouchHelperAdapter;
import android.support.v7.helper.SimpleItemTouchHelperCallback;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.member.AddMemberActivity;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.TextAvatarDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * The member list. In normal mode (0) a tap opens the member for editing; in edit mode (1) the
 * rows are dragged (long press) into a new order, which is saved when the list goes back to
 * normal mode.
 */
public class MemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

    private final Context context;
    private final List<Member> members = new ArrayList<>();
    private int mode;
    private boolean orderChanged;

    public MemberAdapter(RecyclerView recyclerView) {
        context = recyclerView.getContext();
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(this);
        callback.setSwipeEnable(false);
        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
    }

    public int getMode() {
        return mode;
    }

    /** Switches the mode; leaving edit mode saves a changed order. */
    public void setMode(int mode, int position) {
        if (this.mode == 1 && mode == 0 && orderChanged) {
            for (int i = 0; i < members.size(); i++) {
                members.get(i).setOrder(i + 1);
            }
            DataManager.getInstance().getMemberService()
                    .updateMemberOrders(context, new ArrayList<>(members))
                    .compose(JZApp.<Integer>workerSThreadChange())
                    .subscribe();
            orderChanged = false;
        }
        this.mode = mode;
        notifyDataSetChanged();
    }

    /** Shows these members, or adds them after the shown ones when {@code append} is true. */
    public void setData(List<Member> data, boolean append) {
        if (!append) {
            members.clear();
        }
        if (data != null) {
            members.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (mode != 1) {
            return false;
        }
        members.add(toPosition, members.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        orderChanged = true;
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (15 * density);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int size = (int) (36 * density);
        JZImageView avatar = new JZImageView(context);
        row.addView(avatar, new LinearLayout.LayoutParams(size, size));
        TextView name = new TextView(context);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        name.setTextColor(0xFF333333);
        name.setPadding(pad, 0, pad, 0);
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView handle = new TextView(context);
        handle.setText("≡");
        handle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        handle.setTextColor(0xFF999999);
        row.addView(handle);
        return new BaseViewHolder(row);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        LinearLayout row = (LinearLayout) holder.itemView;
        Member member = members.get(position);
        ImageView avatar = (ImageView) row.getChildAt(0);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(JZImageView.parseColor(member.getColor()));
        avatar.setBackgroundDrawable(circle);
        avatar.setImageDrawable(new TextAvatarDrawable(member.getName(), 0xFFFFFFFF));
        ((TextView) row.getChildAt(1)).setText(member.getName());
        row.getChildAt(2).setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (mode == 0 && pos != RecyclerView.NO_POSITION) {
                    context.startActivity(AddMemberActivity.newIntent(context, members.get(pos)));
                }
            }
        });
    }
}
