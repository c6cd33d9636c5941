/*
 * Bottom sheet with a wheel of three export choices. OK passes the wheel's current index (0 to 2,
 * in list order) to the listener and closes, while close only dismisses without a callback.
 * selectExportType lets the host preset the wheel before showing.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelView;

import java.util.ArrayList;
import java.util.List;

public class ExportTypeDialog extends BaseBottomDialog implements View.OnClickListener {

    private OnExportTypeListener listener;
    private final WheelView wheelView;

    public ExportTypeDialog(Context context, OnExportTypeListener listener) {
        super(context);
        setContentView(R.layout.dialog_export_type);
        this.listener = listener;
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        wheelView = (WheelView) findViewById(R.id.wheel_export);
        List<String> data = new ArrayList<>();
        data.add("导出所有数据");
        data.add("选择导出账本");
        data.add("选择导出资产账户");
        wheelView.setItems(data);
    }

    /**
     * The type is used directly as a wheel index, so it follows the order in which the constructor
     * adds the three items.
     */
    public void selectExportType(int type) {
        wheelView.setCurrentPos(type);
    }

    public interface OnExportTypeListener {

        void onExportTypeSelected(int type);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_ok:
                if (listener != null) {
                    // Reports the index, not the label; 0 is the first entry added in the
                    // constructor.
                    listener.onExportTypeSelected(wheelView.getCurrentPos());
                }
                dismiss();
                break;

            case R.id.btn_close:
                dismiss();
                break;

            default:
                break;

        }

    }
}
