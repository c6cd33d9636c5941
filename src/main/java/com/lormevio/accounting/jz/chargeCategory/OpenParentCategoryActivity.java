/*
 * Starts grouping the user's existing categories into parent categories automatically, or shows a
 * dialog explaining what that grouping does. A tap on the classify button calls autoClassify,
 * which asks the parent-category service to set up parent categories for the current user. Both a
 * positive status and -1 set the user's category flag to 1, save the user, open
 * ParentCategoryListActivity and close this screen. Any other status, or an error, only shows a
 * failure toast. saveUser runs the save on the worker scheduler and then posts a UserState event
 * on the app's event bus.
 */
package com.lormevio.accounting.jz.chargeCategory;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.event.UserState;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;

public class OpenParentCategoryActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_parent_category);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.btn_auto_classify).setOnClickListener(this);
        findViewById(R.id.tv_explain).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_auto_classify:
                autoClassify();
                break;
            case R.id.tv_explain:
                // The OK button is given a null listener, so it only closes the dialog.
                new ConfirmDialog2(this).setTitleText("什么是智能分类？")
                        .setMessageText("1.智能分类指根据对现有小类根据名称自动归类到大类。\n" +
                                "2.分类后，无法智能分类的的小类可在未分类中管理，已分类的也可以编辑、批量删除或迁移到新的大类。\n" +
                                "3.开启分类后可以在报表中切换大类和小类的显示。")
                        .setOkButton("确定", null).show();
                break;
        }
    }

    private void autoClassify() {
        DataManager.getInstance().getParentCategoryService().initParentCategories(this, JZApp.getCurrentUserId())
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer status) throws Exception {
                        // A positive status also shows a success toast and calls doDelaySync. A
                        // status of -1 means classification was already done and skips the sync.
                        // For example, status 0 or -5 falls to the failure toast and the user
                        // stays on this screen.
                        if (status > 0) {
                            User user = JZApp.getCurrentUser();
                            user.setCategoryFlag(1);
                            saveUser(user);
                            showToast("智能分类成功");
                            JZApp.doDelaySync();
                            startActivity(new Intent(asContext(), ParentCategoryListActivity.class));
                            finish();
                        } else if (status == -1) {
                            showToast("已进行过分类");
                            User user = JZApp.getCurrentUser();
                            user.setCategoryFlag(1);
                            saveUser(user);
                            startActivity(new Intent(asContext(), ParentCategoryListActivity.class));
                            finish();
                        } else {
                            showToast("智能分类失败");
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("autoClassifyCategory failed ", throwable);
                        showToast("智能分类失败");
                    }
                });
    }

    private void saveUser(User user) {
        DataManager.getInstance().getUserService().saveUser(getApplicationContext(), user)
                .subscribeOn(JZApp.workerScheduler())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // The UserState event is posted only after the save emits its result, so
                        // listeners read the updated flag.
                        JZApp.getEBus().post(new UserState(user));
                    }
                });
    }
}
