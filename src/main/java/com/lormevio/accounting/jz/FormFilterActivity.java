/*
 * Lets the user narrow a report by picking account books, members and income and expense bill
 * types from four chip grids, then returns the picks as an activity result. A caller builds the
 * launch intent with getStartIntent, passing the full list and the currently chosen subset for
 * each group. onCreate reads these back and closes at once if any list is absent. createAdapters
 * turns each full list into chip labels and preselected positions, and every chip change goes
 * through updateSelectAllButtons so the three select-all labels match the adapters. submitFilter
 * maps selected positions back to the full lists and returns them under the public keys, with a
 * flag saying whether every bill type is chosen.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FilterChipAdapter;
import com.lormevio.accounting.data.FormBillType;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FormFilterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Public keys carry the caller's current selections into this screen and the user's final
     * picks back out in the result intent; KEY_BILL_ALL is written only into the result.
     */
    public static final String KEY_BOOKS = "PARAM_BOOKS";
    public static final String KEY_MEMBERS = "PARAM_MEMBERS";
    public static final String KEY_BILL_IN = "PARAM_BILL_IN";
    public static final String KEY_BILL_OUT = "PARAM_BILL_OUT";
    public static final String KEY_BILL_ALL = "PARAM_BILL_ALL";

    /**
     * Private keys carry the full lists each chip grid is built from; only getStartIntent writes
     * them.
     */
    private static final String KEY_USER_BOOKS = "PARAM_USER_BOOKS";
    private static final String KEY_USER_MEMBERS = "PARAM_USER_MEMBERS";
    private static final String KEY_USER_BILL_IN = "PARAM_USER_BILL_IN";
    private static final String KEY_USER_BILL_OUT = "PARAM_USER_BILL_OUT";

    private FilterChipAdapter bookAdapter;
    private FilterChipAdapter memberAdapter;
    private FilterChipAdapter billInAdapter;
    private FilterChipAdapter billOutAdapter;

    /**
     * Full lists for the four grids; chip position i in a grid stands for element i of its list,
     * which is how submitFilter turns positions back into objects.
     */
    private ArrayList<AccountBook> userBooks;
    private ArrayList<FormMember> userMembers;
    private ArrayList<FormBillType> userBillIn;
    private ArrayList<FormBillType> userBillOut;


    /**
     * Items chosen when the screen opened; createAdapters reads them only to decide which chips
     * start selected.
     */
    private ArrayList<AccountBook> selectedBooks;
    private ArrayList<FormMember> selectedMembers;
    private ArrayList<FormBillType> selectedBillIn;
    private ArrayList<FormBillType> selectedBillOut;

    @Override
    protected boolean shouldSetBackground() {
        return false;
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    /**
     * Each list goes into the intent only when it is an ArrayList, the type
     * putParcelableArrayListExtra takes. A null or any other List kind is left out, and
     * readIntentExtras then finds it missing and closes the screen. Elements are written as
     * Parcelable, so each element type must implement it.
     */
    public static final Intent getStartIntent(Context context, List<AccountBook> books, List<AccountBook> userBooks,
                                 List<FormMember> members, List<FormMember> userMembers,
                                 List<FormBillType> billIn, List<FormBillType> userBillIn,
                                 List<FormBillType> billOut, List<FormBillType> userBillOut) {
        Intent intent = new Intent(context, FormFilterActivity.class);
        if (books instanceof ArrayList)
            intent.putParcelableArrayListExtra(KEY_BOOKS, (ArrayList<? extends Parcelable>) books);
        if (userBooks instanceof ArrayList)
            intent.putParcelableArrayListExtra(KEY_USER_BOOKS, (ArrayList<? extends Parcelable>) userBooks);
        if (members instanceof ArrayList)
            intent.putParcelableArrayListExtra(KEY_MEMBERS, (ArrayList<? extends Parcelable>) members);
        if (userMembers instanceof ArrayList)
            intent.putParcelableArrayListExtra(KEY_USER_MEMBERS, (ArrayList<? extends Parcelable>) userMembers);
        if (billIn instanceof ArrayList)
            intent.putParcelableArrayListExtra(KEY_BILL_IN, (ArrayList<? extends Parcelable>) billIn);
        if (userBillIn instanceof ArrayList)
            intent.putParcelableArrayListExtra(KEY_USER_BILL_IN, (ArrayList<? extends Parcelable>) userBillIn);
        if (billOut instanceof ArrayList)
            intent.putParcelableArrayListExtra(KEY_BILL_OUT, (ArrayList<? extends Parcelable>) billOut);
        if (userBillOut instanceof ArrayList)
            intent.putParcelableArrayListExtra(KEY_USER_BILL_OUT, (ArrayList<? extends Parcelable>) userBillOut);

        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_filter);
        readIntentExtras();
        // readIntentExtras calls finish() when any list is missing; returning here keeps the view
        // setup from reading those null lists.
        if (isFinishing()) {
            return;
        }
        initViews();
        applyStatusBarPadding();
    }

    /**
     * Public keys fill the selected fields and private keys fill the user fields; a missing extra
     * comes back as null, which leads to the toast and finish().
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        selectedBooks = intent.getParcelableArrayListExtra(KEY_BOOKS);
        userBooks = intent.getParcelableArrayListExtra(KEY_USER_BOOKS);
        selectedMembers = intent.getParcelableArrayListExtra(KEY_MEMBERS);
        userMembers = intent.getParcelableArrayListExtra(KEY_USER_MEMBERS);
        selectedBillIn = intent.getParcelableArrayListExtra(KEY_BILL_IN);
        selectedBillOut = intent.getParcelableArrayListExtra(KEY_BILL_OUT);
        userBillIn = intent.getParcelableArrayListExtra(KEY_USER_BILL_IN);
        userBillOut = intent.getParcelableArrayListExtra(KEY_USER_BILL_OUT);

        if (selectedBooks == null || userBooks == null || selectedMembers == null ||
                userMembers == null || selectedBillIn == null || userBillIn == null ||
                selectedBillOut == null || userBillOut == null) {
            showToast("数据加载中..");
            finish();
        }
    }

    /**
     * Wires the click handlers and sets up four four-column grids. createAdapters must run before
     * setAdapter, because it is what creates the adapters.
     */
    private void initViews() {
        findViewById(R.id.view_close).setOnClickListener(this);
        findViewById(R.id.btn_reset).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);

        findViewById(R.id.btn_sel_book).setOnClickListener(this);
        findViewById(R.id.btn_sel_member).setOnClickListener(this);
        findViewById(R.id.btn_sel_bill).setOnClickListener(this);

        findViewById(R.id.bill_out_expend).setOnClickListener(this);
        findViewById(R.id.bill_in_expend).setOnClickListener(this);
        findViewById(R.id.member_expend).setOnClickListener(this);
        findViewById(R.id.book_expend).setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_book);
        RecyclerView rvMember = (RecyclerView) findViewById(R.id.rv_member);
        RecyclerView rvBillOut = (RecyclerView) findViewById(R.id.rv_bill_out);
        RecyclerView rvBillIn = (RecyclerView) findViewById(R.id.rv_bill_in);


        // With four columns, more than 8 chips needs a third row, and that is the point at which
        // createAdapters shows a group's expand arrow.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        rvMember.setLayoutManager(new GridLayoutManager(this, 4));
        rvBillOut.setLayoutManager(new GridLayoutManager(this, 4));
        rvBillIn.setLayoutManager(new GridLayoutManager(this, 4));

        recyclerView.setNestedScrollingEnabled(false);
        rvMember.setNestedScrollingEnabled(false);
        rvBillOut.setNestedScrollingEnabled(false);
        rvBillIn.setNestedScrollingEnabled(false);

        // One decoration instance is shared by all four grids; it adds 15dp below and 12dp to the
        // right of every chip, converted to pixels on each call.
        RecyclerView.ItemDecoration decoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.bottom = AppUtils.dpToPx(asContext(), 15.0F);
                outRect.right = AppUtils.dpToPx(asContext(), 12.0F);
            }
        };

        recyclerView.addItemDecoration(decoration);
        rvMember.addItemDecoration(decoration);
        rvBillOut.addItemDecoration(decoration);
        rvBillIn.addItemDecoration(decoration);

        createAdapters();
        recyclerView.setAdapter(bookAdapter);
        rvMember.setAdapter(memberAdapter);
        rvBillOut.setAdapter(billOutAdapter);
        rvBillIn.setAdapter(billInAdapter);
    }

    /**
     * Builds the four adapters one group at a time. Each chip label is the item's name, and
     * position i is preselected when the matching selected list contains that item, which depends
     * on the item's equals. For example, userBooks [A, B, C] with selectedBooks [C] gives labels
     * A, B, C and preselected set {2}. The datas and selected collections are reused and cleared
     * between groups. A group's arrow is shown only for more than 8 items; with exactly 8 it is
     * INVISIBLE, so it still takes up its space.
     */
    private void createAdapters() {
        List<String> datas = new ArrayList<>();
        Set<Integer> selected = new HashSet<>();

        //账本
        for (int i = 0; i < userBooks.size(); i++) {
            AccountBook book = userBooks.get(i);
            datas.add(book.getName());
            if (selectedBooks.contains(book)) {
                selected.add(i);
            }
        }
        findViewById(R.id.book_expend).setVisibility(datas.size() > 8 ? View.VISIBLE : View.INVISIBLE);
        bookAdapter = new FilterChipAdapter(this, datas, selected, true);
        datas.clear();
        selected.clear();

        //成员
        for (int i = 0; i < userMembers.size(); i++) {
            FormMember member = userMembers.get(i);
            datas.add(member.name);
            if (selectedMembers.contains(member)) {
                selected.add(i);
            }
        }
        findViewById(R.id.member_expend).setVisibility(datas.size() > 8 ? View.VISIBLE : View.INVISIBLE);
        memberAdapter = new FilterChipAdapter(this, datas, selected, true);
        datas.clear();
        selected.clear();

        //支出
        for (int i = 0; i < userBillOut.size(); i++) {
            FormBillType billType = userBillOut.get(i);
            datas.add(billType.name);
            if (selectedBillOut.contains(billType)) {
                selected.add(i);
            }
        }
        findViewById(R.id.bill_out_expend).setVisibility(datas.size() > 8 ? View.VISIBLE : View.INVISIBLE);
        billOutAdapter = new FilterChipAdapter(this, datas, selected, true);
        datas.clear();
        selected.clear();

        //收入
        for (int i = 0; i < userBillIn.size(); i++) {
            FormBillType billType = userBillIn.get(i);
            datas.add(billType.name);
            if (selectedBillIn.contains(billType)) {
                selected.add(i);
            }
        }
        findViewById(R.id.bill_in_expend).setVisibility(datas.size() > 8 ? View.VISIBLE : View.INVISIBLE);
        billInAdapter = new FilterChipAdapter(this, datas, selected, true);

        // One listener serves all four adapters, because a change in any group can flip one of the
        // select-all labels.
        FilterChipAdapter.SelectionListener listener = new FilterChipAdapter.SelectionListener() {
            @Override
            public void onChanged() {
                updateSelectAllButtons();
            }
        };

        bookAdapter.setOnChangeListener(listener);
        memberAdapter.setOnChangeListener(listener);
        billInAdapter.setOnChangeListener(listener);
        billOutAdapter.setOnChangeListener(listener);

        // Run once here so the labels match the preselected chips before any user input.
        updateSelectAllButtons();
    }

    /**
     * Each label reads 取消 when its group is fully selected and 全选 otherwise. The bill button
     * covers two adapters, so it reads 取消 only when the income and expense groups are both fully
     * selected.
     */
    private void updateSelectAllButtons() {
        TextView btnSelBook = (TextView) findViewById(R.id.btn_sel_book);
        TextView btnSelMember = (TextView) findViewById(R.id.btn_sel_member);
        TextView btnSelBill = (TextView) findViewById(R.id.btn_sel_bill);

        if (bookAdapter.isAllSelected()) {
            btnSelBook.setText("取消");
        } else {
            btnSelBook.setText("全选");
        }

        if (memberAdapter.isAllSelected()) {
            btnSelMember.setText("取消");
        } else {
            btnSelMember.setText("全选");
        }

        if (billOutAdapter.isAllSelected() && billInAdapter.isAllSelected()) {
            btnSelBill.setText("取消");
        } else {
            btnSelBill.setText("全选");
        }
    }

    /**
     * With the immersive status bar, the fl view gets top padding equal to the status bar height
     * so content starts below it; otherwise its padding is cleared to zero.
     */
    private void applyStatusBarPadding() {
        View view = findViewById(R.id.fl);
        if (useImmersiveStatusBar()) {
            view.setPadding(0, AppUtils.getStatusBarHeight(asContext()), 0, 0);
        } else {
            view.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_close:
                finish();
                // Zero for both animation resources closes the screen with no transition
                // animation.
                overridePendingTransition(0, 0);
                break;

            // Reset skips all validation and returns the full lists as though everything were
            // chosen.
            case R.id.btn_reset:
                submitFilter(true);
                break;

            case R.id.btn_ok:
                EventTracker.trackEvent(this, "reporyform_select_finish", "报表-筛选完成");
                submitFilter(false);
                break;

            // Toggles the group. A fully selected group is cleared; otherwise every chip is
            // selected and the grid is expanded so all chips show, with the arrow at 180 degrees
            // for the expanded state. The label is set directly here as well.
            case R.id.btn_sel_book: {
                TextView btnSelBook = (TextView) view;
                if (bookAdapter != null) {
                    if (bookAdapter.isAllSelected()) {
                        bookAdapter.clearSelection();
                        btnSelBook.setText("全选");
                    } else {
                        bookAdapter.selectAll();
                        bookAdapter.setCollapsed(false);
                        View v = findViewById(R.id.book_expend);
                        v.setRotation(bookAdapter.isCollapsed() ? 0 : 180);
                        btnSelBook.setText("取消");
                    }
                }
            }
            break;

            case R.id.btn_sel_member: {
                TextView btnSelMember = (TextView) view;
                if (memberAdapter != null) {
                    if (memberAdapter.isAllSelected()) {
                        memberAdapter.clearSelection();
                        btnSelMember.setText("全选");
                    } else {
                        memberAdapter.selectAll();
                        memberAdapter.setCollapsed(false);
                        View v = findViewById(R.id.member_expend);
                        v.setRotation(memberAdapter.isCollapsed() ? 0 : 180);
                        btnSelMember.setText("取消");
                    }
                }
            }
            break;

            // Income and expense toggle together. Both are cleared only when both are fully
            // selected; if either is partial, both are filled and expanded.
            case R.id.btn_sel_bill: {
                TextView btnSelBill = (TextView) view;
                if (billInAdapter != null && billOutAdapter != null) {
                    if (billInAdapter.isAllSelected() && billOutAdapter.isAllSelected()) {
                        billInAdapter.clearSelection();
                        billOutAdapter.clearSelection();
                        btnSelBill.setText("全选");
                    } else {
                        billOutAdapter.selectAll();
                        billInAdapter.selectAll();
                        billOutAdapter.setCollapsed(false);
                        billInAdapter.setCollapsed(false);
                        View billOutArrow = findViewById(R.id.bill_out_expend);
                        View billInArrow = findViewById(R.id.bill_in_expend);
                        billOutArrow.setRotation(billOutAdapter.isCollapsed() ? 0 : 180);
                        billInArrow.setRotation(billInAdapter.isCollapsed() ? 0 : 180);
                        btnSelBill.setText("取消");
                    }
                }
            }
            break;

            // Rotation 0 marks a collapsed grid and 180 an expanded one, the same rule the
            // select-all branches use.
            case R.id.bill_out_expend:
                if (billOutAdapter != null) {
                    billOutAdapter.toggleCollapsed();
                    view.setRotation(billOutAdapter.isCollapsed() ? 0 : 180);
                }
                break;

            case R.id.bill_in_expend:
                if (billInAdapter != null) {
                    billInAdapter.toggleCollapsed();
                    view.setRotation(billInAdapter.isCollapsed() ? 0 : 180);
                }
                break;

            case R.id.member_expend:
                if (memberAdapter != null) {
                    memberAdapter.toggleCollapsed();
                    view.setRotation(memberAdapter.isCollapsed() ? 0 : 180);
                }
                break;

            case R.id.book_expend:
                if (bookAdapter != null) {
                    bookAdapter.toggleCollapsed();
                    view.setRotation(bookAdapter.isCollapsed() ? 0 : 180);
                }
                break;
        }
    }


    /**
     * With reset true, returns the full lists and KEY_BILL_ALL true. Otherwise each group's
     * selected positions are mapped back through its user list, and positions outside the list are
     * dropped. For example, positions {0, 2} over userMembers [X, Y, Z] give [X, Z]. An empty book
     * group, an empty member group, or income and expense both empty shows a toast and returns
     * before setResult, so the screen stays open. One bill group may be empty if the other is not.
     */
    private void submitFilter(boolean reset) {
        Intent intent = new Intent();
        if (reset) {
            intent.putExtra(KEY_BOOKS, userBooks);
            intent.putExtra(KEY_MEMBERS, userMembers);
            intent.putExtra(KEY_BILL_IN, userBillIn);
            intent.putExtra(KEY_BILL_OUT, userBillOut);
            intent.putExtra(KEY_BILL_ALL, true);//是否全部的都选中了
        } else {
            if (bookAdapter != null) {
                Set<Integer> selected = bookAdapter.getSelectedPositions();
                if (selected.size() == 0) {
                    showToast("请至少选择一个账本");
                    return;
                }

                ArrayList<AccountBook> selBooks = new ArrayList<>(selected.size());
                for (Integer item : selected) {
                    if (item >= 0 && item < userBooks.size()) {
                        selBooks.add(userBooks.get(item));
                    }
                }
                intent.putExtra(KEY_BOOKS, selBooks);
            }

            if (memberAdapter != null) {
                Set<Integer> selected = memberAdapter.getSelectedPositions();
                if (selected.size() == 0) {
                    showToast("请至少选择一个成员");
                    return;
                }

                ArrayList<FormMember> selMembers = new ArrayList<>(selected.size());
                for (Integer item : selected) {
                    if (item >= 0 && item < userMembers.size()) {
                        selMembers.add(userMembers.get(item));
                    }
                }
                intent.putExtra(KEY_MEMBERS, selMembers);
            }

            if (billInAdapter != null && billOutAdapter != null) {
                Set<Integer> selectedIn = billInAdapter.getSelectedPositions();
                Set<Integer> selectedOut = billOutAdapter.getSelectedPositions();
                if (selectedIn.size() == 0 && selectedOut.size() == 0) {
                    showToast("请至少选择一个类别");
                    return;
                }

                ArrayList<FormBillType> selBillIn = new ArrayList<>(selectedIn.size());
                for (Integer item : selectedIn) {
                    if (item >= 0 && item < userBillIn.size()) {
                        selBillIn.add(userBillIn.get(item));
                    }
                }
                intent.putExtra(KEY_BILL_IN, selBillIn);

                ArrayList<FormBillType> selBillOut = new ArrayList<>(selectedOut.size());
                for (Integer item : selectedOut) {
                    if (item >= 0 && item < userBillOut.size()) {
                        selBillOut.add(userBillOut.get(item));
                    }
                }
                intent.putExtra(KEY_BILL_OUT, selBillOut);
                // True only when every income type and every expense type is selected.
                intent.putExtra(KEY_BILL_ALL, billInAdapter.isAllSelected() && billOutAdapter.isAllSelected());//是否全部的都选中了
            }
        }

        // RESULT_OK is sent for both reset and confirm; view_close finishes without setting a
        // result here.
        setResult(RESULT_OK, intent);
        finish();
    }
}
