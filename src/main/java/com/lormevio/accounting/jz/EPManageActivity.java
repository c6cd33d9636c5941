/*
 * Lists the user's expense projects in a RecyclerView that always ends with an extra 添加项目 row, and
 * toggles a delete mode that shows a delete icon on every project row. Tapping a project opens
 * AddProjectActivity for it; tapping the extra row opens it with no project. Deleting first tries
 * deleteIfEmpty, and if that returns false a confirmation dialog leads to forceDeleteProject. Both
 * delete paths post ProjectChangedEvent(1), and the activity's subscriber reloads the whole list
 * on that event, so the adapter never removes rows itself.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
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

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.event.ProjectChangedEvent;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger;
import com.f.a.d_2;

import java.util.ArrayList;
import java.util.List;

public class EPManageActivity extends BaseActivity {

    private ProjectAdapter projectAdapter;

    /**
     * Mirrors the adapter's deleteMode and is flipped only by the delete button.
     */
    private boolean editMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ep_manage);

        initViews();
        loadProjects();
        addDisposable(JZApp.getEBus().toObservable()
                .k(o -> {
                    // Only type 1 triggers a reload; the adapter's delete paths post exactly that
                    // type.
                    if (o instanceof ProjectChangedEvent && ((ProjectChangedEvent) o).type == 1) {
                        loadProjects();
                    }
                }));

    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_project);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        projectAdapter = new ProjectAdapter(this);
        recyclerView.setAdapter(projectAdapter);
        TextView delBtn = (TextView) findViewById(R.id.btn_delete);
        delBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap flips the mode and relabels the button: 删除 while off, 完成 while on.
                editMode = !editMode;

                projectAdapter.setDeleteMode(editMode);
                delBtn.setText(editMode ? "完成" : "删除");
            }
        });
    }

    /**
     * Replaces the adapter contents with every project of the current user. A failure is only
     * logged, so the previously shown list stays.
     */
    private void loadProjects() {
        addDisposable(DataManager.getInstance().getExpenseProjectService()
                .getAllProjects(this, JZApp.getCurrentUser().getUserId())
                .a(JZApp.workerSThreadChange())
                .a(this::handleProjects, err -> {
                    new Logger().error("load projects failed ", err);
                })
        );
    }

    private void handleProjects(List<ExpenseProject> projects) {
        projectAdapter.setProjects(projects);
    }

    /**
     * Positions 0 to size-1 are projects and position size is the add row. With 3 projects,
     * getItemCount returns 4 and position 3 binds the add row.
     */
    private static class ProjectAdapter extends RecyclerView.Adapter {

        static class ProjectViewHolder extends RecyclerView.ViewHolder {

            TextView nameView;
            ImageView checkView;
            ImageView iconView;
            ImageView deleteView;
            View divider;
            TextView dateView;

            public ProjectViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
                checkView = (ImageView) itemView.findViewById(R.id.iv_check);
                iconView = (ImageView) itemView.findViewById(R.id.icon);
                deleteView = (ImageView) itemView.findViewById(R.id.item_delete);
                divider = itemView.findViewById(R.id.bottom_div);
                dateView = (TextView) itemView.findViewById(R.id.date_p);
            }
        }

        private final Context context;
        /**
         * Both colors are looked up once at construction. Project names use the primary one and
         * the add row uses the secondary one.
         */
        private final int secondaryTextColor;
        private final int primaryTextColor;
        /**
         * setProjects copies into this list, so later changes to the caller's list do not show
         * here. getProjects hands out this same live list.
         */
        private List<ExpenseProject> projects;
        /**
         * -1 matches no position, so no row shows the check mark until this changes.
         */
        private int selectedPosition;

        private boolean deleteMode = false;


        public ProjectAdapter(Context context) {
            this.projects = new ArrayList<>();
            this.context = context;
            this.selectedPosition = -1;

            primaryTextColor = d_2.a().e().b("skin_color_text_primary");
            secondaryTextColor = d_2.a().e().b("skin_color_text_second");
        }

        /**
         * A null list empties the adapter, leaving only the add row.
         */
        public void setProjects(List<ExpenseProject> projects) {
            this.projects.clear();
            if (projects != null)
                this.projects.addAll(projects);
            notifyDataSetChanged();
        }

        /**
         * Rebinds every row so delete icons appear or disappear together; the add row keeps its
         * icon hidden in either mode.
         */
        public void setDeleteMode(boolean mode) {
            this.deleteMode = mode;
            notifyDataSetChanged();
        }

        public List<ExpenseProject> getProjects() {
            return projects;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_expense_item, parent, false);
            final ProjectViewHolder holder = new ProjectViewHolder(view);

            // Listeners are set once per holder and read getAdapterPosition at click time, so they
            // follow the row after rebinding. Any position outside the list, including the add
            // row, leaves project null: AddProjectActivity opens without a project and no edit
            // event is tracked.
            holder.itemView.setOnClickListener((v) -> {
                int adapterPos = holder.getAdapterPosition();
                ExpenseProject project = null;
                if (adapterPos >= 0 && adapterPos <= projects.size() - 1) {
                    EventTracker.onEvent(context, "project_edit", "添加报销-项目编辑");
                    project = projects.get(adapterPos);
                }
                Intent intent = AddProjectActivity.createIntent(context, project);
                context.startActivity(intent);
            });

            holder.deleteView.setOnClickListener((v) -> {
                int adapterPos = holder.getAdapterPosition();
                // The bounds check keeps the add row and NO_POSITION (-1) from deleting anything.
                if (adapterPos >= 0 && adapterPos < projects.size()) {
                    EventTracker.onEvent(context, "project_delete", "添加报销-项目删除");
                    deleteProject(projects.get(adapterPos));
                }
            });

            return holder;
        }

        /**
         * deleteIfEmpty's boolean picks the path. True posts ProjectChangedEvent(1) so the
         * activity reloads; false asks the user through confirmDelete.
         */
        private void deleteProject(final ExpenseProject project) {
            DataManager.getInstance().getExpenseProjectService()
                    .deleteIfEmpty(context, project)
                    .a(JZApp.workerSThreadChange())
                    .a(result -> {
                        if (result) {
                            JZApp.getEBus().post(new ProjectChangedEvent(1));
                        } else {
                            confirmDelete(project);
                        }
                    }, err -> {
                        new Logger().error("delete project failed ", err);
                    });
        }

        /**
         * The message warns that the project still has expense records. Only 确定 goes on to the
         * forced delete; 取消 just closes the dialog.
         */
        private void confirmDelete(final ExpenseProject project) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("此项目下尚有报销流水,是否确定删除?")
                    .setPositiveButton("确定", (dialog, which) -> {
                        removeProject(project);
                        dialog.dismiss();
                    })
                    .setNegativeButton("取消", null);
            builder.show();
        }

        /**
         * A count above 0 schedules a delayed sync and posts the reload event. A count of 0 leaves
         * the screen unchanged.
         */
        private void removeProject(final ExpenseProject project) {
            DataManager.getInstance()
                    .getExpenseProjectService()
                    .forceDeleteProject(context, project)
                    .a(JZApp.workerSThreadChange())
                    .a(c -> {
                        if (c > 0) {
                            JZApp.doDelaySync();
                            JZApp.getEBus().post(new ProjectChangedEvent(1));
                        }
                    }, err -> {
                        new Logger().error("delete project failed ", err);
                    });
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindProject((ProjectViewHolder) holder, position);
        }

        public void bindProject(ProjectViewHolder holder, int position) {

            int size = projects.size();
            // position == size is the trailing add row: secondary text color and the add icon,
            // with no date, check mark, delete icon or divider.
            if (position == size) {
                holder.dateView.setVisibility(View.GONE);
                holder.nameView.setText("添加项目");
                holder.nameView.setTextColor(secondaryTextColor);
                holder.checkView.setVisibility(View.INVISIBLE);
                holder.iconView.setImageResource(R.drawable.ic_add);
                holder.deleteView.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);

            } else {
                holder.deleteView.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
                holder.iconView.setImageResource(R.drawable.ft_baoxiao);
                ExpenseProject project = projects.get(position);
                holder.nameView.setText(project.getpName());
                holder.nameView.setTextColor(primaryTextColor);
                holder.checkView.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
                holder.divider.setVisibility(View.VISIBLE);
                holder.dateView.setVisibility(View.VISIBLE);
                // The label is the formatted project date followed by 立项.
                holder.dateView.setText(AppUtils.formatDate(project.getpDate()) + "立项");
            }
        }


        @Override
        public int getItemCount() {
            // The +1 is the add row, so even an empty list shows one row.
            return projects.size() + 1;
        }
    }
}
