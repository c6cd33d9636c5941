/*
 * Shows one parent category's sub-categories in a five-column grid and lets the user rename or
 * delete the parent, or, in edit mode, delete selected sub-categories or move them to another
 * parent. The parent id, books id and type come in through the extras that createIntent writes and
 * onCreate reads. loadAll then asks the DataManager services for the parent, its sub-categories
 * and the possible migration targets, and the results go to the adapter, the title view and the
 * migrate dialog. After a successful delete or migration the screen posts Status(0) on the event
 * bus and calls JZApp.doDelaySync(); the bus subscription set up in onCreate reloads everything on
 * any Status or DataChangedEvent2 it receives. An empty parent id means the uncategorized group,
 * which cannot be renamed or deleted.
 */
package com.lormevio.accounting.jz.chargeCategory;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeCategoryAdapter2;
import com.lormevio.accounting.data.CategoryItem;
import com.lormevio.accounting.db.ParentCategory;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.dialog.ParentCategoryDialog;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.Status;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CategoryManageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys shared by createIntent and onCreate; both must use these same constants or the
     * values arrive as null or 0.
     */
    private static final String PARAM_P_ID = "PARAM_P_ID";
    private static final String PARAM_TYPE = "PARAM_TYPE";
    private static final String PARAM_BK_TYPE = "PARAM_BK_TYPE";
    private static final String PARAM_BOOKS_ID = "PARAM_BOOKS_ID";

    /**
     * A value of 1 picks the expense-style title in initViews, and any other value picks the
     * income title. The type is also passed to the category queries and the migrate dialog.
     */
    private int type;
    private int bookType;
    /**
     * Null or empty marks the uncategorized group. That state hides the parent-level buttons,
     * skips loadParentCategory and is passed to the adapter through setUncategorized.
     */
    private String parentId;
    private String booksId;
    /**
     * Stays null until loadParentCategory delivers a result, and always stays null for the
     * uncategorized group; confirmDeleteParent checks it before building its dialog.
     */
    private ParentCategory parentCategory;
    private ChargeCategoryAdapter2 adapter;
    /**
     * Built once in initMigrateDialog and set to null in onDestroy. The async callbacks test it
     * for null before use, so late results after destruction are dropped.
     */
    private ParentCategoryDialog migrateDialog;

    /**
     * Toggled by the cancel and batch-modify buttons and forced back to false when the
     * sub-category list comes back empty; refreshEditMode turns it into button visibility.
     */
    private boolean editMode = false;


    public static Intent createIntent(Context context, String pId, String booksId,
                                      int type, int bkType) {
        Intent intent = new Intent(context, CategoryManageActivity.class);
        intent.putExtra(PARAM_P_ID, pId);
        intent.putExtra(PARAM_BOOKS_ID, booksId);
        intent.putExtra(PARAM_TYPE, type);
        intent.putExtra(PARAM_BK_TYPE, bkType);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_manage);

        // Missing int extras default to 0, so an intent built without createIntent shows the
        // income title.
        parentId = getIntent().getStringExtra(PARAM_P_ID);
        booksId = getIntent().getStringExtra(PARAM_BOOKS_ID);
        type = getIntent().getIntExtra(PARAM_TYPE, 0);
        bookType = getIntent().getIntExtra(PARAM_BK_TYPE, 0);
        // initViews must run before loadAll because the load callbacks write to the adapter and
        // the migrate dialog that initViews creates.
        initViews();
        // For the uncategorized group the parent-level buttons are hidden here. refreshEditMode
        // never touches btn_delete when parentId is empty, so it stays hidden.
        if (TextUtils.isEmpty(parentId)) {
            ((TextView) findViewById(R.id.tv_name)).setText("未分类");
            findViewById(R.id.btn_delete).setVisibility(View.GONE);
            findViewById(R.id.btn_collect_delete).setVisibility(View.GONE);
            findViewById(R.id.btn_modify_name).setVisibility(View.GONE);
        }
        loadAll();

        // reload everything when categories change elsewhere
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // Both event kinds lead to the same full reload; other bus objects are ignored.
                if (o instanceof Status) {
                    loadAll();
                } else if (o instanceof DataChangedEvent2) {
                    loadAll();
                }
            }
        }));
    }


    /**
     * Runs all three loads together: the parent (loadParentCategory), its sub-categories
     * (loadSubCategories) and the migration targets (loadUndefinedParents). Both bus events come
     * back here, so any change elsewhere refreshes the whole screen.
     */
    private void loadAll() {
        loadParentCategory();
        loadSubCategories();
        loadUndefinedParents();
    }


    /**
     * Fetches the sub-categories of parentId for the current user, books id and type, and pushes
     * them into the adapter before the mode flags are set. When the list is null or empty, edit
     * mode is switched off first, because there is nothing left to select or edit. Errors only
     * show a toast and log, so the grid keeps its previous contents.
     */
    private void loadSubCategories() {
        addDisposable(DataManager.getInstance().getParentCategoryService().queryUserBillTypes(this, JZApp.getCurrentUserId(), booksId, parentId, type)
                .compose(JZApp.<List<UserBillType>>workerSThreadChange()).subscribe(new Consumer<List<UserBillType>>() {
                    @Override
                    public void accept(List<UserBillType> bills) throws Exception {
                        adapter.updateData(bills);
                        if (bills == null || bills.size() == 0) {
                            editMode = false;
                            refreshEditMode();
                        }
                        adapter.setEditMode(editMode);
                        adapter.setUncategorized(TextUtils.isEmpty(parentId));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("查询小类失败, 请重试");
                        logger.d("getCategoryUb failed", throwable);
                    }
                }));
    }

    /**
     * Does nothing for the uncategorized group. A null result and an error are both treated as
     * fatal: the screen shows a toast and closes, because the parent it manages cannot be found.
     */
    private void loadParentCategory() {
        if (!TextUtils.isEmpty(parentId)) {
            addDisposable(DataManager.getInstance().getParentCategoryService().getParentCategory(this, parentId).compose(JZApp.<ParentCategory>workerSThreadChange()).subscribe
                    (new Consumer<ParentCategory>() {
                        @Override
                        public void accept(ParentCategory parentCategory) throws Exception {
                            if (parentCategory == null) {
                                showToast("查询大类失败, 请重试");
                                finish();
                                return;
                            }
                            // The outer field is set explicitly because the lambda parameter
                            // shadows it. The adapter receives the same object.
                            CategoryManageActivity.this.parentCategory = parentCategory;
                            adapter.setParentCategory(CategoryManageActivity.this.parentCategory);
                            ((TextView) findViewById(R.id.tv_name)).setText(parentCategory.getName());
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            showToast("查询大类失败, 请重试");
                            logger.d("getCategoryById failed", throwable);
                            finish();
                        }
                    }));
        }
    }

    /**
     * Loads the user's parent categories for the books id and type as candidate targets for the
     * migrate dialog. If the dialog has already been released, the result is discarded. Errors are
     * only logged, so the dialog keeps whatever list it had.
     */
    private void loadUndefinedParents() {
        addDisposable(DataManager.getInstance().getParentCategoryService().queryUserParentCategories(this, JZApp.getCurrentUserId(), booksId, type)
                .compose(JZApp.<List<CategoryItem>>workerSThreadChange()).subscribe(new Consumer<List<CategoryItem>>() {
                    @Override
                    public void accept(List<CategoryItem> list) throws Exception {
                        if (migrateDialog != null) {
                            // the current parent and the uncategorized entry are no migration targets
                            Iterator<CategoryItem> item = list.iterator();
                            while (item.hasNext()) {
                                CategoryItem p = item.next();
                                if (TextUtils.equals(p.getId(), parentId)) {
                                    item.remove();
                                } else if ("未分类".equals(p.getName())) {
                                    item.remove();
                                }
                            }
                            migrateDialog.setCategories(list);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getPCategoryWithUndefine failed ", throwable);
                    }
                }));
    }


    private void initViews() {
        // This runs while the adapter is still null, which is why refreshEditMode checks the
        // adapter for null; it only sets the initial button visibility.
        refreshEditMode();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Type 1 gives the expense title and every other type gives the income title.
        setTitle((type == 1 ? "支出" : "收入") + "类别管理");
        findViewById(R.id.btn_delete).setOnClickListener(this);
        findViewById(R.id.btn_modify_name).setOnClickListener(this);
        findViewById(R.id.btn_collect_modify).setOnClickListener(this);
        findViewById(R.id.btn_collect_delete).setOnClickListener(this);
        findViewById(R.id.btn_collect_migrate).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        RecyclerView rvBillList = (RecyclerView) findViewById(R.id.rv_bill_list);
        // The grid shows five sub-categories per row; the adapter gets the book type from the
        // intent.
        rvBillList.setLayoutManager(new GridLayoutManager(this, 5));
        adapter = new ChargeCategoryAdapter2(this, bookType);
        rvBillList.setAdapter(adapter);
        initMigrateDialog();
    }

    private void initMigrateDialog() {
        // The null check keeps a single dialog instance, whose selection callback always routes to
        // migrateTo.
        if (migrateDialog == null) {
            migrateDialog = new ParentCategoryDialog(this, booksId, type, new ParentCategoryDialog
                    .OnCategorySelectedListener() {
                @Override
                public void onCategorySelected(CategoryItem item) {
                    migrateTo(item);
                }
            });
        }
    }

    /**
     * Moves every selected sub-category id from parentId to the chosen item's id. A positive count
     * means success: the screen posts Status(0), reloads the grid, clears the selection, schedules
     * a sync and closes the dialog. A count of 0 or an error leaves the dialog open and the
     * selection intact, so the user can retry.
     */
    private void migrateTo(CategoryItem item) {
        Set<String> ubs = adapter.getSelectedIds();
        DataManager.getInstance().getUserBillTypeService().migrateUbs(this, JZApp.getCurrentUserId(), booksId, parentId, item.getId(),
                ubs).compose(JZApp.<Integer>workerSThreadChange()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                if (integer > 0) {
                    JZApp.getEBus().post(new Status(0));
                    loadSubCategories();
                    adapter.clearSelection();
                    showToast("迁移成功");
                    JZApp.doDelaySync();
                    if (migrateDialog != null)
                        migrateDialog.dismiss();
                } else {
                    showToast("迁移失败,请重试");
                }

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                showToast("迁移失败,请重试");
                logger.d("migrateUbs failed ", throwable);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete:
                confirmDeleteParent();
                break;
            case R.id.btn_modify_name:
                startActivity(AddParentCategoryActivity.newIntent(this, parentId, null, 1));
                break;
            case R.id.btn_cancel:
                // Cancel simply flips edit mode back, using the same toggle as the batch-modify
                // button.
                editMode = !editMode;
                refreshEditMode();
                break;
            case R.id.btn_collect_delete:
                // Batch delete and migrate both require at least one selected sub-category;
                // otherwise they only show a prompt.
                if (adapter.getSelectedIds().size() > 0)
                    showDeleteCollectConfirm();
                else
                    showToast("请先选择小类");
                break;
            case R.id.btn_collect_migrate:
                if (adapter.getSelectedIds().size() > 0) {
                    if (migrateDialog != null) migrateDialog.show();
                } else
                    showToast("请先选择小类");
                break;
            case R.id.btn_collect_modify:
                // Edit mode can be entered only when the adapter reports editable items. When it
                // is already on, the same button flips it off.
                if (adapter.getEditableItems().size() == 0) {
                    showToast("当前无可编辑的小类");
                } else {
                    editMode = !editMode;
                    refreshEditMode();
                }
                break;
        }
    }

    private void showDeleteCollectConfirm() {
        // The dialog text tells the user that earlier records are kept and that sub-categories
        // with records fall back to the uncategorized group; deleteCollectUbs runs only on the
        // positive button.
        new ConfirmDialog2(this).setTitle("确认要删除这些类别吗？")
                .setMessage("删除后，不会影响这些类别之前的流水。已有流水的小类将自动归类到未分类中。")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCollectUbs();
                    }
                }).setNegativeButton("取消", null).show();
    }

    private void deleteCollectUbs() {
        // Deletes the currently selected ids. A positive count clears the selection, notifies the
        // bus, schedules a sync and reloads; a count of 0 or an error keeps the selection so the
        // user can retry.
        DataManager.getInstance().getUserBillTypeService().deleteUbs(this, JZApp.getCurrentUserId(), booksId, adapter.getSelectedIds())
                .compose(JZApp.<Integer>workerSThreadChange()).subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            showToast("删除成功!");
                            adapter.clearSelection();
                            JZApp.getEBus().post(new Status(0));
                            JZApp.doDelaySync();
                            loadSubCategories();
                        } else {
                            showToast("删除失败,请重试");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("删除失败,请重试");
                        logger.d("deleteUbs failed ", throwable);
                    }
                });
    }

    /**
     * Edit mode shows the batch button row and hides the parent delete button, the batch-modify
     * button and the hint; normal mode does the reverse. The adapter is updated only once it
     * exists.
     */
    private void refreshEditMode() {
        if (adapter != null) adapter.setEditMode(editMode);
        if (!TextUtils.isEmpty(parentId)) {
            findViewById(R.id.btn_delete).setVisibility(editMode ? View.GONE : View.VISIBLE);
        }
        findViewById(R.id.ll_edit_btn).setVisibility(editMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_collect_modify).setVisibility(editMode ? View.GONE : View.VISIBLE);
        findViewById(R.id.hint).setVisibility(editMode ? View.GONE : View.VISIBLE);
    }

    private void confirmDeleteParent() {
        // If the parent has not loaded yet, the tap only starts another load and no dialog
        // appears, so the user has to tap again after the name shows.
        if (parentCategory == null) {
            loadParentCategory();
        } else {
            new ConfirmDialog2(this).setTitle("确定要删除" + parentCategory.getName() + "大类吗 ?").setMessage
                    ("删除后，其中已经产生流水的小类将自动归类到其他类别中。").setPositiveButton("删除", new DialogInterface
                    .OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteParentCategory();
                }
            }).setNegativeButton("取消", null).show();
        }
    }

    private void deleteParentCategory() {
        // Deletes the parent identified by parentId for the current user; the result count decides
        // between staying and closing.
        DataManager.getInstance().getParentCategoryService().deleteParentCategory(this, parentId, JZApp.getCurrentUserId())
                .compose(JZApp.<Integer>workerSThreadChange()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                // Zero or a negative count is a failure and the screen stays open. On success the
                // screen closes, because its parent no longer exists. Errors show the failure
                // toast.
                if (integer <= 0) {
                    showToast("删除大类失败, 请重试");
                } else {
                    showToast("删除成功");
                    JZApp.getEBus().post(new Status(0));
                    JZApp.doDelaySync();
                    finish();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                showToast("删除大类失败, 请重试");
                logger.d("deleteParentCategory failed ", throwable);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the reference makes any load or migration callback that arrives after
        // destruction skip the dialog.
        migrateDialog = null;
    }
}
