/*
 * Offers two tappable labels. A tap ticks the chosen label, clears the tick on the other and
 * reports 0 or 1 to the listener. The dialog stays open after a choice; setSelectedType can also
 * preset the tick without notifying.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;

/**
 * 报销结算的额外款项类型：补贴收入(0)、坏账损失(1)
 */
public class ExtraTypeDialog extends Dialog implements View.OnClickListener {

    /**
     * May be null; a tap then only moves the tick.
     */
    private final OnExtraTypeSelectedListener listener;

    public interface OnExtraTypeSelectedListener {
        void onExtraTypeSelected(int type);
    }

    public ExtraTypeDialog(@NonNull Context context, OnExtraTypeSelectedListener listener) {
        super(context, R.style.dialog2);
        this.listener = listener;
        setContentView(R.layout.dialog_extra_type);
        findViewById(R.id.dialog_extra_income).setOnClickListener(this);
        findViewById(R.id.dialog_extra_loss).setOnClickListener(this);
    }

    /**
     * Marks the current type with a check before its label.
     */
    public void setSelectedType(int type) {
        ((TextView) findViewById(R.id.dialog_extra_income)).setText(type == 0 ? "✓ 补贴收入" : "补贴收入");
        ((TextView) findViewById(R.id.dialog_extra_loss)).setText(type == 1 ? "✓ 坏账损失" : "坏账损失");
    }

    @Override
    public void onClick(View v) {
        // Only the income and loss views use this listener, so any view other than income is the
        // loss view and maps to 1.
        int type = v.getId() == R.id.dialog_extra_income ? 0 : 1;
        // The tick is updated before the listener runs, so the labels show the choice even if the
        // listener closes the dialog.
        setSelectedType(type);
        if (listener != null) {
            listener.onExtraTypeSelected(type);
        }
    }
}
