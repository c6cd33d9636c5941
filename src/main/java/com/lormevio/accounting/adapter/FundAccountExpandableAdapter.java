/*
 * Feeds an expandable list with top-level fund accounts as groups and their sub-accounts as
 * children. Child lists sit in childrenMap under the group's position in groups, so both must come
 * from the same setData call to stay aligned. Group rows show the icon, the name, a joined list of
 * child names and an up or down arrow that follows the expand state. Child rows show only the
 * icon, the name and a divider.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.ui.JZImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 资金账户可折叠adapter
 */
public class FundAccountExpandableAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private List<FundAccount> groups;
    /**
     * Keyed by group index, not by account id. A group with no entry counts as having no children.
     */
    private Map<Integer, List<FundAccount>> childrenMap;

    public FundAccountExpandableAdapter(Context context) {
        this.context = context;
        groups = new ArrayList<>();
        childrenMap = new HashMap<>();
    }

    /**
     * Both collections are cleared before copying, so no stale group or child list survives. The
     * child lists themselves are the caller's objects.
     */
    public void setData(List<FundAccount> groupItems, Map<Integer, List<FundAccount>> childItems) {
        groups.clear();
        childrenMap.clear();
        groups.addAll(groupItems);
        childrenMap.putAll(childItems);
        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list, so changes made through it alter the adapter's data
     * directly.
     */
    public List<FundAccount> getGroups() {
        return groups;
    }

    public Map<Integer, List<FundAccount>> getChildrenMap() {
        return childrenMap;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int i) {
        // A missing map entry means zero children.
        List<FundAccount> fundAccounts = childrenMap.get(i);
        return fundAccounts == null ? 0 : fundAccounts.size();
    }

    @Override
    public Object getGroup(int i) {
        return groups.get(i);
    }

    @Override
    public Object getChild(int i, int i1) {
        List<FundAccount> fundAccounts = childrenMap.get(i);
         // Returns null when the group has no child list.
         return fundAccounts == null ? null : fundAccounts.get(i1);
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public long getChildId(int i, int i1) {
        // Example: group 2, child 3 gives 100 * 2 + 3 + 1 = 204.
        return 100 * i + i1 + 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int i, boolean isExpand, View view, ViewGroup viewGroup) {
        // A recycled view is reused, so every child view below is reset on each call.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_top_parent_fund, viewGroup, false);
        }
        FundAccount fundAccount = groups.get(i);
        JZImageView itemIcon = (JZImageView) view.findViewById(R.id.fund_ic);
        TextView itemTv = (TextView) view.findViewById(R.id.fund_name);
        TextView childTv = (TextView) view.findViewById(R.id.tv_children);
        ImageView indicator = (ImageView) view.findViewById(R.id.indicator);
        View bottom_div = view.findViewById(R.id.bottom_div);
        View top_div = view.findViewById(R.id.top_div);
        String colorIcon = fundAccount.getColorIcon();
        itemIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(colorIcon));

        itemTv.setText(fundAccount.getAccountName());
        // Base dividers: the bottom one is hidden on the last group, and the top one shows only on
        // the first group.
        bottom_div.setVisibility(i == getGroupCount() - 1 ? View.INVISIBLE : View.VISIBLE);
        top_div.setVisibility(i == 0 ? View.VISIBLE : View.INVISIBLE);

        // An expanded group hides its bottom divider so its children follow directly. A collapsed
        // group shows it again unless it is the last group.
        if (isExpand) {
            bottom_div.setVisibility(View.INVISIBLE);
            indicator.setImageResource(R.drawable.ic_triangle_up);
        } else {
            if (i != getGroupCount() - 1) {
                bottom_div.setVisibility(View.VISIBLE);
            }
            indicator.setImageResource(R.drawable.ic_triangle_down);
        }

        List<FundAccount> children = childrenMap.get(i);
        if (children != null && children.size() > 0) {
            childTv.setVisibility(View.VISIBLE);
            // Builds names each followed by 、 and then drops the final separator. Example:
            // children A and B give "A、B". The size check keeps the builder non-empty before the
            // substring.
            StringBuilder sb = new StringBuilder();
            for (FundAccount c : children) {
                sb.append(c.getAccountName() + "、");
            }
            childTv.setText(sb.substring(0, sb.length() - 1));
            // The arrow shows only for groups that have something to expand.
            indicator.setVisibility(View.VISIBLE);
        } else {
            childTv.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public View getChildView(int i, final int i1, boolean b, View view, final ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_secondary_parent_fund, viewGroup, false);
        }
        JZImageView itemIcon = (JZImageView) view.findViewById(R.id.fund_ic);
        TextView itemTv = (TextView) view.findViewById(R.id.fund_name);
        // The list view asks for child views only within getChildrenCount, so a group reaching
        // here has a non-null list.
        List<FundAccount> children = childrenMap.get(i);
        FundAccount fundAccount = children.get(i1);
        itemIcon.setImageName(fundAccount.getColorIcon());
        itemTv.setText(fundAccount.getAccountName());
        // The last child hides its bottom divider.
        view.findViewById(R.id.bottom_div).setVisibility(i1 == children.size() - 1 ? View.GONE : View.VISIBLE);

        return view;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }
}
