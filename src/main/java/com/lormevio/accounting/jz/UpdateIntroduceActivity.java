/*
 * Shows the list of released versions fetched from the server and marks when a newer one exists.
 * onCreate sets up the toolbar, then the list and its adapter, then starts the request, so the
 * adapter and the update label exist before any response arrives. The response fills the adapter.
 * The first entry's version is then compared with the installed versionName to decide whether the
 * update label appears. Tapping a row opens that version's detail page in WebActivity.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.adapter.BaseViewHolder;
import com.lormevio.accounting.data.VersionList;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.recyclerview.SpaceItemDecoration;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;

import java.util.List;

public class UpdateIntroduceActivity extends BaseActivity {
    private IntroduceAdapter introAdapter;
    private RecyclerView introRecyclerView;
    private TextView updateTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_introduce);
        initToolbar();
        initViews();
        loadVersions();
    }

    @Override
    public boolean useImmersiveStatusBar() {
        // Immersive mode needs both the parent's approval and an API level above KITKAT (API 19);
        // initToolbar reads this result to decide whether to add status-bar padding.
        return super.useImmersiveStatusBar() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (useImmersiveStatusBar()) {
            // Pads the toolbar by the status bar height so its content sits below the status bar
            // when immersive mode is on.
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);
    }

    private void initViews() {
        updateTextView = (TextView) findViewById(R.id.tv_update);
        introRecyclerView = (RecyclerView) findViewById(R.id.rv_introduce);
        introRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Rows are separated by a divider of height 1 inset 15dp from the left; build() is called
        // after the settings and before the decoration is attached.
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration();
        itemDecoration.setDividerHeight(1);
        itemDecoration.setMargin(AppUtils.dpToPx(this, 15.0f), 0, 0, 0);
        itemDecoration.build();
        introRecyclerView.addItemDecoration(itemDecoration);
        introAdapter = new IntroduceAdapter(this);
        introRecyclerView.setAdapter(introAdapter);
        introAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<VersionList.VersionItem>() {
            @Override
            public void onItemClick(VersionList.VersionItem data, int position) {
                // The clicked item itself is passed in, so position is not needed; its URL and
                // title travel to WebActivity only through these two extras.
                Intent intent = new Intent(activity, WebActivity.class);
                intent.putExtra("WEBPAGE_URL", data.getDetailUrl());
                intent.putExtra("WEBPAGE_TITLE", data.getTitle());
                startActivity(intent);
            }
        });
    }

    private void loadVersions() {
        // With no network the request is skipped and only a toast is shown, so the list stays
        // empty.
        if (!AppUtils.isNetworkAvailable(this)) {
            showToastResource(R.string.network_not_connected);
        } else {
            showProgress();
            addDisposable(JZApp.getJzNetApi().getVersionList()
                    .compose(JZApp.workerSIOThreadChange())
                    .subscribe(new Consumer<ApiResponse<VersionList>>() {
                        @Override
                        public void accept(ApiResponse<VersionList> versionListApiResponse) throws Exception {
                            // The progress indicator is closed before any branch, so it goes away
                            // on success, on a server failure and on a null list alike.
                            dismissProgress();
                            if (versionListApiResponse.isSuccess()) {
                                List<VersionList.VersionItem> data = versionListApiResponse.getResult().getList();
                                if (data != null) {
                                    introAdapter.setData(data);

                                    // versions are compared as major * 1000000 + minor * 100 + patch
                                    String currentVersionCode = getPackageManager()
                                            .getPackageInfo(getPackageName(), 0).versionName;
                                    // The installed versionName may carry a suffix after an
                                    // underscore, which is dropped before splitting on dots; for
                                    // example "2.3.5_beta" yields 2, 3 and 5, giving 2000305.
                                    String[] currentVersionCodes = currentVersionCode.split("_")[0].split("\\.");
                                    long currentVersion = Long.valueOf(currentVersionCodes[0]) * 1000000
                                            + Long.valueOf(currentVersionCodes[1]) * 100
                                            + Long.valueOf(currentVersionCodes[2]);

                                    // The first list entry is taken as the newest version, and its
                                    // string is split on dots with no suffix stripping; for
                                    // example "2.4.0" gives 2000400, which exceeds 2000305, so the
                                    // label is shown.
                                    String onNetVersionCode = data.get(0).getVersion();
                                    String[] onNetVersionCodes = onNetVersionCode.split("\\.");
                                    long onNetVersion = Long.valueOf(onNetVersionCodes[0]) * 1000000
                                            + Long.valueOf(onNetVersionCodes[1]) * 100
                                            + Long.valueOf(onNetVersionCodes[2]);

                                    // The label is only ever made visible here, never hidden, so
                                    // it keeps its layout visibility when the versions are equal
                                    // or the installed one is higher.
                                    if (onNetVersion > currentVersion) {
                                        updateTextView.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // A null list hides the RecyclerView and skips the version
                                    // comparison entirely.
                                    introRecyclerView.setVisibility(View.GONE);
                                }
                            } else {
                                showToast(versionListApiResponse.getDesc());
                            }

                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // Request or parsing errors also close the progress indicator, and no
                            // message is shown to the user.
                            dismissProgress();
                            new Logger(throwable.getMessage());
                        }
                    }));
        }
    }

    /**
     * Binds each VersionItem to a layout_update_item row, showing its update date and its title.
     */
    private class IntroduceAdapter extends BaseRecyclerAdapter<VersionList.VersionItem> {

        public IntroduceAdapter(Context context) {
            super(context);
        }

        @Override
        public int getItemLayoutId(int viewType) {
            return R.layout.layout_update_item;
        }

        @Override
        public void bindItem(BaseViewHolder baseViewHolder, VersionList.VersionItem versionItem, int position) {
            baseViewHolder.setText(R.id.tv_update_time, versionItem.getUpdateDate());
            baseViewHolder.setText(R.id.tv_update_introduce, versionItem.getTitle());
        }
    }
}
