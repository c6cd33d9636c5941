/*
 * Lists reminders, each with an on/off switch, followed by one extra tip row at the end. Positions
 * below the item count are reminder rows of view type 0, and the last position is the tip row of
 * type 1. Flipping a switch writes the new state through the remind service. When a row changed,
 * it then restarts the remind check and requests a delayed sync.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.Switch;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.sync.AccountRemindService;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Logger;

import io.reactivex.functions.Consumer;

public class RemindListAdapter extends ListBaseAdapter{

    private Logger logger = new Logger();

    public RemindListAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        // One more than the reminders, for the trailing tip row. Example: three reminders give a
        // count of four, and position 3 is the tip.
        return getItems().size() + 1;
    }

    public Remind getRemind(int position){
        // Returns null for the tip position, which getItem passes on to callers.
        return position < getItems().size() ? (Remind) super.getItem(position) : null;
    }

    @Override
    public Object getItem(int position) {
        return getRemind(position);
    }

    @Override
    public int getItemViewType(int position) {
        return position < getItems().size() ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep the list from handing a tip view to a reminder row or the reverse.
        return 2;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if(getItemViewType(position) == 0) {
            if (view == null) {
                view = getInflater().inflate(R.layout.list_remind_item, parent, false);
            }
            final Remind remind = (Remind) getItems().get(position);
            TextView title = (TextView) ViewFinder.find(view, R.id.remind_title);
            TextView subtitle = (TextView) ViewFinder.find(view, R.id.remind_memo);
            Switch remindSwitch = (Switch) ViewFinder.find(view, R.id.remind_switch);
            JZImageView imageView = (JZImageView) ViewFinder.find(view, R.id.remind_img);
            subtitle.setVisibility(TextUtils.isEmpty(remind.getMemo())? View.GONE : View.VISIBLE);
            int imgRes = 0;
            // Types 2, 3 and 4 get their own icons; any other type uses the generic reminder icon.
            switch (remind.getType()) {
                case 2:
                    imgRes = R.drawable.ft_creditcard;
                    break;
                case 3:
                    imgRes = R.drawable.ft_yingshouqian;
                    break;
                case 4:
                    imgRes = R.drawable.ft_qiankuan;
                    break;
                default:
                    imgRes = R.drawable.ic_tixing;
                    break;
            }
            imageView.setImageResource(imgRes);
            title.setText(remind.getName());
            subtitle.setText(remind.getMemo());
            // The old listener is removed before setChecked, so restoring a recycled switch does
            // not call updateRemindState for the previous row's reminder.
            remindSwitch.setOnCheckedChangeListener(null);
            remindSwitch.setChecked(remind.getState()==1);
            remindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateRemindState(remind, isChecked);
                }
            });
        }else if(view == null){
            // Tip rows carry no data, so a reused view is returned as it is.
            view = getInflater().inflate(R.layout.list_remind_tip_item, parent, false);
        }
        return view;
    }

    private void updateRemindState(final Remind remind, boolean enable){
        DataManager.getInstance().getRemindService()
                .updateRemindStatus(getContext(), remind.getUserId(), remind.getRemindId(), enable)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // A result of zero is taken as nothing updated and only logged; any other
                        // count restarts the remind check and requests a delayed sync.
                        if(integer == 0){
                            logger.d("updateRemindStatus failed!");
                        }else{
                            AccountRemindService.startCheckRemind(getContext());
                            JZApp.doDelaySync();
                        }
                    }
                });
    }
}
