/*
 * Binds each recurring-entry config into a list row. A row shows the bill type icon, a signed
 * amount, the cycle name, the book name, the start date and an on/off switch, and switch changes
 * are written back through the auto-config service. Callers supply items through the
 * ListBaseAdapter base, plus a map from config id to book name and a list of config ids whose
 * account is gone. Those ids get a disabled switch covered by a view that only shows a toast.
 * Tapping a row opens AddAutoAccountActivity for that config, while the switch listener edits the
 * same AutoConfig object held in the list and saves it asynchronously.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.Switch;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.event.AutoConfigHolder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.autoAccount.AddAutoAccountActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.reactivex.functions.Consumer;

public class AutoConfigAdapter extends ListBaseAdapter<AutoConfig> {

    /**
     * Maps config id to book name. It stays null until setBookNames is called, and while it is
     * null the book label keeps whatever text the reused row already had.
     */
    private Map<String, String> bookNames;

    /**
     * A null list is ignored and the previous ids are kept; otherwise the ids are replaced and
     * every row is rebound so the switches and overlays match.
     */
    public void setDisabledConfigIds(List<String> configIds) {
        if (configIds != null) {
            disabledConfigIds.clear();
            disabledConfigIds.addAll(configIds);
            notifyDataSetChanged();
        }
    }

    /**
     * Labels loaded from the wvAutoCycle string array, handed to AutoConfig.getCycleString to turn
     * a cycle value into text.
     */
    private String[] cycleNames;

    private SimpleDateFormat dateFormat;

    public AutoConfigAdapter(Context context) {
        super(context);
        // Formats the start date as four-digit year, two-digit month and two-digit day joined by
        // dashes.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        cycleNames = context.getResources().getStringArray(R.array.wvAutoCycle);
    }

    private List<String> disabledConfigIds = new ArrayList<>(2);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_auto_account_config, parent, false);
        }
        JZImageView typeIcon = ViewFinder.find(convertView, R.id.type_icon);
        TextView type = ViewFinder.find(convertView, R.id.type);
        TextView bookName = ViewFinder.find(convertView, R.id.tv_book);
        TextView cycle = ViewFinder.find(convertView, R.id.cycle_name);
        TextView date = ViewFinder.find(convertView, R.id.date);
        Switch openSwitch = ViewFinder.find(convertView, R.id.open_switch);
        final View disableClickView = ViewFinder.find(convertView, R.id.open_switch_disable_click);

        AutoConfig autoConfig = getItems().get(position);
        UserBillType userBillType = autoConfig.getUserBillType();
        if (userBillType != null) {
            typeIcon.setImageState(new JZImageView.ImageStateBuilder().iconName(userBillType.getIcon())
                    .iconColor(userBillType.getColor()).borderColor(userBillType.getColor()));
            // Bill type 0 gets a plus sign and any other type a minus, followed by the grouped
            // amount. If a config has no bill type, the icon and text keep whatever the reused row
            // showed.
            type.setText(userBillType.getName() + (userBillType.getType() == 0 ? "  +" : "  -")
                    + AppUtils.formatMoneyGrouped(autoConfig.getMoney().doubleValue()));
        }
        cycle.setText(AutoConfig.getCycleString(autoConfig.getCycle(), cycleNames));
        if (null != bookNames) {
            bookName.setText(bookNames.get(autoConfig.getConfigId()));
        }
        date.setText(dateFormat.format(autoConfig.getDate()));
        openSwitch.setChecked(autoConfig.getState() == 1, false);
        // Configs whose account was removed get a disabled switch, and the overlay in front of it
        // catches taps and shows a toast instead. The else branch has to undo both because rows
        // are recycled.
        if (disabledConfigIds.contains(autoConfig.getConfigId())) {
            openSwitch.setEnabled(false);
            disableClickView.setVisibility(View.VISIBLE);
            disableClickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtil.makeText(getContext().getApplicationContext(),"账户已被删除，无法启用。请配置账户",Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            openSwitch.setEnabled(true);
            disableClickView.setVisibility(View.GONE);
        }
        openSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads the item again by position when the switch is toggled and changes the
                // list's own object, so the row and the saved record are the same instance.
                AutoConfig config = getItems().get(position);
                config.setState(isChecked ? 1 : 0);
                final Calendar now = Calendar.getInstance();
                DateUtils.clearTime(now);
                // The start date moves to today at midnight when there is no end date or when
                // today is still before it. With the end date on the 10th and today the 5th, the
                // date becomes the 5th; on the 12th the old date is kept and only the state
                // changes.
                if (config.getEndDate() == null) {
                    config.setDate(now.getTime());
                } else if (now.getTime().before(config.getEndDate())) {
                    config.setDate(now.getTime());
                }
                saveConfig(config);
            }
        });
        // 点击进入编辑
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AutoConfig config = getItems().get(position);
                getContext().startActivity(AddAutoAccountActivity.createIntent(getContext(), config));
            }
        });
        return convertView;
    }

    /**
     * Removes the config from the list only when the service reports a positive count, but posts
     * an AutoConfigHolder with code 2 in either case.
     */
    private void deleteConfig(final AutoConfig config) {
        DataManager.getInstance().getAutoConfigService().deleteAutoConfig(getContext(), config)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            getItems().remove(config);
                            notifyDataSetChanged();
                        }
                        JZApp.getEBus().post(new AutoConfigHolder(config, 2));
                    }
                });
    }

    /**
     * Saves on the thread chosen by JZApp's worker transformer. The result is not observed, so the
     * row neither refreshes nor reports a failed save.
     */
    private void saveConfig(AutoConfig autoConfig) {
        DataManager.getInstance().getAutoConfigService().saveAutoConfig(getContext(), autoConfig)
                .compose(JZApp.workerSThreadChange())
                .subscribe();
    }

    public void setBookNames(Map<String, String> bookNames) {
        this.bookNames = bookNames;
    }
}
