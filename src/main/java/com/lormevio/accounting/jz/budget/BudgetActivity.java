/*
 * Lists the current user's budgets active today for the current book, each with the money already
 * spent against it and its category names and colors, and lets the user add a total or a
 * per-category budget from a popup menu. loadBudgets sorts the budgets, pairs each with its spent
 * amount, and once every pair has arrived calls loadBillTypes, which resolves category names and
 * colors into the shared maps. Only when every budget not marked "all" has had its categories read
 * are the adapter and item decoration given the data and the list scrolled to any requested
 * budget. Bus events for a scroll target or an account update start a fresh load.
 */
package com.lormevio.accounting.jz.budget;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.event.AccountUpdatedEvent;
import com.lormevio.accounting.event.ScrollTargetEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.BudgetItemDecoration;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.view.BudgetAdapter;
import com.lormevio.accounting.adapter.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BudgetActivity extends BaseActivity implements View.OnClickListener {
    private View rootLayout;
    private PopupWindow popupMenu;
    /**
     * Mirrors whether the popup is open; onClick sets it and the dismiss listener clears it, so a
     * dismissal by outside touch keeps it right.
     */
    private boolean popupShowing;
    private User currentUser;
    /**
     * One BudgetOutData per loaded budget, cleared at the start of each load and filled in arrival
     * order, which flatMap does not tie to the sorted budget order.
     */
    List<BudgetOutData> budgetOutputs = new ArrayList<>();
    /**
     * Keyed by a single bill id, or for a multi-category budget by its ids joined with commas, as
     * built in loadBillTypes.
     */
    Map<String, String> billNames = new HashMap<>();
    Map<String, String> billColors = new HashMap<>();
    private BudgetAdapter budgetAdapter;
    /**
     * Counts category lists read for budgets not marked "all"; display happens when it equals
     * countNonAllBudgets.
     */
    private int readCount;
    /**
     * Null until every budget of the current load has its spent amount.
     */
    private List<Budget> budgets;
    private io.reactivex.disposables.Disposable budgetLoad;
    private io.reactivex.disposables.Disposable billTypeLoad;
    /**
     * Bill type value that marks a budget as "all"; such budgets skip the category query and get a
     * placeholder bill type with this id.
     */
    public static final String ALL_BILL_TYPE = "all";
    private BudgetItemDecoration decoration;

    RecyclerView budgetList;

    /**
     * Set by ScrollTargetEvent and not cleared here, so each later display scrolls to that budget
     * again while it is listed.
     */
    private String scrollTargetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_budget);
        currentUser = JZApp.getCurrentUser();
        initViews();
        loadBudgets();
        // Both events reload; a scroll target is stored first so the reload can scroll to it once
        // the data is shown.
        addDisposable(JZApp.getEBus().toObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
                if (o instanceof ScrollTargetEvent) {
                    scrollTargetId = ((ScrollTargetEvent) o).budgetId;
                    loadBudgets();
                } else if (o instanceof AccountUpdatedEvent) {
                    loadBudgets();
                }
            }
        }));
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        rootLayout = findViewById(R.id.ll_budget);
        budgetList = (RecyclerView) ViewUtils.findView(rootLayout, R.id.budget_list);
        budgetList.setLayoutManager(new LinearLayoutManager(this));
        decoration = new BudgetItemDecoration(this);
        budgetList.addItemDecoration(decoration);
        budgetAdapter = new BudgetAdapter(this);
        budgetList.setAdapter(budgetAdapter);
        ViewUtils.findView(rootLayout, R.id.add_new_budget).setOnClickListener(this);
        // The popup holds the total and per-category options; both route to this activity's
        // onClick.
        View popup = LayoutInflater.from(this).inflate(R.layout.pop_buget_classify, null, false);
        popup.findViewById(R.id.tv_budget_total).setOnClickListener(this);
        popup.findViewById(R.id.tv_budget_classify).setOnClickListener(this);
        popupMenu = new PopupWindow(popup, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupMenu.setTouchable(true);
        popupMenu.setOutsideTouchable(true);
        popupMenu.setBackgroundDrawable(new BitmapDrawable((Bitmap) null));
        popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on every dismissal, including outside touches, so the add button's rotation
                // and popupShowing are reset in one place.
                ViewUtils.findView(rootLayout, R.id.add_new_budget).animate().
                        rotation(0).start();
                popupShowing = false;
            }
        });
    }

    /**
     * Reloads on the main thread; a reload still in flight is dropped first, so its results can
     * neither add to the shared lists nor show rows without their category names.
     */
    private synchronized void loadBudgets() {
        if (budgetLoad != null) {
            budgetLoad.dispose();
            budgetLoad = null;
        }
        if (billTypeLoad != null) {
            billTypeLoad.dispose();
            billTypeLoad = null;
        }
        // Single-slot holder for this load's sorted list, read by the subscriber to know how many
        // amounts to expect; a new holder per load keeps a disposed load's list apart.
        final List<List<Budget>> loaded = new ArrayList<>(1);
        budgets = null;
        if (budgetOutputs != null) {
            budgetOutputs.clear();
        }
        // Reset together with the outputs so the category count starts from 0 for this load.
        if (readCount > 0) {
            readCount = 0;
        }
        budgetLoad = (DataManager.getInstance().getBudgetService().getBudgetsAtDate(this, currentUser.getUserId(), currentUser.getUserExtra().getCurBooksType(), new Date())
                .flatMap(new Function<List<Budget>, Single<List<Budget>>>() {
                    @Override
                    public Single<List<Budget>> apply(List<Budget> budgets) throws Exception {
                        // Budgets are copied in order, and one marked "all" is moved to the front
                        // of its type's group: type 0 to index 0, type 1 after the type 0 budgets
                        // counted so far, other types after both counts. Example: [type 0 food,
                        // type 1 all, type 0 all] becomes [type 0 all, type 0 food, type 1 all].
                        List<Budget> budgetList = new LinkedList<Budget>();
                        int weekBudgetCount = 0;
                        int monthBudgetCount = 0;
                        for (Budget budget : budgets) {
                            budgetList.add(budget);
                            Budget added = budgetList.get(budgetList.size() - 1);
                            if (added.getType() == 0) {
                                weekBudgetCount++;
                                if (isAllBillType(added)) {
                                    budgetList.remove(added);
                                    budgetList.add(0, added);
                                }
                            } else if (added.getType() == 1) {
                                monthBudgetCount++;
                                if (isAllBillType(added)) {
                                    budgetList.remove(added);
                                    budgetList.add(weekBudgetCount, added);
                                }
                            } else {
                                if (isAllBillType(added)) {
                                    budgetList.remove(added);
                                    budgetList.add(weekBudgetCount + monthBudgetCount, added);
                                }
                            }
                        }
                        return Single.just(budgetList);
                    }
                }).toFlowable().flatMap(new Function<List<Budget>, Flowable<Budget>>() {
                    @Override
                    public Flowable<Budget> apply(List<Budget> budgets) throws Exception {
                        // Records the sorted list before its budgets are emitted one by one, so
                        // the subscriber can read it on the first arrival.
                        loaded.add(budgets);
                        return Flowable.fromIterable(budgets);
                    }
                }).flatMap(new Function<Budget, Flowable<BudgetOutData>>() {
            @Override
            public Flowable<BudgetOutData> apply(Budget budget) throws Exception {
                // Pairs the budget with the amount spent between its start and end date for its
                // bill type.
                return Flowable.just(budget).zipWith(DataManager.getInstance().getChargeService().getBudgetOutMoney(getContext(), currentUser.getUserId(), currentUser.getUserExtra().getCurBooksType(), budget.getStartDate(), budget.getEndDate(), budget.getBillType()).toFlowable(), new BiFunction<Budget,
                        Double, BudgetOutData>() {
                    @Override
                    public BudgetOutData apply(Budget budget, Double aDouble) {
                        return new BudgetOutData(budget, aDouble);
                    }
                });
            }
        }).subscribeOn(JZApp.workerScheduler()).observeOn(AndroidSchedulers.mainThread()).unsubscribeOn(JZApp.workerScheduler())
                .subscribe(new Consumer<BudgetOutData>() {
                    @Override
                    public void accept(BudgetOutData budgetOutData) throws Exception {
                        if (budgetOutData != null)
                            budgetOutputs.add(budgetOutData);
                        // When the outputs reach the sorted list's size every budget has its
                        // amount: with 3 budgets, the third arrival stores the list and starts
                        // loadBillTypes.
                        List<Budget> mine = loaded.get(0);
                        if (mine.size() == budgetOutputs.size()) {
                            budgets = mine;
                            loadBillTypes(mine);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("loadBudgets failed ->", throwable);
                        showToast("读取预算失败");
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        // Completion renders only when nothing arrived, so an empty result still
                        // clears the list; otherwise display waits for the categories.
                        if (budgetOutputs.isEmpty()) {
                            budgetAdapter.setData(budgetOutputs);
                            decoration.setData(budgetOutputs);
                        }
                    }
                }));
        addDisposable(budgetLoad);
    }

    private void loadBillTypes(final List<Budget> budgets) {
        final User user = JZApp.getCurrentUser();
        final String booksId = user.getBooksType().getBooksId();
        billTypeLoad = (Flowable.fromIterable(budgets).flatMap(new Function<Budget, Flowable<List<UserBillType>>>() {
            @Override
            public Flowable<List<UserBillType>> apply(Budget budget) throws Exception {
                // A budget marked "all" needs no query: a one-element placeholder list with id
                // ALL_BILL_TYPE stands in, so every budget still yields one list.
                if (isAllBillType(budget)) {
                    List<UserBillType> billTypes = new ArrayList<>(1);
                    billTypes.add(new UserBillType(user.getUserId(), booksId, ALL_BILL_TYPE));
                    return Flowable.just(billTypes);
                }
                // The bill type field holds comma-separated ids, which are queried together.
                String[] billIds = budget.getBillType().split(",");
                return DataManager.getInstance().getUserBillTypeService().queryBillTypesByIds(BudgetActivity.this, user.getUserId(), booksId, billIds)
                        .toFlowable();
            }
        }).subscribeOn(JZApp.workerScheduler()).observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(JZApp.workerScheduler()).subscribe(new Consumer<List<UserBillType>>() {
                    @Override
                    public void accept(List<UserBillType> userBillTypes) throws Exception {
                        onBillTypes(userBillTypes);
                    }

                    public void onBillTypes(List<UserBillType> billTypes) {
                        // Placeholder lists add no names or colors and do not count toward
                        // readCount.
                        if (!billTypes.get(0).getBillId().equals(ALL_BILL_TYPE)) {
                            readCount++;
                            // One category: its color and name are stored under its own id.
                            if (billTypes.size() == 1) {
                                billColors.put(billTypes.get(0).getBillId(),
                                        billTypes.get(0).getColor());
                                billNames.put(billTypes.get(0).getBillId(),
                                        billTypes.get(0).getName());
                            } else {
                                // Several categories: ids and names are each joined with commas,
                                // and the names map gets the joined ids as key; no color is stored
                                // for them.
                                StringBuilder billIds = new StringBuilder();
                                StringBuilder billNameBuilder = new StringBuilder();
                                for (int i = 0; i < billTypes.size(); i++) {
                                    billIds.append(billTypes.get(i).getBillId());
                                    billNameBuilder.append(billTypes.get(i).getName());
                                    if (i < billTypes.size() - 1) {
                                        billIds.append(",");
                                        billNameBuilder.append(",");
                                    }
                                }
                                String billNameStr = billNameBuilder.toString();
                                String[] billNames = billNameStr.split(",");
                                // More than four names keep the first four plus "等": A,B,C,D,E
                                // becomes A,B,C,D等.
                                if (billNames.length > 4) {
                                    billNameBuilder.delete(0, billNameBuilder.length());
                                    billNameBuilder.append(billNames[0] + "," + billNames[1] +
                                            "," + billNames[2] + "," + billNames[3] + "等");
                                }
                                BudgetActivity.this.billNames.put(billIds.toString(),
                                        billNameBuilder.toString());
                            }
                        }
                        // Checked after every list, placeholders included, so a load whose budgets
                        // are all "all" (count 0) displays on its first list, and a placeholder
                        // arriving after the last category list displays again.
                        if (readCount == countNonAllBudgets(budgets)) {
                            budgetAdapter.setBillNames(billNames);
                            budgetAdapter.setBillColors(billColors);
                            budgetAdapter.setData(budgetOutputs);
                            decoration.setData(budgetOutputs);
                            scrollToTarget(budgetOutputs);
                        }
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("readBillTypeFromBudget failed ->", throwable);
                        showToast("读取类型失败");
                    }
                }));
        addDisposable(billTypeLoad);
    }

    private void scrollToTarget(List<BudgetOutData> budgetOutputs) {
        if (!TextUtils.isEmpty(scrollTargetId)) {
            for (BudgetOutData outData : budgetOutputs) {
                String id = outData.budget.getBudgetId();
                if (scrollTargetId.equals(id)) {
                    // The position is the matching output's index in budgetOutputs, the same list
                    // the adapter was just given; only the first match is used.
                    int index = budgetOutputs.indexOf(outData);
                    budgetList.scrollToPosition(index);
                    break;
                }
            }
        }
    }

    /**
     * Number of category lists loadBillTypes must read before the data is displayed.
     */
    private int countNonAllBudgets(List<Budget> budgets) {
        int count = 0;
        for (Budget budget : budgets) {
            if (!isAllBillType(budget)) {
                count++;
            }
        }
        return count;
    }

    private boolean isAllBillType(Budget budget) {
        return budget.getBillType().equals(ALL_BILL_TYPE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_new_budget:
                // Open: rotate the add icon back and close; closed: rotate it 45 degrees and drop
                // the popup below it at offsets of -76 and -9 dp, converted to pixels.
                if (popupShowing) {
                    v.animate().rotation(0).start();
                    popupMenu.dismiss();
                } else {
                    v.animate().rotation(45).start();
                    popupMenu.showAsDropDown(v, AppUtils.dip2px(this, -76), AppUtils.dip2px(this, -9));
                    popupShowing = true;
                }
                break;
            case R.id.tv_budget_total://总预算
                EventTracker.onEvent(this,"budget_total","添加预算-总预算");
                // Both options close the popup first, which also resets the add button through the
                // dismiss listener.
                v.animate().rotation(0).start();
                popupMenu.dismiss();
                startActivity(AddBudgetActivity.getStartIntent(this, null));
                break;
            case R.id.tv_budget_classify://分类预算
                EventTracker.onEvent(this,"budget_classify","添加预算-分类预算");
                v.animate().rotation(0).start();
                popupMenu.dismiss();
                // The per-category option opens bill type selection with an empty string and
                // false, while the total option opens the add screen with null.
                startActivity(SelectBillTypeActivity.newIntent(this, "", false));
                break;
        }
    }
}
