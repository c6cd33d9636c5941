/*
 * Manages the current user's expense projects as a list that ends with an "add project" row.
 * Tapping a row opens AddProjectActivity, editing that project or, for the last row, creating a
 * new one. The delete button toggles per-row delete icons. Deleting first calls
 * deleteExpenseProjectIfEmpty and only asks for confirmation when that call returns false.
 * onCreate builds the views, loads the projects and then reloads on every RefreshEvent of type 1.
 * Saves and deletes post that event, so the list stays current without any direct call between the
 * screens. The adapter keeps its own list, filled by setProjects, and derives its row count and
 * the add row from it.
 */
package com.lormevio.accounting.jz.expense;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger;
import com.skin.core.SkinManager;

import java.util.ArrayList;
import java.util.List;

public class EPManageActivity extends BaseActivity {

	private ExpenseProjectAdapter adapter;
	/**
	 * Screen-level delete-mode flag; the adapter only mirrors it through setShowDelete.
	 */
	private boolean deleteMode = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ep_manage);
		initViews();
		loadProjects();
		addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
			@Override
			public void accept(Object o) throws Exception {

				if (o instanceof RefreshEvent) {
					// Type 1 is posted by AddProjectActivity after a save and by the adapter after
					// a delete. Other event types are ignored here.
					if (((RefreshEvent) o).type == 1) {
						loadProjects();
					}
				}
			}
		}));
	}

	private void initViews() {

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		RecyclerView recyclerView = findViewById(R.id.rv_project);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new ExpenseProjectAdapter(this);
		recyclerView.setAdapter(adapter);
		final TextView deleteText = findViewById(R.id.btn_delete);
		deleteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Each tap flips the mode, redraws all rows with or without delete icons and swaps
				// the button label.
				deleteMode = !deleteMode;
				adapter.setShowDelete(deleteMode);
				deleteText.setText(deleteMode ? "完成" : "删除");
			}
		});
	}

	private void loadProjects() {

		// On success the adapter's list is replaced; on failure only a log line is written and the
		// current rows stay.
		addDisposable(DataManager.getInstance().getExpenseProjectService().getUserExpenseProjects(this, JZApp.getCurrentUser().getUserId()).compose(JZApp.workerSThreadChange()).subscribe(new
				Consumer<List<ExpenseProject>>() {
			@Override
			public void accept(List<ExpenseProject> expenseProjects) throws Exception {
				adapter.setProjects(expenseProjects);
			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(Throwable throwable) throws Exception {
				new Logger().d("load projects failed ", throwable);
			}
		}));
	}

	private static class ExpenseProjectAdapter extends RecyclerView.Adapter<ExpenseProjectAdapter.ProjectViewHolder> {

		/**
		 * setProjects copies the given elements into this list after clearing it, and a null
		 * argument leaves it empty. getProjects returns the live list, not a copy.
		 */
		private List<ExpenseProject> projects = new ArrayList<>();
		private final Context context;

		public void setProjects(List<ExpenseProject> projects) {

			this.projects.clear();

			if (projects != null) {
				this.projects.addAll(projects);
			}

			notifyDataSetChanged();
		}

		public void setShowDelete(boolean showDelete) {

			showDeleteButtons = showDelete;
			notifyDataSetChanged();
		}

		public List<ExpenseProject> getProjects() {
			return projects;
		}

		private int selectedPosition = -1;
		private boolean showDeleteButtons = false;
		/**
		 * Both skin colours are read once, when the adapter is built; the name colour tells the
		 * add row apart from project rows.
		 */
		private final int secondaryTextColor = SkinManager.getInstance().getResourceManager().getColor("skin_color_text_second");
		private final int primaryTextColor = SkinManager.getInstance().getResourceManager().getColor("skin_color_text_primary");

		public ExpenseProjectAdapter(Context context) {
			this.context = context;
		}

		static class ProjectViewHolder extends RecyclerView.ViewHolder {
			TextView nameText;
			ImageView checkIcon;
			ImageView iconView;
			ImageView deleteIcon;
			View divider;
			TextView dateText;

			public ProjectViewHolder(View view) {
				super(view);
				nameText = view.findViewById(R.id.card_p1_name);
				checkIcon = view.findViewById(R.id.iv_check);
				iconView = view.findViewById(R.id.icon);
				deleteIcon = view.findViewById(R.id.item_delete);
				divider = view.findViewById(R.id.bottom_div);
				dateText = view.findViewById(R.id.date_p);
			}
		}

		public ProjectViewHolder inflateItemHolder(ViewGroup parent, int type) {
			final View view = LayoutInflater.from(context).inflate(R.layout.item_expense_item, parent, false);
			final ProjectViewHolder holder = new ProjectViewHolder(view);
			holder.itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// With 3 projects, positions 0 to 2 open that project for editing and position
					// 3, the add row, leaves p null so AddProjectActivity starts in add mode. Only
					// the edit case is tracked as an event. A position of -1, which
					// getAdapterPosition can report while the rows are being laid out, also falls
					// through to add mode.
					int position = holder.getAdapterPosition();
					ExpenseProject p = null;
					if (position >= 0 && position <= projects.size() - 1) {
						EventTracker.trackEvent(context, "project_edit", "添加报销-项目编辑");
						p = projects.get(position);
					}
					Intent intent = AddProjectActivity.createIntent(context, p);
					context.startActivity(intent);
				}
			});

			holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The range check skips the add row and the -1 position reported while rows
					// are being laid out.
					int position = holder.getAdapterPosition();
					if (position >= 0 && position < projects.size()) {
						EventTracker.trackEvent(context, "project_delete", "添加报销-项目删除");
						deleteProject(projects.get(position));
					}
				}
			});

			return holder;
		}

		/**
		 * Deletion takes two steps. A project without linked flows is removed at once, while one
		 * with flows needs the user's confirmation before deleteExpenseProject runs.
		 */
		private void deleteProject(final ExpenseProject project) {

			// deleteExpenseProjectIfEmpty deletes only when the project has no linked flows. false
			// means flows exist, so the user is asked to confirm.
			DataManager.getInstance().getExpenseProjectService().deleteExpenseProjectIfEmpty(context, project).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Boolean>() {
				@Override
				public void accept(Boolean deleted) throws Exception {

					if (deleted) {
						//项目下没有流水,删除成功
						JZApp.getEBus().post(new RefreshEvent(1));
					} else {
						//项目下有关联流水,是否删除
						confirmDelete(project);
					}
				}
			}, new Consumer<Throwable>() {
				@Override
				public void accept(Throwable throwable) throws Exception {
					new Logger().d("delete project failed ", throwable);
				}
			});
		}

		private void confirmDelete(final ExpenseProject project) {

			final AlertDialog.Builder dlg = new AlertDialog.Builder(context);
			dlg.setMessage("此项目下尚有报销流水,是否确定删除?").setPositiveButton("确定", new DialogInterface
					.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// Deletion runs through performDelete; cancelling only closes the dialog.
					performDelete(project);
					dialogInterface.dismiss();
				}
			}).setNegativeButton("取消", null);
			dlg.show();
		}

		private void performDelete(final ExpenseProject project) {
			DataManager.getInstance().getExpenseProjectService().deleteExpenseProject(context, project).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Integer>() {
				@Override
				public void accept(Integer count) throws Exception {
					// A count of zero means nothing was removed, so no sync is scheduled and no
					// refresh is posted.
					if (count > 0) {
						JZApp.doDelaySync();
						JZApp.getEBus().post(new RefreshEvent(1));
					}
				}
			}, new Consumer<Throwable>() {
				@Override
				public void accept(Throwable throwable) throws Exception {
					new Logger().d("delete project failed ", throwable);
				}
			});
		}

		public void bindItem(ProjectViewHolder holder, int position) {

			// Position equal to the list size is the add row. Both branches set every view of the
			// holder, so a recycled holder never keeps another row's state. The add row hides its
			// check icon with INVISIBLE, which keeps its space, while the delete icon and divider
			// use GONE.
			if (position == projects.size()) {
				holder.dateText.setVisibility(View.GONE);
				holder.nameText.setText("添加项目");
				holder.nameText.setTextColor(secondaryTextColor);
				holder.checkIcon.setVisibility(View.INVISIBLE);
				holder.iconView.setImageResource(R.drawable.ic_add);
				holder.deleteIcon.setVisibility(View.GONE);
				holder.divider.setVisibility(View.GONE);
			} else {
				holder.deleteIcon.setVisibility(showDeleteButtons ? View.VISIBLE : View.GONE);
				holder.iconView.setImageResource(R.drawable.ft_baoxiao);
				ExpenseProject project = projects.get(position);
				holder.nameText.setText(project.getpName());
				holder.nameText.setTextColor(primaryTextColor);
				// A project row's check icon is shown only when its position equals
				// selectedPosition.
				holder.checkIcon.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
				holder.divider.setVisibility(View.VISIBLE);
				holder.dateText.setVisibility(View.VISIBLE);
				// The formatted date is followed by a suffix that marks it as the project's start
				// date.
				holder.dateText.setText(DateUtils.formatDate(project.getpDate()) + "立项");
			}
		}

		@Override
		public ProjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// All rows use the same item layout, so the viewType value makes no difference here.
			return inflateItemHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(ProjectViewHolder holder, int position) {
			bindItem(holder, position);
		}

		// the last row is the "add project" entry
		@Override
		public int getItemCount() {
			return projects.size() + 1;
		}
	}
}
