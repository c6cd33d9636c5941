/*
 * Screen for creating or editing an expense project with a name of at most ten characters and a
 * day no later than today. A passed project means edit mode; otherwise a new one with a random
 * UUID id is made. The name watcher, refreshDate and onDateSet all work on that one project
 * object, and saveProject sends it to the expense project manager's add or update call. The
 * manager's result picks the message, and success posts a ProjectChangedEvent and closes the
 * screen.
 */
package com.lormevio.accounting.jz;

import a.a.f.g;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.DataManager;
import com.lormevio.accounting.event.ProjectChangedEvent;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.utils.AppUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class AddProjectActivity extends BaseActivity implements View.OnClickListener , DatePickerDialog.OnDateSetListener{
    private static final String EXTRA_PROJECT = "PARAM_PROJECT";

    public static Intent createIntent(Context context , ExpenseProject project){
        Intent intent = new Intent(context, AddProjectActivity.class);
        intent.putExtra(EXTRA_PROJECT , project);
        return intent;
    }

    /**
     * Checked both while typing and again in saveProject.
     */
    private final int maxNameLength = 10;
    private ExpenseProject project;
    private DatePickerDialog datePicker;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_project);

        project = (ExpenseProject) getIntent().getParcelableExtra(EXTRA_PROJECT);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // editMode is declared below onCreate and set only here.
        editMode = project != null;
        toolbar.setTitle(editMode ?"编辑项目":"添加新项目");
        setSupportActionBar(toolbar);

        if(!editMode){
            project = new ExpenseProject(UUID.randomUUID().toString());
        }

        nameInput = findViewById(R.id.et_name);
        final TextView leftNumView = findViewById(R.id.tv_left_num);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows characters left under the limit, e.g. 3 typed gives 7/10.
                // Longer text is replaced by its first ten characters, which fires this watcher
                // again at exactly ten, showing 0/10, and the cursor is moved to the end.
                if(s.length() <= maxNameLength){
                    leftNumView.setText(maxNameLength - s.length() + "/" + maxNameLength);
                }else{
                    showToast("名称限制长度为" + maxNameLength);
                    nameInput.setText(s.subSequence(0 ,maxNameLength));
                    nameInput.setSelection(maxNameLength);
                }
            }
        });

        String name = project.getpName();
        if(!TextUtils.isEmpty(name)){
            // Setting the saved name runs the watcher, so the counter is right from the start.
            nameInput.setText(name);
            nameInput.setSelection(name.length());
        }

        findViewById(R.id.complete).setOnClickListener(this);
        findViewById(R.id.ll_p_date).setOnClickListener(this);

        refreshDate();
    }

    private EditText nameInput;
    private boolean editMode;

    private void saveProject(){
        final String name = nameInput.getText().toString();
        if(TextUtils.isEmpty(name)){
            showToast("请输入项目名称");
            return;
        }

        if(name.length() > maxNameLength){
            showToast("名称长度不能大于" + maxNameLength);
            return;
        }

        project.setpName(name);
        project.setUserId(JZApp.getCurrentUser().getUserId());
        (editMode ? DataManager.getInstance().getExpenseProjectManager().updateProject(getContext(),project)
                : DataManager.getInstance().getExpenseProjectManager().addProject(getContext(),project))
                .a(JZApp.workerSThreadChange())
                .a(new g<Integer>() {
                    @Override
                    public void accept(Integer result) {

                        // -1 means a project with the same name and -2 a date before the project's
                        // first record; every other result is treated as success, and the change
                        // event uses type 1 for both add and edit.
                        if (result == -1) {
                            showToast("已存在同名项目");
                        } else if (result == -2) {
                            showToast("项目修改日期不可早于第一条流水日期哦");
                        } else {
                            showToast("立项成功");
                            JZApp.doDelaySync();
                            JZApp.getEBus().post(new ProjectChangedEvent(1, project));
                            finish();
                        }
                    }
                }, new g<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        log.d("save expense project failed ! ",throwable);
                        showToast("保存出错了!");
                    }
                });
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.complete:
                saveProject();
                break;
            case R.id.ll_p_date:
                showDatePicker();
                break;
        }
    }

    /**
     * Takes the project date, or today for a new project, at midnight and shows it as
     * year-month-day with only the day zero-padded, e.g. month index 2 and day 5 end in -3-05. The
     * normalised date is written back, so a save always has one.
     */
    private void refreshDate() {
        Calendar calendar = Calendar.getInstance();
        if (project.getpDate() != null) {
            calendar.setTime(project.getpDate());
        }
        AppUtils.clearTimeOfDay(calendar);
        TextView tvPDate = findViewById(R.id.tv_p_date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        tvPDate.setText((calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + (day < 10 ? "-0" + day : "-" + day)));
        project.setpDate(calendar.getTime());
    }

    private void showDatePicker() {
        // The dialog is built once and reused; each opening shows the close control and hides
        // clear, so the date cannot be removed.
        if (datePicker == null) {
            datePicker = new DatePickerDialog(this, this);
        }
        datePicker.setTitle("项目日期");
        View closeView = datePicker.findViewById(R.id.close);
        closeView.setVisibility(View.VISIBLE);
        View clearView = datePicker.findViewById(R.id.clear);
        clearView.setVisibility(View.GONE);
        datePicker.show();
    }

    @Override
    public void onDateSet(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // month is zero-based like Calendar's, hence the +1 when printing.
        calendar.set(year, month, day);
        AppUtils.clearTimeOfDay(calendar);

        //将所选日期与今日进行比较
        Calendar cmp = Calendar.getInstance();
        AppUtils.clearTimeOfDay(cmp);
        Date cmpDate = cmp.getTime();
        Date selectDate = calendar.getTime();
        // Both sides are at midnight, so today is accepted and only later days are rejected,
        // leaving the project date unchanged.
        if (selectDate.after(cmpDate)) {
            showToast("不支持未来日期报销");
            return;
        }

        TextView tvPDate = findViewById(R.id.tv_p_date);
        tvPDate.setText((year + "-" + (month + 1) + (day < 10 ? "-0" + day : "-" + day)));
        project.setpDate(calendar.getTime());
    }

}
