/*
 * Lists expense project names in a single-choice list. The project matching the given one by pid
 * is checked. A tap reports the project at that position and closes the dialog. Positions line up
 * because the names are built in the same order as the stored projects list.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ExpenseProject;

import java.util.ArrayList;
import java.util.List;

/**
 * 报销项目选择对话框
 */
public class ProjectSelectDialog extends Dialog {

    private final OnProjectSelectedListener listener;
    private final ListView listView;
    /**
     * Null until setProjects; stored as given, so the tap handler and getProjects both use the
     * caller's list.
     */
    private List<ExpenseProject> projects;

    public interface OnProjectSelectedListener {
        void onProjectSelected(ExpenseProject project);
    }

    public ProjectSelectDialog(@NonNull Context context, OnProjectSelectedListener listener) {
        super(context, R.style.dialog2);
        this.listener = listener;
        setContentView(R.layout.dialog_project_select);
        listView = (ListView) findViewById(R.id.dialog_project_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap indexes projects, which must match the names shown; replacing projects
                // without calling setProjects would break that.
                if (ProjectSelectDialog.this.listener != null) {
                    ProjectSelectDialog.this.listener.onProjectSelected(projects.get(position));
                }
                dismiss();
            }
        });
    }

    /**
     * Shows the projects with the selected one (matched by id) checked.
     */
    public void setProjects(@Nullable List<ExpenseProject> projects, @Nullable ExpenseProject selected) {
        this.projects = projects;
        List<String> names = new ArrayList<>();
        int checked = -1;
        if (projects != null) {
            for (int i = 0; i < projects.size(); i++) {
                names.add(projects.get(i).getpName());
                // Matches by pid rather than by object. If several projects share the pid, the
                // last one is checked; a null selected checks none.
                if (selected != null && projects.get(i).getPid().equals(selected.getPid())) {
                    checked = i;
                }
            }
        }
        // Null projects give an empty adapter.
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, names));
        // A checked index of −1 means no match, so no row is checked.
        if (checked >= 0) {
            listView.setItemChecked(checked, true);
        }
    }

    public List<ExpenseProject> getProjects() {
        return projects;
    }
}
