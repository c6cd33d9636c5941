/*
 * Shows a multi-select list of text chips. Selection is kept as a set of item positions, separate
 * from the view holders. A tap flips the holder's flag and adds or removes its position, and every
 * bind rebuilds the flag and the chip border from the set. When collapsed, at most eight chips are
 * shown, and positions past that keep their selection; selectAll and clearSelection refresh the
 * whole list but do not call the listener, which only taps do.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 表单标签多选列表
 */

public class FilterChipAdapter extends RecyclerView.Adapter {

    private final Context context;

    /**
     * The constructor fills its own collections, so later changes to the caller's list or set do
     * not reach the adapter.
     */
    private List<String> items = new ArrayList<>();

    private Set<Integer> selectedPositions = new HashSet<>(); //被选中项的位置


    /**
     * When true and there are more than 8 items, getItemCount reports 8.
     */
    private  boolean collapsed;

    private SelectionListener listener; //选中状态改变回调

    public FilterChipAdapter(Context context, List<String> items, Set<Integer> selectedPositions) {
        this(context, items, selectedPositions, false);
    }

    public FilterChipAdapter(Context context, List<String> items, Set<Integer> selectedPositions, boolean collapsed) {
        this.context = context;
        this.items.addAll(items);
        this.selectedPositions.addAll(selectedPositions);
        this.collapsed = collapsed;
    }

    public void setOnChangeListener(SelectionListener listener) {
        this.listener = listener;
    }


    public void toggleCollapsed() {
        collapsed = !collapsed;
        notifyDataSetChanged();
    }

    public void setCollapsed(boolean collapsed){
        this.collapsed = collapsed;
        notifyDataSetChanged();
    }



    public  boolean isCollapsed(){
        return collapsed;
    }

    /**
     * 是否全选
     */
    public boolean isAllSelected() {
        // Compares counts only: with 3 items and selected positions {0,1,2} it is true, and it is
        // also true when both are empty.
        return items.size() == selectedPositions.size();
    }

    /**清空选择项*/
    public void clearSelection(){
        selectedPositions.clear();
        notifyDataSetChanged();
    }

       /**全选*/
    public void selectAll(){
        int itemCount = items.size();
        for(int index = 0; index < itemCount;index++){
            selectedPositions.add(index);
        }
        notifyDataSetChanged();
    }

    /**获取选择项的位置*/
    public Set<Integer> getSelectedPositions(){
        // Returns the adapter's own set, not a copy; changing it changes the selection without a
        // refresh.
        return selectedPositions;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        return createFilterViewHolder(parent,viewType);
    }

    @NonNull
    public FilterViewHolder createFilterViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_form_filter, parent, false);
        final FilterViewHolder holder = new FilterViewHolder(view);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time so it stays correct after the holder is reused.
                int position = holder.getAdapterPosition();
                holder.selected = !holder.selected;
                if (holder.selected) {
                    selectedPositions.add(position);
                } else {
                    selectedPositions.remove(position);
                }

                // Rebinding this one chip redraws its border from the updated set.
                notifyItemChanged(position);
                if (listener != null) {
                    listener.onChanged();
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindFilterViewHolder((FilterViewHolder) holder,position);
    }


    public void bindFilterViewHolder(@NonNull FilterViewHolder holder, int position){
        holder.textView.setText(items.get(position));
        // The flag is reset from the set here, since a recycled holder may still carry another
        // chip's flag.
        holder.selected = selectedPositions.contains(position);

        GradientDrawable drawable;
        if (holder.selected) {
            drawable = AppUtils.strokeRoundRectDrawable(context,R.color.skin_color_divider,R.color.skin_color_text_third, 2);
        } else {
            drawable =  AppUtils.roundRectDrawable(context,R.color.skin_color_divider,2);
        }
        holder.textView.setBackgroundDrawable(drawable);
    }

    @Override
    public int getItemCount() {
        // For example, 12 items while collapsed give 8 rows, and 5 items give 5 either way.
        return collapsed && items.size() > 8 ? 8 : items.size();
    }


    /**
     * selected mirrors whether this chip's position was in the set at the last bind or tap.
     */
    public class FilterViewHolder extends RecyclerView.ViewHolder {

        boolean selected;
        TextView textView;


        public FilterViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.tv);
        }
    }

    public interface SelectionListener {
        void onChanged();
    }
}
