/*
 * Reads a name and builds a UserBillType for the current user and current book, with a random id
 * and a fixed icon and colour. It saves it through the user bill type service. The new type goes
 * back to the caller only after the service answers with a non-negative result.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.service.DataManager;

import java.util.UUID;

import io.reactivex.functions.Consumer;

/**
 * Adds a category of its own (income type 0, expense type 1) to the current book and returns it
 * as RESULT_USER_BILL. An empty name, or a name the book already has, is refused.
 */
public class AddUserBillTypeActivity extends BaseActivity {

    public static final String RESULT_USER_BILL = "RESULT_USER_BILL";
    private static final String PARAM_TYPE = "PARAM_TYPE";

    private EditText nameInput;

    /**
     * The type is stored as an extra and read back in save().
     */
    public static Intent getStartIntent(Context context, int type) {
        Intent intent = new Intent(context, AddUserBillTypeActivity.class);
        intent.putExtra(PARAM_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user_bill_type);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getString(R.string.add_bill_type_title));
        nameInput = (EditText) findViewById(R.id.bill_type_name);
        findViewById(R.id.bill_type_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        String name = nameInput.getText().toString().trim();
        // The name is trimmed first, so a name of only spaces counts as empty.
        if (TextUtils.isEmpty(name)) {
            showToast(getString(R.string.add_bill_type_name_empty));
            return;
        }
        User user = JZApp.getCurrentUser();
        // Needs a logged-in user whose extra data holds a current account book; its booksId
        // decides which book gets the category.
        final UserBillType billType = new UserBillType(user.getUserId(),
                user.getUserExtra().getAccountBook().getBooksId(), UUID.randomUUID().toString());
        billType.setName(name);
        // A missing type extra falls back to 1, an expense category.
        billType.setType(getIntent().getIntExtra(PARAM_TYPE, 1));
        // Every custom category gets this same icon and colour; nothing on this screen changes
        // them.
        billType.setIcon("ic_zidingyi");
        billType.setColor("#5a98de");
        addDisposable(DataManager.getInstance().getUserBillTypeService()
                .saveBillTypeWithRelation(this, billType, null, 0)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) {
                        // A negative answer is taken as the name being in use, and the screen
                        // stays open. Zero or more counts as saved.
                        if (result < 0) {
                            showToast(getString(R.string.add_bill_type_name_used));
                            return;
                        }
                        Intent data = new Intent();
                        // The caller receives the object built here, not a copy read back from the
                        // database.
                        data.putExtra(RESULT_USER_BILL, billType);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // On failure nothing is returned and the activity stays open, so the user
                        // can try again.
                        logger.error("add bill type failed", throwable);
                        showToast(getString(R.string.add_bill_type_failed));
                    }
                }));
    }
}
