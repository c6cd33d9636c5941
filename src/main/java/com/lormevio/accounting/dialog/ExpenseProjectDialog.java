/*
 * Bottom sheet that lists expense projects followed by an add row, reports the chosen project (or
 * null) to a listener and closes itself. The host calls setProjects, which copies the list into
 * both the dialog and the adapter, reselects the given project by pid and then resizes the sheet.
 * Taps, cancel and programmatic reselection all reach the listener through onItemSelected, and
 * when a listener is set that call also dismisses the dialog. Tapping the add row or the edit area
 * starts an activity instead of picking anything. The height is capped at a dimension resource
 * after show and after each setProjects.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.jz.expense.AddProjectActivity;
import com.lormevio.accounting.jz.expense.EPManageActivity;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.skin.core.SkinManager;

import java.util.ArrayList;
import java.util.List;

public class ExpenseProjectDialog extends BaseBottomDialog implements View.OnClickListener {

    /**
     * The dialog's own copy of the last list given to setProjects; the adapter keeps a separate
     * copy.
     */
    private List<ExpenseProject> projects = new ArrayList<>();
    private ProjectAdapter adapter;
    private View rootView;
    /**
     * Pixel cap from bottom_dialog_max_height, read once in initViews and used by updateHeight.
     */
    private int maxHeight;
    /**
     * May be null, and each call site checks it; without a listener a selection is only
     * highlighted and the dialog stays open.
     */
    private OnProjectSelectListener listener;

    public ExpenseProjectDialog(Context context, OnProjectSelectListener listener) {
        super(context);
        setContentView(R.layout.dialog_expense_pj);
        this.listener = listener;

        // Must run after setContentView, because it looks up views inside that layout.
        initViews(context);
    }

    /**
     * Receives the chosen project, or null after cancel, when the given project's pid matches
     * nothing, or when no project is given.
     */
    public interface OnProjectSelectListener {

        void onProjectSelected(ExpenseProject project);

    }

    private void initViews(Context context) {
        maxHeight = context.getResources().getDimensionPixelSize(R.dimen.bottom_dialog_max_height);
        rootView = findViewById(R.id.rootview);
        RecyclerView rv = (RecyclerView) findViewById(R.id.rv_project);
        rv.setLayoutManager(new LinearLayoutManager(context));
        // Clicks arrive as adapter positions, so the last index means the add row rather than a
        // project.
        adapter = new ProjectAdapter(context, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemSelected(position);
            }
        });
        rv.setAdapter(adapter);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.ll_edit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Cancel reports null first, then clears the highlight so a reopened dialog shows
            // nothing checked.
            case R.id.btn_cancel:
                if (listener != null) {
                    listener.onProjectSelected(null);
                }
                adapter.setSelectedPosition(-1);
                dismiss();
                break;

            // Opens project management and leaves this dialog open; a tracking event is logged
            // first.
            case R.id.ll_edit:
                EventTracker.onEvent(getContext(), "project_manager", "添加报销-项目管理");
                getContext().startActivity(new Intent(getContext(), EPManageActivity.class));
                break;

        }
    }

    /**
     * Returns the dialog's whole copy of the projects from setProjects, not only the selected one,
     * and null instead of an empty list.
     */
    public List<ExpenseProject> getSelectedProjects() {
        return projects.size() == 0 ? null : projects;
    }

    /**
     * Order matters: the adapter must hold the new list before selectProject searches it, and
     * updateHeight measures after the list changes. Reselection goes through onItemSelected, so
     * with a listener set this call already reports a project or null and dismisses.
     */
    public void setProjects(List<ExpenseProject> projectsToSet, ExpenseProject selected) {
        this.projects.clear();
        this.projects.addAll(projectsToSet);
        adapter.setProjects(projectsToSet);
        selectProject(selected);
        updateHeight();
    }

    /**
     * Matches by pid with TextUtils.equals, so two null pids count as equal. Example: the adapter
     * holds A, B, C (item count 4), so the loop checks indices 0 to 2. It finds B's pid at index
     * 1, highlights it and reports B. A miss, a null argument or an empty adapter all end in
     * onItemSelected(-1), which reports null. Returns whether a match was found.
     */
    public boolean selectProject(ExpenseProject selected) {

        boolean projectFound = false;

        if (selected == null) {
            adapter.setSelectedPosition(-1);
            onItemSelected(-1);
        } else {
            List<ExpenseProject> projects = adapter.getProjects();
            if (projects == null || projects.size() == 0) {
                adapter.setSelectedPosition(-1);
                onItemSelected(-1);
            } else {
                // The bound stops before the add row, whose index equals projects.size() and has
                // no project behind it.
                for (int i = 0; i < adapter.getItemCount() - 1; i++) {
                    ExpenseProject project = projects.get(i);
                    if (TextUtils.equals(selected.getPid(), project.getPid())) {
                        projectFound = true;
                        adapter.setSelectedPosition(i);
                        onItemSelected(i);
                        break;
                    }
                }
                if (!projectFound) {
                    adapter.setSelectedPosition(-1);
                    onItemSelected(-1);
                }

            }
        }

        return projectFound;
    }

    /**
     * -1 never equals the last index, since the item count is at least 1, so -1 takes the else
     * branch, clears the highlight and reports null.
     */
    private void onItemSelected(int position) {
        // the last row is the "add project" entry
        if (position == adapter.getItemCount() - 1) {
            getContext().startActivity(new Intent(getContext(), AddProjectActivity.class));
        } else {
            // getSelectedProject gives null for any index outside the list, which is how -1
            // becomes a null report.
            adapter.setSelectedPosition(position);
            ExpenseProject project = adapter.getSelectedProject();
            if (listener != null) {
                listener.onProjectSelected(project);
                dismiss();
            }
        }
    }



    @Override
    public void show() {
        // super.show runs first so the root view is attached and laid out before the posted
        // measurement runs.
        super.show();
        updateHeight();
    }

    private void updateHeight() {

        // Posted so the height is read after the pending layout pass rather than before it.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = rootView.getLayoutParams();
                // Example with a 400px cap: a measured 520px root is fixed at 400, a 300px root
                // goes back to WRAP_CONTENT, and exactly 400 returns early and leaves the params
                // alone.
                if (rootView.getHeight() > maxHeight) {
                    params.height = maxHeight;
                } else if (rootView.getHeight() != maxHeight) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    return;
                }
                rootView.setLayoutParams(params);
            }
        });

    }

    /**
     * Shows one row per project plus a final add-project row, tracks one selected index and
     * forwards row clicks to the dialog as positions.
     */
    private static class ProjectAdapter extends RecyclerView.Adapter {

        private final Context context;
        private List<ExpenseProject> projects = new ArrayList<>();
        private final AdapterView.OnItemClickListener listener;
        /**
         * Skin colours are read once when the adapter is built, so an existing adapter does not
         * pick up a later skin change.
         */
        private final int secondaryTextColor = SkinManager.getInstance().getResourceManager().getColor("skin_color_text_second");
        private final int primaryTextColor = SkinManager.getInstance().getResourceManager().getColor("skin_color_text_primary");
        /**
         * -1 means no row is checked; setSelectedPosition redraws every row so the old check mark
         * is cleared.
         */
        private int selectedPosition = -1;

        public ProjectAdapter(Context context, AdapterView.OnItemClickListener listener) {
            this.listener = listener;
            this.context = context;
        }

        public void setSelectedPosition(int pos) {
            selectedPosition = pos;
            notifyDataSetChanged();
        }

        /**
         * The range check makes -1 and the add-row index return null instead of throwing.
         */
        public ExpenseProject getSelectedProject() {
            if (selectedPosition >= 0 && selectedPosition < projects.size()) {
                return projects.get(selectedPosition);
            } else {
                return null;
            }
        }

        /**
         * Copies into its own list, so later changes to the caller's list do not show until the
         * next call; null becomes an empty list.
         */
        public void setProjects(List<ExpenseProject> projects) {
            this.projects.clear();
            if (projects != null) {
                this.projects.addAll(projects);
            }
            notifyDataSetChanged();
        }

        public List<ExpenseProject> getProjects() {
            return projects;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemView((ProjectViewHolder) holder, position);
        }

        public ProjectViewHolder createItemView(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_expense_item, parent, false);
            final ProjectViewHolder holder = new ProjectViewHolder(itemView);
            // The position is read at click time, so it stays correct after the list changes; the
            // AdapterView argument is always null.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(null, v, holder.getAdapterPosition(), holder.getItemId());
                    }
                }
            });
            return holder;
        }

        public void bindItemView(ProjectViewHolder holder, int position) {

            // The index just past the list is the add row; it hides the date, divider and check
            // mark, which a recycled project row would otherwise still show.
            if (position == projects.size()) {
                holder.dateText.setVisibility(View.GONE);
                holder.nameText.setText("添加项目");
                holder.bottomDivider.setVisibility(View.GONE);
                holder.nameText.setTextColor(secondaryTextColor);
                holder.checkIcon.setVisibility(View.INVISIBLE);
                holder.icon.setImageResource(R.drawable.ic_add);

            } else {
                holder.icon.setImageResource(R.drawable.ft_baoxiao);
                ExpenseProject project = projects.get(position);
                holder.nameText.setText(project.getpName());
                holder.nameText.setTextColor(primaryTextColor);
                // Each visible property is set in both branches because holders are recycled
                // between the add row and project rows.
                holder.checkIcon.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
                holder.bottomDivider.setVisibility(View.VISIBLE);
                holder.dateText.setVisibility(View.VISIBLE);
                holder.dateText.setText(DateUtils.formatDate(project.getpDate()) + "立项");
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for the add entry, so the count is 1 even with no projects.
            return projects.size() + 1;
        }

        static class ProjectViewHolder extends RecyclerView.ViewHolder {

            TextView nameText;
            TextView dateText;
            ImageView checkIcon;
            ImageView icon;
            View bottomDivider;

            public ProjectViewHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.card_p1_name);
                checkIcon = (ImageView) itemView.findViewById(R.id.iv_check);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                bottomDivider = itemView.findViewById(R.id.bottom_div);
                dateText = (TextView) itemView.findViewById(R.id.date_p);

            }
        }

    }

}
