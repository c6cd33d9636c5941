/*
 * Sets up a vertical list of skins and fills it from SkinManageHelper's list observable on a
 * worker thread. On a tap, it looks for the skin's file in the skin directory under a name derived
 * from the skin's URL. A file that is already present is handed straight to SkinManager. Otherwise
 * DownloadService downloads it into that directory with a notification, and the completion
 * callback loads it. Load failures are only logged, never shown to the user.
 */
package com.lormevio.accounting.jz.skin;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.adapter.BaseViewHolder;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.SkinListData;
import com.skin.core.SkinManager;
import com.skin.core.callback.SkinLoadListener;

import java.io.File;

import io.reactivex.functions.Consumer;

/**
 * The skins the server offers (the cached list first, then the server's); a tap applies a skin,
 * downloading its file first when it is not on the device yet.
 */
public class SkinListActivity extends BaseActivity {
    /**
     * Created in onCreate before the list request starts, so the subscribe callbacks can always
     * reach it.
     */
    private SkinAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        RecyclerView list = (RecyclerView) findViewById(R.id.skin_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SkinAdapter();
        list.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<SkinDetailData>() {
            @Override
            public void onItemClick(SkinDetailData skin, int position) {
                applySkin(skin);
            }
        });
        addDisposable(SkinManageHelper.getSkinListObservable(this)
                .compose(JZApp.<ApiResponse<SkinListData>>workerIOThreadChange())
                .subscribe(new Consumer<ApiResponse<SkinListData>>() {
                    @Override
                    public void accept(ApiResponse<SkinListData> response) throws Exception {
                        // Each emitted response replaces the adapter's whole data set with its
                        // skin list. A response without a result throws inside this consumer;
                        // RxJava then routes the exception to the error consumer below, which logs
                        // it and shows the not-connected message.
                        adapter.setData(response.getResult().getSkins());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load skin list failed", throwable);
                        showToastResource(R.string.network_not_connected);
                    }
                }));
    }

    private void applySkin(SkinDetailData skin) {
        File dir = SkinManageHelper.getSkinSaveDir(this);
        // The name depends on the skin URL alone, so two skins with the same URL map to the same
        // file.
        File file = new File(dir, DownloadService.fileNameForUrl(skin.getSkinUrl()));
        // isFile is false both for a missing path and for a directory; either way the skin is
        // downloaded.
        if (file.isFile()) {
            loadSkin(file);
            return;
        }
        showToast("正在下载" + skin.getSkinName() + "皮肤");
        DownloadService.enqueueDownload(this, new DownloadService.DownloadTask(skin.getSkinUrl())
                .setDirectory(dir)
                .setShowNotification(true)
                .setTitle(skin.getSkinName() + "皮肤")
                .setCallback(new DownloadService.DownloadCallback() {
                    @Override
                    public void onComplete(File downloaded) {
                        loadSkin(downloaded);
                    }
                }));
    }

    private void loadSkin(File file) {
        // The start and success steps do nothing and a failure is only logged, so the user gets no
        // message either way.
        SkinManager.getInstance().loadSkin(file.getAbsolutePath(), new SkinLoadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailed(Exception e) {
                logger.d("load skin failed", e);
            }
        });
    }

    private class SkinAdapter extends BaseRecyclerAdapter<SkinDetailData> {
        SkinAdapter() {
            super(SkinListActivity.this);
        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.item_skin;
        }

        @Override
        public void onBindView(BaseViewHolder holder, SkinDetailData skin, int position) {
            // Only the name is bound; getLayoutId returns the same row layout for every view type.
            holder.setText(R.id.skin_name, skin.getSkinName());
        }
    }
}
