/*
 * Shows the current user's recycle bin entries and lets the user delete several of them for good.
 * RecycleBinAdapter holds the rows, the selection mode and the selected rids. Events on the app
 * event bus refresh the bottom bar when the selection changes and the empty view when data
 * changes. The edit button toggles selection mode. Delete asks for confirmation, deletes the
 * chosen rids through the service, leaves selection mode and reloads. Back leaves selection mode
 * before it leaves the screen.
 */
package com.lormevio.accounting.jz.setup;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.RecycleBinAdapter;
import com.lormevio.accounting.data.RecycleBinDetail;
import com.lormevio.accounting.dialog.DeleteConfirmDialog;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.RecycleSelectionEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * The recycle bin: deleted charges, fund accounts, books and wishes, newest first. A row opens to
 * restore or delete it for good (RecycleBinAdapter); in edit mode several rows are picked and
 * deleted together.
 */
public class RecycleBinActivity extends BaseActivity implements View.OnClickListener {

    /**
     * All visible state below is derived from this adapter: row count, selection mode and the
     * selected rids.
     */
    private RecycleBinAdapter adapter;
    private TextView editButton;
    private TextView deleteButton;
    private View bottomBar;
    /**
     * Visible only while the adapter has no rows.
     */
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_bin);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getString(R.string.recycle_bin_title));

        ListView listView = (ListView) findViewById(R.id.recycle_list);
        emptyView = findViewById(R.id.recycle_empty);
        bottomBar = findViewById(R.id.recycle_bottom);
        editButton = (TextView) findViewById(R.id.recycle_edit);
        deleteButton = (TextView) findViewById(R.id.recycle_select_delete);
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        adapter = new RecycleBinAdapter(this);
        listView.setAdapter(adapter);

        // Listens to every event on the app bus but reacts only to these two types; anything else
        // is ignored.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) {
                if (event instanceof RecycleSelectionEvent) {
                    refreshSelection();
                } else if (event instanceof DataChangedEvent2) {
                    refreshEmptyView();
                }
            }
        }));
        loadItems();
    }

    private void loadItems() {
        // Serves both the first load and the reload after a delete. The two refreshes run only
        // after the adapter holds the new rows, so counts and visibility match them.
        addDisposable(DataManager.getInstance().getRecycleBinService()
                .getRecycleBinDetails(getApplicationContext(), JZApp.getCurrentUserId())
                .compose(JZApp.<List<RecycleBinDetail>>workerSThreadChange())
                .subscribe(new Consumer<List<RecycleBinDetail>>() {
                    @Override
                    public void accept(List<RecycleBinDetail> details) {
                        adapter.addItems(details, true);
                        refreshEmptyView();
                        refreshSelection();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("load recycle bin failed", throwable);
                        showToast(getString(R.string.recycle_bin_load_failed));
                    }
                }));
    }

    private void refreshEmptyView() {
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        // The edit button is hidden only when the list is empty and selection mode is off. With 0
        // rows in selection mode it stays visible so the user can still cancel; with 0 rows
        // outside selection mode it is gone.
        editButton.setVisibility(adapter.getCount() == 0 && !adapter.isSelectionMode() ? View.GONE : View.VISIBLE);
    }

    private void refreshSelection() {
        boolean selecting = adapter.isSelectionMode();
        bottomBar.setVisibility(selecting ? View.VISIBLE : View.GONE);
        editButton.setText(selecting ? R.string.recycle_bin_cancel : R.string.recycle_bin_edit);
        // The delete label gets the selected count as its format argument, for example 3 for three
        // picked rows, and the button is disabled at 0.
        int count = adapter.getSelectedRids().size();
        deleteButton.setText(getString(R.string.recycle_bin_delete_count, count));
        deleteButton.setEnabled(count > 0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.recycle_edit) {
            // Clearing first means both entering and leaving selection mode start with nothing
            // picked.
            adapter.clearSelection();
            adapter.setSelectionMode(!adapter.isSelectionMode());
            refreshSelection();
        } else if (id == R.id.recycle_select_delete) {
            // Copies the rids now, so the dialog deletes exactly what was selected when delete was
            // pressed, even if the selection changes while it is open.
            final List<String> rids = new ArrayList<>(adapter.getSelectedRids());
            // An empty selection does nothing, even if a click reaches here while the button is
            // disabled.
            if (rids.isEmpty()) {
                return;
            }
            new DeleteConfirmDialog(this)
                    .setDeleteAction(null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteSelected(rids);
                        }
                    }).show();
        }
    }

    private void deleteSelected(List<String> rids) {
        // Any returned count is taken as success. Leaving selection mode and reloading then
        // refreshes the rows, the empty view and the bottom bar.
        addDisposable(DataManager.getInstance().getRecycleBinService()
                .deleteRecycleBins(getApplicationContext(), JZApp.getCurrentUserId(), rids.toArray(new String[0]))
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) {
                        adapter.setSelectionMode(false);
                        loadItems();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("delete recycle bins failed", throwable);
                        // On failure selection mode is left as it was, so the user can retry the
                        // same delete.
                        ToastUtil.makeText(getApplicationContext(), getString(R.string.recycle_bin_delete_failed), Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    @Override
    public void onBackPressed() {
        // While selecting, back only leaves selection mode and the screen stays open.
        if (adapter.isSelectionMode()) {
            adapter.setSelectionMode(false);
            refreshSelection();
            return;
        }
        super.onBackPressed();
    }
}
