/*
 * Lets the user create a new expense project or edit an existing one by entering a name and a
 * project date, then saves it through the expense project service. onCreate decides the mode from
 * the optional project in the intent, wires a length-limiting watcher onto the name field and
 * shows the project's date. The date falls back to today and is written back into the project, so
 * a date is set even if the user never opens the picker. The "complete" button runs saveProject
 * and the date row opens a picker whose callback updates the date. A successful save posts a
 * RefreshEvent of type 1, schedules a delayed sync and closes the screen.
 */
package com.lormevio.accounting.jz.expense;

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

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.dialog.YearMonthDayPickerDialog;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.DateUtils;

import java.util.Calendar;
import java.util.UUID;

public class AddProjectActivity extends BaseActivity implements View.OnClickListener, YearMonthDayPickerDialog
		.OnDateSelectListener {

	/**
	 * Shared key between createIntent and onCreate; a missing extra reads back as null, which
	 * selects add mode.
	 */
	private static final String EXTRA_PROJECT = "PARAM_PROJECT";
	private ExpenseProject project;
	/**
	 * The limit is enforced twice: the watcher trims typed or pasted text, and saveProject rejects
	 * anything longer before saving.
	 */
	private final int maxNameLength = 10;
	private YearMonthDayPickerDialog datePickerDialog;
	private EditText nameEditText;

	private boolean editMode;

	/**
	 * Passing a null project opens the screen in add mode; EPManageActivity does this for its
	 * trailing "add" row.
	 */
	public static Intent createIntent(Context context, ExpenseProject project) {

		Intent intent = new Intent(context, AddProjectActivity.class);
		intent.putExtra(EXTRA_PROJECT, project);

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_project);
		project = getIntent().getParcelableExtra(EXTRA_PROJECT);
		Toolbar toolbar = findViewById(R.id.toolbar);
		// The mode must be fixed before a null project is replaced below. After that point the
		// project is never null.
		editMode = project != null;
		toolbar.setTitle(editMode ? "编辑项目" : "添加新项目");
		setSupportActionBar(toolbar);
		if (!editMode) {
			project = new ExpenseProject(UUID.randomUUID().toString());
		}
		nameEditText = findViewById(R.id.et_name);
		final TextView countText = findViewById(R.id.tv_left_num);
		nameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {

				// The counter shows characters left, e.g. 7 typed gives "3/10". Text of 11
				// characters shows a toast and is cut to its first 10 with the cursor at the end.
				// That setText runs this watcher again with length 10, which updates the counter
				// to "0/10".
				if (editable.length() <= maxNameLength) {
					countText.setText((maxNameLength - editable.length()) + "/" + maxNameLength);
				} else {
					showToast("名称限制长度为" + maxNameLength);

					nameEditText.setText(editable.subSequence(0, maxNameLength));
					nameEditText.setSelection(maxNameLength);
				}

			}
		});

		// An empty name leaves the field untouched, so the counter keeps its layout text until the
		// user types.
		String name = project.getpName();

		if (!TextUtils.isEmpty(name)) {
			nameEditText.setText(name);
			nameEditText.setSelection(name.length());
		}

		findViewById(R.id.complete).setOnClickListener(this);
		findViewById(R.id.ll_p_date).setOnClickListener(this);
		// Must run after the project is known to be non-null, because it reads and writes the
		// project's date.
		showProjectDate();
	}

	private void saveProject() {

		// The text is not trimmed, so a name of only spaces passes the empty check.
		String name = nameEditText.getText().toString();

		if (TextUtils.isEmpty(name)) {

			showToast("请输入项目名称");
			return;
		} else if (name.length() > maxNameLength) {
			showToast("名称长度不能大于" + maxNameLength);
			return;
		}

		project.setpName(name);
		// The current user's id is stamped on every save, in both add and edit mode.
		project.setUserId(JZApp.getCurrentUser().getUserId());

		(editMode ? DataManager.getInstance().getExpenseProjectService().updateExpenseProject(asContext(), project) :
				DataManager.getInstance().getExpenseProjectService().addExpenseProject(asContext(), project))
				.compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Integer>() {
			// The service reports -1 when a project with the same name exists and -2 when the date
			// is earlier than the first linked flow. Both cases keep the screen open so the user
			// can correct the input; any other value counts as success.
			@Override
			public void accept(Integer integer) throws Exception {

				if (integer == -1) {
					showToast("已存在同名项目");
				} else if (integer == -2) {
					showToast("项目修改日期不可早于第一条流水日期哦");
				} else {
					showToast("立项成功");
					JZApp.doDelaySync();
					// Type 1 is the type EPManageActivity reloads on; BaseExpenseFragment reloads
					// on any RefreshEvent.
					JZApp.getEBus().post(new RefreshEvent(1, project));

					finish();
				}
			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(Throwable throwable) throws Exception {

				// On failure the screen stays open with the entered data, so the user can retry.
				logger.d("save expense project failed ! ", throwable);

				showToast("保存出错了!");
			}
		});

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.complete:
				saveProject();
				break;

			case R.id.ll_p_date:

				showDatePicker();
				break;
		}

	}

	/**
	 * Uses the project's date when it has one, otherwise today, normalised by DateUtils.resetTime.
	 * The normalised value is stored back into the project, so a new project is saved with this
	 * default date.
	 */
	private void showProjectDate() {

		Calendar calendar = Calendar.getInstance();

		if (project.getpDate() != null) {
			calendar.setTime(project.getpDate());
		}

		DateUtils.resetTime(calendar);

		TextView dateText = findViewById(R.id.tv_p_date);
		int day = calendar.get(Calendar.DATE);
		// Calendar.MONTH is zero-based, hence the +1; the month is not padded but the day is
		// padded to two digits.
		dateText.setText(calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + (day < 10 ? "-0" :
				"-") + day);
		project.setpDate(calendar.getTime());
	}

	private void showDatePicker() {

		// The dialog is built once on first use and reused on later taps.
		if (datePickerDialog == null) {
			datePickerDialog = new YearMonthDayPickerDialog(this, this);
		}
		datePickerDialog.setTitle("项目日期");
		// The close button is shown and the clear button hidden, so the picker offers no way to
		// remove the date.
		datePickerDialog.findViewById(R.id.close).setVisibility(View.VISIBLE);
		datePickerDialog.findViewById(R.id.clear).setVisibility(View.GONE);
		datePickerDialog.show();
	}

	/**
	 * Receives a zero-based month, matching Calendar.set and the +1 used for display. Both sides
	 * are normalised with resetTime, and after() is strict, so today is accepted while any later
	 * day is rejected. A rejected date leaves the project's previous date and the label unchanged.
	 */
	@Override
	public void onDateSelected(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();

		calendar.set(year, month, day);

		DateUtils.resetTime(calendar);

		Calendar nowCalendar = Calendar.getInstance();
		DateUtils.resetTime(nowCalendar);
		if (calendar.getTime().after(nowCalendar.getTime())) {
			showToast("不支持未来日期报销");
		} else {
			TextView dateText = findViewById(R.id.tv_p_date);
			dateText.setText(year + "-" + (month + 1) +
					(day < 10 ? "-0" : "-") + day);
			project.setpDate(calendar.getTime());
		}
	}
}
