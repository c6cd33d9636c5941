/*
 * Bottom-sheet dialog for choosing one of two account types, "out" or "in", marked by a check icon
 * beside each row. Tapping a row moves the check, reports that row's view id to the listener and
 * closes the dialog, while the close button only dismisses. setSelectedType sets the stored code
 * and the icons without calling the listener.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.R;

public class AccountTypeDialog extends BaseBottomDialog implements View.OnClickListener {

    /**
     * Check icons for the two rows; after any selection exactly one of them is visible.
     */
    private ImageView outOkIcon, inOkIcon;
    /**
     * Changed only by setSelectedType; a row tap moves the icons and notifies the listener but
     * leaves this value as it was.
     */
    private int selectedType;
    private OnTypeSelectedListener listener;

    public AccountTypeDialog(Context context, OnTypeSelectedListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.view_auto_account_type_dialog);
        setCanceledOnTouchOutside(true);
        findViewById(R.id.ll_type_out).setOnClickListener(this);
        findViewById(R.id.ll_type_in).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        outOkIcon = (ImageView) findViewById(R.id.iv_out_ok);
        inOkIcon = (ImageView) findViewById(R.id.iv_in_ok);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_type_out:
                outOkIcon.setVisibility(View.VISIBLE);
                inOkIcon.setVisibility(View.GONE);
                // The listener must be non-null here, and it receives the row's view id rather
                // than the 0/1 code used by setSelectedType.
                listener.onTypeSelected(R.id.ll_type_out);
                dismiss();
                break;
            case R.id.ll_type_in:
                inOkIcon.setVisibility(View.VISIBLE);
                outOkIcon.setVisibility(View.GONE);
                listener.onTypeSelected(R.id.ll_type_in);
                dismiss();
                break;
            case R.id.close:
                dismiss();
                break;
        }
    }

    /**
     * @param type 0 收入 1 支出
     */
    public void setSelectedType(int type) {
        selectedType = type;
        // Only 0 shows the "in" check; any other value, for example 1 or 5, shows the "out" check.
        if (selectedType == 0) {
            inOkIcon.setVisibility(View.VISIBLE);
            outOkIcon.setVisibility(View.GONE);
        } else {
            inOkIcon.setVisibility(View.GONE);
            outOkIcon.setVisibility(View.VISIBLE);
        }
    }

    public int getSelectedType() {
        return selectedType;
    }

    public interface OnTypeSelectedListener {
        /**
         * @param which {@link R.id#ll_type_out},{@link R.id#ll_type_in}
         */
        void onTypeSelected(int which);
    }
}
