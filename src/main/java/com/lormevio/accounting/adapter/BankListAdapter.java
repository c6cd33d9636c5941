/*
 * Builds a bank picker list of section-title rows and bank rows, preceded by one search row once a
 * header has been added. setBankData flattens the bank records into that list. getItemViewType and
 * getLayoutId pick a layout per row, and bindViewHolder shifts adapter positions past the header
 * before binding. Tapping the search row opens BankSearchActivity, and tapping a bank posts it on
 * the app event bus and finishes the hosting Activity. findSectionPosition maps an index letter to
 * the adapter position of its row so the list can jump there.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BankAccount;
import com.lormevio.accounting.db.BankData;
import com.lormevio.accounting.event.DataHolder;
import com.lormevio.accounting.jz.BankSearchActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class BankListAdapter extends BaseRecyclerAdapter{

    /**
     * View type for the search row, kept apart from the ordinals 0 and 1 used by ItemType.
     */
    private static final int SEARCH_VIEW_TYPE = 16;
    private Activity activity;
    // 首字母列表
    private List<String> sectionLetters = new ArrayList<>();
    // 搜索条也作为一个item，占据一行position
    private LinearLayout headerLayout;
    private List<BankAccount> items =  new ArrayList<>();


    public enum ItemType{
        ITEM_TYPE_CHARACTER,
        ITEM_TYPE_BANK
    }

    public BankListAdapter(Context context) {
        super(context);
        // The context must be an Activity because a bank tap finishes it; any other context fails
        // here with ClassCastException.
        activity = (Activity) context;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder) holder, position);
    }

    /**
     * 总数为数据集+头部数
     * @return
     */
    @Override
    public int getItemCount() {
        // The header count is 0 or 1, so the search row adds at most one position.
        return items.size()+getHeaderCount();
    }

    public void setBankData(List<BankData> data){
        // Appends without clearing, so a second call duplicates rows and section letters.
        // Common-use banks (flag "1") are listed first under the common section and then again
        // under their own letter.
        items.add(new BankAccount("常用", ItemType.ITEM_TYPE_CHARACTER.ordinal()));
        sectionLetters.add("常");
        for (int i = 0;i < data.size();i++){
            if(data.get(i).getIsCommonUse().equals("1")){
                BankData bank = data.get(i);
                items.add(new BankAccount(bank.getBankName(), ItemType.ITEM_TYPE_BANK.ordinal(),bank.getIsCommonUse().equals("1"),bank.getBankIcon(),bank.getBankId()));
            }
        }
        for (int i=0;i<data.size();i++){
            String bankName=data.get(i).getBankName();
            String bankABCName = data.get(i).getAlifName();
            String logo = data.get(i).getBankIcon();
            String isCommonBank = data.get(i).getIsCommonUse();
            String bankId = data.get(i).getBankId();
            // A title row is added the first time a letter is seen. Banks therefore stay under the
            // right title only when the input is already grouped by letter; a bank whose letter
            // appeared earlier is appended after the latest title.
            if (!sectionLetters.contains(bankABCName)){
                sectionLetters.add(bankABCName);
                items.add(new BankAccount(bankABCName,ItemType.ITEM_TYPE_CHARACTER.ordinal()));
            }
            items.add(new BankAccount(bankName,ItemType.ITEM_TYPE_BANK.ordinal(),isCommonBank.equals("1"),logo,bankId));
        }
        addData(items);
    }

    @Override
    public void bindData(BaseViewHolder holder, Object item, int position) {
        bindItem(holder, (BankAccount) item, position);
    }

    @Override
    public int getItemViewType(int position) {
        int itemViewType;
        if (position < getHeaderCount()){
            itemViewType = SEARCH_VIEW_TYPE;
        }else {
            // The row type is the stored ItemType ordinal of the item at the shifted position.
            itemViewType = items.get(position - getHeaderCount()).getType();
        }
        return itemViewType;
    }

    @Override
    public int getLayoutId(int viewType) {
        int layout = 0;
        if (viewType == ItemType.ITEM_TYPE_CHARACTER.ordinal()){
            layout = R.layout.item_charater;
        }else if (viewType ==  ItemType.ITEM_TYPE_BANK.ordinal()){
            layout = R.layout.item_bank;
        }
        else {
            // Any type other than the two ordinals, which here means SEARCH_VIEW_TYPE, inflates
            // the search bar layout rather than using headerLayout.
            layout = R.layout.head_search_view;
        }
        return layout;
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, int adapterPosition) {
        // With a header, adapter position 0 becomes -1 and is treated as the search row. Section
        // rows get no click listener, and because they have their own view type, a holder carrying
        // a bank listener is never reused for them.
        int position = adapterPosition-getHeaderCount();
        super.bindViewHolder(holder, position);
        if (position < 0 || position >= items.size()){
            // 点击进入搜索界面
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, BankSearchActivity.class));
                }
            });
        } else if(items.get(position).getType() == ItemType.ITEM_TYPE_BANK.ordinal()){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the chosen BankAccount to subscribers and closes the picker.
                    JZApp.getEBus().post(new DataHolder(items.get(position)));
                    activity.finish();
                }
            });
        }
    }

    public void bindItem(BaseViewHolder holder, BankAccount data, int position) {
        if(data.getType() == ItemType.ITEM_TYPE_CHARACTER.ordinal()){
            holder.setText(R.id.tv_character, data.getName());
        }
        else if(data.getType() ==  ItemType.ITEM_TYPE_BANK.ordinal()){
                holder.setText(R.id.tv_bank_name,data.getName());
                JZImageView bankView = holder.findView(R.id.iv_bank_icon);
                bankView.setImageName(data.getIcon());
        }
    }





    public void addHeaderView(View headerView) {
        addHeaderView(headerView, 0);
    }

    public void addHeaderView(View header, int index) {
        ensureHeaderLayout();
        // An index outside 0 to the current child count is ignored without any notice.
        if (index < 0 || index > headerLayout.getChildCount()) {
            return;
        }
        headerLayout.addView(header, index);
        notifyDataSetChanged();
    }

    /**
     * 头部布局存在时计为一项，否则为0
     */
    public int getHeaderCount() {
        // Becomes 1 once addHeaderView has created the layout, and nothing sets it back to 0.
        return headerLayout == null ? 0 : 1;
    }

    private void ensureHeaderLayout() {
        if (headerLayout == null) {
            headerLayout = new LinearLayout(context);
            headerLayout.setOrientation(LinearLayout.VERTICAL);
            headerLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        }
    }


    /**
     * 获取字母索引首个出现位置
     * @param indexStr
     * @return
     */
    public int findSectionPosition(String indexStr) {
        if (sectionLetters.contains(indexStr)) {
            // Returns the first row whose name contains the string. A bank row earlier in the list
            // whose name contains it would be returned instead of the title. With a header, the
            // common section title at list index 0 gives 1, and letters not in sectionLetters give
            // -1.
            for (int i = 0; i < items.size(); i++) {
                if(items.get(i).getName().contains(indexStr)){
                    return i + getHeaderCount();
                }
            }
        }
        return -1;
    }

    /**
     * Orders strings by their upper-cased first character: characters outside A to Z sort before
     * letters, and letters sort by character code.
     */
    private class BankNameComparator implements Comparator{

        @Override
        public int compare(Object o1, Object o2) {
            String first=(String)o1;
            String last=(String)o2;
            return compareInitials(first, last);
        }
        public int compareInitials(String first ,String last){
            String one=(""+first.charAt(0)).toUpperCase();
            String two=(""+last.charAt(0)).toUpperCase();
            // The hash of a one-character string equals that character's code, so these are plain
            // code points. '#' against 'B' returns -1, and 'C' against 'A' returns 2. An empty
            // string throws on charAt(0).
            int firstCode = one.hashCode();
            int lastCode = two.hashCode();

            boolean firstNotLetter=firstCode<"A".hashCode() || firstCode > "Z".hashCode();
            boolean lastNotLetter=lastCode<"A".hashCode() || lastCode > "Z".hashCode();
            return (firstNotLetter&&!lastNotLetter) ? -1 : (!firstNotLetter&&lastNotLetter) ? 1 : firstCode-lastCode;
        }
    }
}
