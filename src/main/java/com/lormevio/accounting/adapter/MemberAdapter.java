/*
 * Lists members as padded TextViews built in code. setData and setMode both rebind the whole list:
 * setData replaces or extends the members, and setMode changes the mode and the highlighted row
 * together. A row is highlighted through the view's selected state. A tap starts AddMemberActivity
 * for that member only while the mode is 0.
 */
package com.lormevio.accounting.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.jz.member.AddMemberActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's members, one row each. Mode 0 opens a tapped member for editing; mode 1 is the
 * list's edit state, where taps do not open anything.
 */
public class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.Holder> {
    private final RecyclerView recyclerView;
    private final List<Member> members = new ArrayList<>();
    private int mode;
    /**
     * A value of -1 matches no row, so nothing is highlighted.
     */
    private int selectedPosition = -1;

    public MemberAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode, int position) {
        this.mode = mode;
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public void setData(List<Member> data, boolean append) {
        // When not appending, a null list leaves the adapter empty.
        if (!append) {
            members.clear();
        }
        if (data != null) {
            members.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Converts 16 dp to pixels: at a density of 2.0 this gives 32.
        int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final Member member = members.get(position);
        holder.name.setText(member.getName());
        // Set on every bind so that a recycled row does not keep an old highlight.
        holder.name.setSelected(position == selectedPosition);
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In any mode other than 0, a tap does nothing.
                if (mode == 0) {
                    v.getContext().startActivity(AddMemberActivity.newIntent(recyclerView.getContext(), member));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(View itemView) {
            super(itemView);
            // The row view is itself the TextView, so no child lookup is needed.
            name = (TextView) itemView;
        }
    }
}
