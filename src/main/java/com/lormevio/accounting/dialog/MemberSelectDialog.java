/*
 * Bottom sheet listing members as rows, rebuilt by bindMembers after every change of mode, members
 * or selection. The selection lives in selectedMembers and is matched by memberId, not by Member
 * equality. Each notification hands the listener a new HashSet copy. In single mode, a tap
 * replaces the selection, reports it and closes the sheet. In multi mode, a tap toggles a member
 * and the OK button reports a non-empty selection. The switch flips the mode but keeps the current
 * selection.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Member;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Picks the members a record is for: in single mode one tap picks one member and closes; in
 * multi mode members are ticked and confirmed with OK. With no selection yet, the default members
 * (by id) are ticked.
 */
public class MemberSelectDialog extends BaseBottomDialog implements View.OnClickListener {

    /**
     * Any selectType other than TYPE_MULTI_MEMBER, including null, behaves as single mode.
     */
    public static final String TYPE_SINGLE_MEMBER = "TYPE_SINGLE_MEMBER";
    public static final String TYPE_MULTI_MEMBER = "TYPE_MULTI_MEMBER";

    public interface OnMembersSelectListener {
        void onMembersSelected(Set<Member> members);
    }

    private final OnMembersSelectListener listener;
    private final ViewGroup memberList;
    private final TextView typeSwitch;
    private final View okButton;
    private String selectType;
    private List<Member> members = new ArrayList<>();
    /**
     * Keeps members in the order they were added. Taps add a member only when its id is not
     * already selected, so taps never add a duplicate id.
     */
    private final Set<Member> selectedMembers = new LinkedHashSet<>();
    private List<String> defaultMemberIds = new ArrayList<>();

    public MemberSelectDialog(Context context, OnMembersSelectListener listener, String selectType) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_member_select);
        memberList = (ViewGroup) findViewById(R.id.member_list);
        typeSwitch = (TextView) findViewById(R.id.member_type_switch);
        okButton = findViewById(R.id.member_ok);
        typeSwitch.setOnClickListener(this);
        okButton.setOnClickListener(this);
        findViewById(R.id.member_close).setOnClickListener(this);
        // Also binds the rows once; the list is still empty at this point.
        setSelectType(selectType);
    }

    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
        boolean multi = TYPE_MULTI_MEMBER.equals(selectType);
        // The switch label names the mode that a tap on it leads to, and OK is shown only in multi
        // mode.
        typeSwitch.setText(multi ? R.string.member_select_single : R.string.member_select_multi);
        okButton.setVisibility(multi ? View.VISIBLE : View.GONE);
        bindMembers();
    }

    public void setMembers(List<Member> members) {
        // Copies the list, so later changes to the caller's list do not change the rows.
        this.members = members == null ? new ArrayList<Member>() : new ArrayList<>(members);
        bindMembers();
    }

    /**
     * Replaces the selection without notifying the listener.
     */
    public void setSelectedMembers(Set<Member> selected) {
        selectedMembers.clear();
        if (selected != null) {
            selectedMembers.addAll(selected);
        }
        bindMembers();
    }

    /**
     * The member ids ticked when nothing is selected yet.
     */
    public void setDefaultMembers(List<String> memberIds) {
        // Keeps the caller's list itself rather than a copy.
        this.defaultMemberIds = memberIds == null ? new ArrayList<String>() : memberIds;
        // Defaults apply only when nothing is selected, and they are matched against the members
        // set so far. Call setMembers first, or nothing is picked.
        if (selectedMembers.isEmpty()) {
            for (Member member : members) {
                if (defaultMemberIds.contains(member.getMemberId())) {
                    selectedMembers.add(member);
                    // In single mode, only the first matching member in list order is picked.
                    if (!TYPE_MULTI_MEMBER.equals(selectType)) {
                        break;
                    }
                }
            }
            // The listener hears of the defaults only when at least one member matched.
            if (!selectedMembers.isEmpty() && listener != null) {
                listener.onMembersSelected(new HashSet<>(selectedMembers));
            }
        }
        bindMembers();
    }

    private void bindMembers() {
        memberList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final Member member : members) {
            View item = inflater.inflate(R.layout.list_member_select_item, memberList, false);
            ((TextView) item.findViewById(R.id.member_name)).setText(member.getName());
            ((ImageView) item.findViewById(R.id.member_check)).setVisibility(
                    isSelected(member) ? View.VISIBLE : View.INVISIBLE);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMemberClicked(member);
                }
            });
            memberList.addView(item);
        }
    }

    /**
     * Matches by memberId, so a Member object that is not equal to the stored one still counts as
     * selected.
     */
    private boolean isSelected(Member member) {
        for (Member selected : selectedMembers) {
            if (selected.getMemberId().equals(member.getMemberId())) {
                return true;
            }
        }
        return false;
    }

    private void onMemberClicked(Member member) {
        if (TYPE_MULTI_MEMBER.equals(selectType)) {
            if (isSelected(member)) {
                // Loops over a copy so that removing from the set during the loop does not throw.
                // Every entry with the tapped id is removed, including duplicates passed in
                // through setSelectedMembers.
                for (Member selected : new ArrayList<>(selectedMembers)) {
                    if (selected.getMemberId().equals(member.getMemberId())) {
                        selectedMembers.remove(selected);
                    }
                }
            } else {
                selectedMembers.add(member);
            }
            bindMembers();
        } else {
            // Single mode: the selection is redrawn and reported before the sheet closes.
            selectedMembers.clear();
            selectedMembers.add(member);
            bindMembers();
            if (listener != null) {
                listener.onMembersSelected(new HashSet<>(selectedMembers));
            }
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.member_type_switch) {
            setSelectType(TYPE_MULTI_MEMBER.equals(selectType) ? TYPE_SINGLE_MEMBER : TYPE_MULTI_MEMBER);
        } else if (id == R.id.member_ok) {
            // OK with nothing ticked does nothing and leaves the sheet open.
            if (selectedMembers.isEmpty()) {
                return;
            }
            if (listener != null) {
                listener.onMembersSelected(new HashSet<>(selectedMembers));
            }
            dismiss();
        } else if (id == R.id.member_close) {
            dismiss();
        }
    }
}
