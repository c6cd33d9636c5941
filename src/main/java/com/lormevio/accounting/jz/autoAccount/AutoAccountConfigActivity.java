/*
 * Shows the user's auto account configurations in a list, with an empty layout and two add
 * controls whose visibility follows the list size. onCreate builds the views, loads the data once
 * and subscribes to the app event bus, where config and account change events start a reload.
 * loadConfigs combines three repository queries into a ConfigBundle and pushes its parts into the
 * shared adapter, so initViews has to run before any load. Either add control opens the screen for
 * adding a new entry.
 */
package com.lormevio.accounting.jz.autoAccount;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.ConfigChangedEvent;
import com.lormevio.accounting.data.AutoConfigRepository;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.adapter.AutoConfigAdapter;
import com.lormevio.accounting.adapter.ViewUtils;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;

import java.util.List;
import java.util.Map;

public class AutoAccountConfigActivity extends BaseActivity implements View.OnClickListener {

    private View rootView;
    /**
     * Created in initViews and filled by loadConfigs; updateEmptyState decides visibility from its
     * count.
     */
    private AutoConfigAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_account_config);
        initViews();
        loadConfigs();
        // Only ConfigChangedEvent and AccountChangedEvent are acted on; any other object on the
        // bus is ignored.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof ConfigChangedEvent) {
                    onConfigEvent((ConfigChangedEvent) o);
                } else if (o instanceof AccountChangedEvent) {
                    onAccountEvent((AccountChangedEvent) o);
                }
            }
        }));
    }

    /**
     * Must run before loadConfigs and before any bus event arrives, since both use rootView and
     * the adapter created here.
     */
    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        rootView = findViewById(R.id.rootView);
        ListView listView = (ListView) ViewUtils.findView(rootView, R.id.auto_list);
        adapter = new AutoConfigAdapter(this);
        listView.setAdapter(adapter);
        // Both add controls share this activity as click listener and lead to the same screen;
        // updateEmptyState leaves exactly one of them visible.
        ViewUtils.findView(rootView, R.id.tv_add_auto_account).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.iv_add_auto_account).setOnClickListener(this);
    }

    private void loadConfigs() {
        // The dialog is dismissed in both the success and the error callback, so it does not stay
        // up after either outcome.
        showDialog();
        String userid = JZApp.getCurrentUser().getUserId();
        AutoConfigRepository autoConfigManager = DataManager.getInstance().getAutoConfigService();
        // Three queries are combined pairwise: configs with the disabled config ids into a
        // ConfigBundle, then the bundle with the book names; the subscriber runs only once all
        // three have produced a value.
        autoConfigManager.getAutoConfigList(this, userid)
                .zipWith(autoConfigManager.getPeriodConfigIds(this, userid),
                        new BiFunction<List<AutoConfig>, List<String>, ConfigBundle>() {
                            @Override
                            public ConfigBundle apply(List<AutoConfig> configs, List<String> disabledConfigIds) {
                                return new ConfigBundle(configs, disabledConfigIds);
                            }
                        })
                .zipWith(autoConfigManager.getBookNameMap(getContext(), userid),
                        new BiFunction<ConfigBundle, Map<String, String>, ConfigBundle>() {
                            @Override
                            public ConfigBundle apply(@NonNull ConfigBundle configBundle, @NonNull Map<String, String> bookNames) throws Exception {
                                configBundle.setBookNames(bookNames);
                                return configBundle;
                            }
                        })
                .compose(JZApp.<ConfigBundle>workerSThreadChange())
                .subscribe(new Consumer<ConfigBundle>() {
                    @Override
                    public void accept(ConfigBundle configBundle) throws Exception {
                        // Book names are set before the data so the adapter already has them when
                        // the rows are refreshed.
                        adapter.setBookNames(configBundle.getBookNames());
                        adapter.addItems(configBundle.configs, false);
                        adapter.setDisabledConfigIds(configBundle.disabledConfigIds);
                        // Must run after addItems, since it decides visibility from
                        // adapter.getCount().
                        updateEmptyState();
                        dismissDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the adapter keeps whatever it held, and the empty state is
                        // not recalculated.
                        showToast("读取出错！");
                        dismissDialog();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Any other clicked view falls through the switch and does nothing; both add controls
        // start the add screen with null as its second argument.
        switch (v.getId()) {
            case R.id.tv_add_auto_account:
            case R.id.iv_add_auto_account:
                //添加周期记一笔
                EventTracker.onEvent(JZApp.getAppContext(),"auto_account_add","添加周期记账");
                startActivity(AddAutoAccountActivity.getStartIntent(this, null));
                break;
        }
    }

    private void updateEmptyState() {
        View emptyLayout = ViewUtils.findView(rootView, R.id.empty_list);
        View addAutoAccountButton = ViewUtils.findView(rootView, R.id.tv_add_auto_account);
        View addAutoAccountButtonRight = ViewUtils.findView(rootView, R.id.iv_add_auto_account);
        // Empty list: show the empty layout and the text add button and hide the icon; otherwise
        // the reverse.
        if (adapter.getCount() == 0) {//show
            emptyLayout.setVisibility(View.VISIBLE);
            addAutoAccountButton.setVisibility(View.VISIBLE);
            addAutoAccountButtonRight.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            addAutoAccountButton.setVisibility(View.GONE);
            addAutoAccountButtonRight.setVisibility(View.VISIBLE);
        }
    }

    private void onConfigEvent(ConfigChangedEvent event) {
        // For type 2 the empty state is also refreshed right away from the adapter's current
        // count, besides the refresh loadConfigs makes when its results arrive; every other type
        // only reloads.
        if (event.type == 2) {
            loadConfigs();
            updateEmptyState();
        } else
            loadConfigs();
    }

    private void onAccountEvent(AccountChangedEvent event) {
        // Reloads only when the event reports a change; other account events are ignored.
        if (event.changed) {
            loadConfigs();
        }
    }

    /**
     * Holds the results of the combined queries; bookNames is set by the second combine, so it is
     * null until that has run.
     */
    static class ConfigBundle {
        final List<AutoConfig> configs;
        /**
         * Ids from getPeriodConfigIds, handed to the adapter through setDisabledConfigIds after
         * the configs are added.
         */
        final List<String> disabledConfigIds;
        Map<String, String> bookNames;

        public ConfigBundle(List<AutoConfig> configs, List<String> disabledConfigIds) {
            this.configs = configs;
            this.disabledConfigIds = disabledConfigIds;
        }

        public Map<String, String> getBookNames() {
            return bookNames;
        }

        public void setBookNames(Map<String, String> bookNames) {
            this.bookNames = bookNames;
        }
    }
}
