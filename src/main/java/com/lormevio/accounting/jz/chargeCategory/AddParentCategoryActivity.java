/*
 * Creates or edits a parent category in an account book. A non-empty parent id puts the screen in
 * edit mode: it loads that category and fills the name field. Without a parent id, a books id is
 * required, and with neither the screen toasts and closes. Saving builds a new ParentCategory or
 * renames the loaded one, then calls saveParentCategory. The returned integer is read as follows:
 * -1 is a duplicate name, a positive value is success, and anything else is a failure. On success
 * the screen posts Status(1), schedules a delayed sync and returns the category to the caller.
 */
package com.lormevio.accounting.jz.chargeCategory;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.R;
import com.lormevio.accounting.event.Status;
import com.lormevio.accounting.db.ParentCategory;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.SimpleTextWatcher;

import java.util.UUID;

public class AddParentCategoryActivity extends BaseActivity {

    private static final String paramParentId = "PARAM_PID";
    private static final String paramTypeIn = "PARAM_TYPE_IN";
    private static final String paramBooksId = "PARAM_BOOKS_ID";
    /**
     * Result extra key under which the saved ParentCategory is returned with RESULT_OK.
     */
    public static final String paramParentCategory = "PARAM_PC";

    /**
     * True when a parent id was passed; it is passed to the save service and chooses the title and
     * success text.
     */
    private boolean editMode;

    private String parentId;
    private String booksId;
    /**
     * Null until a load succeeds or a first save is attempted. Later saves reuse this object, so a
     * retry after a duplicate-name result keeps the same generated id.
     */
    private ParentCategory category;
    /**
     * Starts from the intent, defaulting to 1. In edit mode the loaded category's type replaces
     * it. A value of 0 gives the income title; any other value gives the expense title.
     */
    private int categoryType;


    public static Intent newIntent(Context context, String parentId, String booksId, int typeIn) {
        Intent intent = new Intent(context, AddParentCategoryActivity.class);
        intent.putExtra(paramParentId, parentId);
        intent.putExtra(paramBooksId, booksId);
        intent.putExtra(paramTypeIn, typeIn);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_parent_category);

        parentId = getIntent().getStringExtra(paramParentId);
        booksId = getIntent().getStringExtra(paramBooksId);
        // Defaults to 1 when the extra is missing.
        categoryType = getIntent().getIntExtra(paramTypeIn, 1);
        editMode = !TextUtils.isEmpty(parentId);

        // Edit mode needs no books id, but creating needs one for the new category's book.
        if (editMode || !TextUtils.isEmpty(booksId)) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (useImmersiveStatusBar()) {
                // When immersive, the toolbar is pushed down by the status bar height so it is not
                // drawn under it.
                toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
            }

            updateTitle();
            if (editMode) {
                loadParentCategory();
            }

            ((EditText)findViewById(R.id.et_name)).addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // For example, typing a fifth character gives length 5, so delete(4, 5)
                    // removes it; pasted text is cut to 4. The deletion fires this callback again,
                    // but the length is then 4, so it stops.
                    if(s.length() > 4) {
                        showToast("名称不能超过4位");
                        s.delete(4, s.length());
                    }
                }
            });

            findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveCategory();
                }
            });

        } else {
            showToast("查询账本ID失败, 请重试");
            finish();
        }
    }


    public void updateTitle(){
        // For example, create mode with categoryType 1 gives "添加支出大类".
        super.setTitle((editMode ? "编辑" : "添加") + (categoryType == 0 ? "收入" : "支出") + "大类");
    }

    private void loadParentCategory() {
        // Progress is dismissed on both the success and the error path.
        showProgress();
        addDisposable(DataManager.getInstance().getParentCategoryService().getParentCategory(this, parentId)
                  .compose(JZApp.<ParentCategory>workerSThreadChange())
                  .subscribe(new Consumer<ParentCategory>() {
                      @Override
                      public void accept(ParentCategory parentCategory) throws Exception {
                          loadCategory(parentCategory);
                      }

                      public void loadCategory(ParentCategory parentCategory)throws Exception{
                          // A null result shows a toast and calls finish.
                          if (parentCategory == null){
                              showToast("查询大类失败, 请重试");
                              finish();
                          }
                          dismissProgress();
                          category = parentCategory;
                          assert category != null;
                          // Takes the stored type so the title matches the loaded category.
                          categoryType = category.getiType();
                          EditText editText = (EditText) findViewById(R.id.et_name);
                          editText.setText(category.getName());
                          // Puts the cursor after the loaded name.
                          editText.setSelection(category.getName().length());
                          updateTitle();
                      }
                  }, new Consumer<Throwable>() {
                      @Override
                      public void accept(Throwable throwable) throws Exception {
                          onLoadError(throwable);
                      }

                      public void onLoadError(Throwable throwable)throws Exception{
                          logger.d("getCategoryById failed ",throwable);
                          showToast("查询大类失败, 请重试");
                          finish();
                          dismissProgress();
                      }
                  }));

    }

    private void saveCategory() {
        String name = ((EditText) findViewById(R.id.et_name)).getText().toString();
        // An empty name is refused before anything is built or saved.
        if (TextUtils.isEmpty(name)) {
            showToast("请输入名称");
        } else {
            if (category == null) {
                // A new category gets a random UUID, the current user's id, the books id from the
                // intent and the current categoryType.
                category = new ParentCategory(UUID.randomUUID().toString(), JZApp.getCurrentUserId(), booksId, name, categoryType);
            } else {
                category.setName(name);
            }
            DataManager.getInstance().getParentCategoryService().saveParentCategory(this,category,editMode)
                    .compose(JZApp.<Integer>workerSThreadChange())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            onSaveResult(integer);
                        }

                        public void onSaveResult(Integer integer)throws Exception{
                            // -1 means the name already exists. A positive value is success. Zero
                            // and other negative values fall to the generic failure toast.
                            if (integer == -1){
                                showToast("不能创建同名的大类");
                            }else if (integer > 0){
                                showToast(editMode ? "修改大类成功" : "创建大类成功");
                                // Notifies event-bus listeners and schedules a delayed sync before
                                // returning the category.
                                JZApp.getEBus().post(new Status(1));
                                JZApp.doDelaySync();
                                Intent intent = new Intent();
                                intent.putExtra(paramParentCategory,category);
                                setResult(RESULT_OK,intent);
                                finish();
                            }else {
                                showToast("创建失败请重试!");
                            }
                        }
                    },new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            onSaveError(throwable);
                        }

                        public void onSaveError(Throwable throwable)throws Exception{
                            logger.d("addOrModifyParentCategory failed ",throwable);
                            showToast("创建失败请重试!");
                        }
                    });
        }
    }

    @Override
    public boolean useImmersiveStatusBar() {
        // Immersive mode applies only when the base class allows it and the device runs an API
        // level above KITKAT.
        return super.useImmersiveStatusBar() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

}
