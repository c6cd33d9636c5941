/*
 * Lets the user move subcategories (ItemKey entries) of one account book between that book's
 * parent categories and an unclassified pool, one bill type at a time, and then saves all moves in
 * one batch. loadCategories splits the parent categories by iType into inCategories and
 * outCategories. It also fills subCategoryMap, which maps each parent category id to its
 * subcategories and holds one unclassified list per bill type under the keys "未分类0" and "未分类1".
 * Each parent category of the current bill type gets a tab, and the selected tab decides which
 * list the upper grid shows. A tap in either grid moves the item to the other list and records it
 * in changedCategories. saveChanges writes only those recorded items, and leaving with pending
 * moves first asks whether to save.
 */
package com.lormevio.accounting.jz.chargeCategory;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.JZTabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ClassifyCategoryAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.statistics.ParentCategoryStore;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.event.Status;
import com.lormevio.accounting.data.ItemKey;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.ParentCategory;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectCategoryManageActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Extra keys shared by newIntent and onCreate, so the two must stay identical.
     */
    private static final String BILL_TYPE_KEY = "PARAM_BILL_TYPE";
    private static final String ACCOUNT_BOOK_KEY = "PARAM_ACCOUNT_BOOK";
    /**
     * Parent categories are split by iType: 0 goes to inCategories and 1 to outCategories.
     * loadCategories fills both lists, and onActivityResult appends to them.
     */
    private List<ParentCategory> inCategories = new ArrayList<>();
    private List<ParentCategory> outCategories = new ArrayList<>();
    /**
     * The upper grid shows currentSubCategories for the selected tab, and the lower grid
     * (unclassifiedAdapter) shows unclassifiedCategories.
     */
    private ClassifyCategoryAdapter classifiedAdapter;
    private ClassifyCategoryAdapter unclassifiedAdapter;
    private AccountBook accountBook;
    /**
     * 0 selects the in side and 1 the out side. The default of 1 matches the fallback onCreate
     * uses when the extra is missing.
     */
    private int billType = 1;
    private View rootView;
    /**
     * Holds the subcategory lists by parent category id, plus one unclassified list per bill type.
     * swapCategoryLists stores and reloads those unclassified lists whenever the side changes.
     */
    private Map<String, List<ItemKey>> subCategoryMap = new HashMap<>();
    /**
     * Items moved since the last save, each with its new parent id. The move handlers remove an
     * item before adding it, so repeated moves keep one entry, placed at the end.
     */
    private List<ItemKey> changedCategories = new ArrayList<>();
    private RecyclerView classifiedRecycler;
    private TextView emptyView;
    /**
     * The same list object that subCategoryMap holds for currentCategoryId, so moves change the
     * mapped list directly.
     */
    private List<ItemKey> currentSubCategories = new ArrayList<>();
    private String currentCategoryId;
    private List<ItemKey> unclassifiedCategories = new ArrayList<>();
    /**
     * Matched in onActivityResult to recognise the result of AddParentCategoryActivity.
     */
    private int addCategoryRequestCode = 0x0919;
    /**
     * The book travels as a Parcelable extra. onCreate closes the screen if the book is absent.
     */
    public static Intent newIntent(Context context, AccountBook book, int type) {

        Intent intent = new Intent(context, CollectCategoryManageActivity.class);
        intent.putExtra(ACCOUNT_BOOK_KEY, (Parcelable) book);
        intent.putExtra(BILL_TYPE_KEY, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_category_manage);
        rootView = findViewById(R.id.rootview);
        // The book is required, because initViews and loadCategories both read it. The return
        // keeps them from running after finish.
        accountBook = getIntent().getParcelableExtra(ACCOUNT_BOOK_KEY);
        billType = getIntent().getIntExtra(BILL_TYPE_KEY, 1);
        if (accountBook == null) {
            showToast("查询账本出错,请重试");
            finish();
            return;
        }
        initViews();
        loadData();
    }

    private void loadData() {

        loadCategories();
    }

    private void loadCategories() {

        String userId = JZApp.getCurrentUserId();
        final ParentCategoryStore store = DataManager.getInstance().getParentCategoryService();
        // Queries the book's parent categories, then flatMaps them into the grouping query, so the
        // callback receives only the finished map.
        addDisposable(store.queryParentCategories(this, userId, accountBook.getBooksId(), -1)
                .flatMap(new Function<List<ParentCategory>, SingleSource<Map<String, List<ItemKey>>>>() {
                    @Override
                    public SingleSource<Map<String, List<ItemKey>>> apply(List<ParentCategory> parentCategories) throws Exception {

                        // Sorts each parent into the in or out list. Other iType values get no tab
                        // but are still passed to the grouping.
                        for (ParentCategory category : parentCategories) {
                            if (category.getiType() == 0) {
                                inCategories.add(category);
                            } else if (category.getiType() == 1) {
                                outCategories.add(category);
                            }

                        }
                        // groupBillTypesByCategory builds the map of subcategories per parent id,
                        // including the unclassified keys.
                        return store.groupBillTypesByCategory(asContext(), parentCategories, accountBook.getBooksId());
                    }
                })
                .compose(JZApp.<Map<String, List<ItemKey>>>workerSThreadChange())
                .subscribe(new Consumer<Map<String, List<ItemKey>>>() {
                    @Override
                    public void accept(Map<String, List<ItemKey>> map) throws Exception {

                        // Clearing before putAll replaces any earlier contents instead of merging
                        // with them.
                        subCategoryMap.clear();
                        subCategoryMap.putAll(map);
                        // Example: with billType 1 the lower grid shows the list stored under
                        // "未分类1".
                        String userDefKey = billType == 1 ? "未分类1" : "未分类0";
                        unclassifiedCategories = map.get(userDefKey);

                        // The second argument to setItems is true only when the current side has
                        // at least one parent category. onActivityResult and swapCategoryLists
                        // update it later.
                        int size = billType == 1 ? outCategories.size() : inCategories.size();

                        unclassifiedAdapter.setItems(unclassifiedCategories, size > 0);
                        // The map must be filled before the tabs are rebuilt, because
                        // onTabSelected reads its lists.
                        refreshTabs();

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                })
        );

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Both the result code and the request code must match; otherwise the result is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == addCategoryRequestCode) {
            ParentCategory parentCategory = data.getParcelableExtra("PARAM_PC");
            if (parentCategory != null) {
                // A type of 1 goes to the out list, and any other type goes to the in list.
                if (parentCategory.getiType() == 1) {
                    outCategories.add(parentCategory);
                } else {
                    inCategories.add(parentCategory);
                }
                // Registers an empty list for the new id, so onTabSelected finds a list to show
                // and fill.
                subCategoryMap.put(parentCategory.getCategoryId(), new ArrayList<ItemKey>());
                JZTabLayout tabLayout = (JZTabLayout) findViewById(R.id.tab_pc);
                JZTabLayout.Tab tab = tabLayout.newTab();
                tab.setText(parentCategory.getName());
                tab.setTag(parentCategory.getCategoryId());
                // Passing true selects the new tab. onTabSelected then stores the previous tab's
                // list and shows the new, empty one.
                tabLayout.addTab(tab, true);
                // A parent category now exists, so moving items out of the lower grid is enabled.
                unclassifiedAdapter.setSelectable(true);
            }
        }
    }

    /**
     * Rebuilds the tabs for the current bill type and switches between the grid and the empty
     * text.
     */
    private void refreshTabs() {

        JZTabLayout tabLayout = (JZTabLayout) findViewById(R.id.tab_pc);
        SkinResources resources = SkinManager.getInstance().getSkinResources();
        int skinThirdTextColor = resources.getColor("skin_color_text_third");
        int skinPrimaryTextColor = resources.getColor("skin_color_text_primary");
        // When the skin returns -1 for a color, the color falls back to the app's own resource.
        if (skinThirdTextColor == -1) {
            skinThirdTextColor = ContextCompat.getColor(this, R.color.skin_color_text_third);
        }
        if (skinPrimaryTextColor == -1) {
            skinPrimaryTextColor = ContextCompat.getColor(this, R.color.skin_color_text_primary);
        }
        tabLayout.setTabTextColors(skinPrimaryTextColor, skinThirdTextColor);
        tabLayout.setSelectedTabIndicatorColor(skinThirdTextColor);

        List<ParentCategory> categories = billType == 1 ? outCategories : inCategories;
        // Old tabs are cleared before the current side's categories are added, so switching sides
        // never mixes tabs from both types.
        tabLayout.removeAllTabs();
        boolean isEmpty = categories.size() == 0;

        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        classifiedRecycler.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        if (isEmpty) {
            // With no parent categories, the upper grid is emptied and a prompt to create one is
            // shown.
            classifiedAdapter.setItems(null, true);
            emptyView.setText("暂无一级分类，先去创建个大类吧");
        } else {
            for (ParentCategory category : categories) {
                JZTabLayout.Tab tab = tabLayout.newTab();
                tab.setText(category.getName());
                // The tag carries the category id, which onTabSelected reads back as the key into
                // subCategoryMap.
                tab.setTag(category.getCategoryId());
                tabLayout.addTab(tab);
            }
        }
    }

    /**
     * Restyles the in and out buttons to mark the side that billType selects.
     */
    private void updateTypeButtonStyle() {

        TextView inButton = (TextView) ViewFinder.find(rootView, R.id.category_in);
        TextView outButton = (TextView) ViewFinder.find(rootView, R.id.category_out);
        int colorInSelect = AppUtils.getColorRes(this, R.color.skin_color_text_third);
        int colorOutSelect = AppUtils.getColorRes(this, R.color.skin_color_text_second);
        Drawable inNormal = AppUtils.getDrawableRes(this, R.drawable.skin_bg_title_tab_left_nor);
        Drawable inSelect = AppUtils.getDrawableRes(this, R.drawable.skin_bg_title_tab_left_sel);
        Drawable outNormal = AppUtils.getDrawableRes(this, R.drawable.skin_bg_title_tab_right_nor);
        Drawable outSelect = AppUtils.getDrawableRes(this, R.drawable.skin_bg_title_tab_right_sel);

        if (billType == 0) {
            inButton.setTextColor(colorInSelect);
            outButton.setTextColor(colorOutSelect);
            outButton.setBackgroundDrawable(inNormal);
            inButton.setBackgroundDrawable(outSelect);
        } else {
            inButton.setTextColor(colorOutSelect);
            outButton.setTextColor(colorInSelect);
            outButton.setBackgroundDrawable(inSelect);
            inButton.setBackgroundDrawable(outNormal);
        }

    }

    /**
     * Wires the buttons, two grids of five columns, their adapters and the tab listener. It then
     * styles the type buttons.
     */
    private void initViews() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String title = accountBook.getName() + "类别批量分类";
        // The toolbar's own title is cleared, and the title TextView shows the book name instead.
        setTitle(null);

        ((TextView) findViewById(R.id.title)).setText(title);
        JZTabLayout tabLayout = (JZTabLayout) findViewById(R.id.tab_pc);
        findViewById(R.id.category_in).setOnClickListener(this);
        findViewById(R.id.category_out).setOnClickListener(this);
        findViewById(R.id.btn_add).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);


        classifiedRecycler = (RecyclerView) findViewById(R.id.rv_classify);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        RecyclerView unclassifiedRecycler = (RecyclerView) findViewById(R.id.rv_un_classify);
        GridLayoutManager classifiedManager = new GridLayoutManager(this, 5);
        classifiedRecycler.setLayoutManager(classifiedManager);
        // Tapping an item in the upper grid sends it back to the unclassified pool.
        classifiedAdapter = new ClassifyCategoryAdapter(this, new ClassifyCategoryAdapter.OnItemActionListener() {
            @Override
            public void onItemSelected(ItemKey itemKey) {

                currentSubCategories.remove(itemKey);
                // Inserting at index 0 puts the returned item first in the lower grid.
                unclassifiedCategories.add(0, itemKey);
                classifiedAdapter.setItems(currentSubCategories, true);
                boolean isEmpty = currentSubCategories.size() == 0;
                emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                classifiedRecycler.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                if (isEmpty) {
                    emptyView.setText("小类都还未分类，开始分类吧");
                }
                unclassifiedAdapter.setItems(unclassifiedCategories, true);
                // A null new parent id records that the item no longer belongs to any parent.
                itemKey.setNewParentId(null);
                // Remove-then-add keeps a single entry per item, holding its latest new parent.
                changedCategories.remove(itemKey);
                changedCategories.add(itemKey);
            }

            @Override
            public void onEmptyClick() {

                showToast("请先添加大类,再操作");
            }
        }, true);

        classifiedRecycler.setAdapter(classifiedAdapter);

        GridLayoutManager unclassifiedManager = new GridLayoutManager(this, 5);
        unclassifiedRecycler.setLayoutManager(unclassifiedManager);
        // Tapping an item in the lower grid assigns it to the selected tab's parent category.
        unclassifiedAdapter = new ClassifyCategoryAdapter(this, new ClassifyCategoryAdapter.OnItemActionListener() {
            @Override
            public void onItemSelected(ItemKey itemKey) {

                unclassifiedCategories.remove(itemKey);
                currentSubCategories.add(itemKey);
                boolean isEmpty = currentSubCategories.size() == 0;
                emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                classifiedRecycler.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                if (isEmpty) {
                    emptyView.setText("小类都还未分类，开始分类吧");
                }
                classifiedAdapter.setItems(currentSubCategories, true);
                unclassifiedAdapter.setItems(unclassifiedCategories, true);
                // currentCategoryId is the tag of the selected tab, so the item is recorded under
                // that parent.
                itemKey.setNewParentId(currentCategoryId);
                changedCategories.remove(itemKey);
                changedCategories.add(itemKey);
            }

            @Override
            public void onEmptyClick() {

                showToast("请先添加大类,再操作");
            }
        }, false);
        unclassifiedRecycler.setAdapter(unclassifiedAdapter);
        tabLayout.addOnTabSelectedListener(new JZTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(JZTabLayout.Tab tab) {

                String categoryId = (String) tab.getTag();
                // Stores the outgoing tab's list back into the map. The check skips this when no
                // tab has been selected yet.
                if (!TextUtils.isEmpty(currentCategoryId)) {
                    subCategoryMap.put(currentCategoryId, currentSubCategories);
                }


                List<ItemKey> subCate = subCategoryMap.get(categoryId);
                // From here on, moves change the mapped list of the newly selected category.
                currentSubCategories = subCate;
                currentCategoryId = categoryId;
                boolean isEmpty = currentSubCategories.size() == 0;
                emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                classifiedRecycler.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                if (isEmpty) {
                    emptyView.setText("小类都还未分类，开始分类吧");
                }

                classifiedAdapter.setItems(currentSubCategories, true);
            }

            @Override
            public void onTabUnselected(JZTabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(JZTabLayout.Tab tab) {

            }
        });
        updateTypeButtonStyle();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.category_in:
                // Only a real change of side does anything. billType changes first, because
                // swapCategoryLists and refreshTabs both read it.
                if (billType != 0) {
                    billType = 0;
                    swapCategoryLists();
                    refreshTabs();
                    updateTypeButtonStyle();
                }
                break;
            case R.id.category_out:
                if (billType != 1) {
                    billType = 1;
                    swapCategoryLists();
                    refreshTabs();
                    updateTypeButtonStyle();
                }
                break;
            case R.id.btn_add:
                // Opens the add screen for the current bill type. The new category comes back
                // through onActivityResult under addCategoryRequestCode.
                startActivityForResult(AddParentCategoryActivity
                        .newIntent(this, null, accountBook.getBooksId(), billType), addCategoryRequestCode);
                break;

            case R.id.btn_ok:
                saveChanges();
                break;

        }
    }

    /**
     * Saves only when changedCategories has entries. A returned count above 0 counts as success.
     */
    private void saveChanges() {

        if (changedCategories.size() > 0) {
            String userId = JZApp.getCurrentUserId();
            DataManager.getInstance().getParentCategoryService().saveBillRelations(this, changedCategories, userId, accountBook.getBooksId())
                    .compose(JZApp.<Integer>workerSThreadChange())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {

                            if (integer > 0) {
                                // Clearing the pending list means onBackPressed no longer asks
                                // about saving.
                                changedCategories.clear();
                                showToast("保存成功");
                                JZApp.doDelaySync();
                                // After syncing starts, a Status(1) is posted on the app event bus
                                // before the screen closes.
                                JZApp.getEBus().post(new Status(1));
                                finish();
                            } else {
                                showToast("保存失败了,请重试");
                            }

                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {

                            showToast("保存失败了,请重试");
                            logger.d("saveBillRelationData failed ", throwable);
                        }
                    });
        } else {
            showToast("当前无类别变化!");
        }
    }

    /**
     * Runs after billType has changed. Example: going from out to in makes billType 0, so the
     * outgoing list is stored under "未分类1" and the list under "未分类0" is loaded.
     */
    private void swapCategoryLists() {

        String exitKey = billType == 1 ? "未分类1" : "未分类0";
        String newKey = billType == 1 ? "未分类0" : "未分类1";
        subCategoryMap.put(newKey, unclassifiedCategories);
        unclassifiedCategories = subCategoryMap.get(exitKey);
        int size = billType == 1 ? outCategories.size() : inCategories.size();
        // Moving is allowed only when the new side has at least one parent category.
        unclassifiedAdapter.setItems(unclassifiedCategories, size > 0);
    }

    @Override
    public void onBackPressed() {

        // Pending moves trigger a confirmation instead of closing the screen.
        if (changedCategories != null && changedCategories.size() > 0) {
            //提示用户是否修改
            showUnsavedDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showUnsavedDialog() {

        // "Save" calls saveChanges, which closes the screen only on success. "Don't save" closes
        // it and drops the moves.
        ConfirmDialog2 unsavedDialog = new ConfirmDialog2(this);
        unsavedDialog.setTitle("是否保留当前分类操作？").setMessage("你已对现有小类进行了操作整理，此时离开是否保存当前修改？").setPositiveButton
                ("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        saveChanges();
                    }
                }).setNegativeButton("不保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                finish();
            }
        }).show();
    }


}
