/*
 * Bottom sheet of share options that forwards the clicked view's id to the listener and then
 * closes. All three buttons, close included, report their id, so the listener must tell them
 * apart, and the dialog dismisses even without a listener.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;

import com.lormevio.accounting.R;

public class FormsShareDialog extends BaseBottomDialog implements View.OnClickListener {

    private OnShareOptionListener listener;

    public FormsShareDialog(Context context, OnShareOptionListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_forms_share);
        findViewById(R.id.btn_show_money).setOnClickListener(this);
        findViewById(R.id.btn_hide_money).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onShareOptionSelected(v.getId());
        }
        dismiss();
    }

    public interface OnShareOptionListener {
        void onShareOptionSelected(int viewId);
    }
}
