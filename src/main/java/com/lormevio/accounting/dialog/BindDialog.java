/*
 * Bottom-sheet confirmation for one account binding: setType picks phone, WeChat or QQ and labels
 * the next button to match. Next runs that type's action and then dismisses, while cancel only
 * dismisses. The phone type opens BindCodePwdActivity with the current user's mobile number, and
 * WeChat or QQ pass the party name to the listener.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.setup.BindCodePwdActivity;

public class BindDialog extends BaseBottomDialog implements View.OnClickListener {

    //0 phone 1 wechat 2 qq
    private int type;
    /**
     * Used only for the WeChat and QQ types; it may be null, in which case next just closes the
     * dialog.
     */
    private OnBindSelectedListener listener;

    public BindDialog(Context context, OnBindSelectedListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_bind);
        findViewById(R.id.btn_next).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_next:
                performAction();
                dismiss();
                break;

        }

    }

    private void performAction() {
        // The type defaults to 0 when setType is never called, so next then opens the phone flow.
        switch (type) {
            case 0:
                String phone = JZApp.getCurrentUser().getMobileNo();
                getContext().startActivity(BindCodePwdActivity.createIntent(getContext(), phone, true));
                break;
            case 1:
                if (listener != null) {
                    // The listener receives the fixed strings "wechat" or "qq", not the numeric
                    // type.
                    listener.onThirdPartySelected("wechat");
                }
                break;
            case 2:
                if (listener != null) {
                    listener.onThirdPartySelected("qq");
                }
                break;
        }
    }

    public void setType(int type) {
        this.type = type;
        TextView nextButton = (TextView) findViewById(R.id.btn_next);
        // Values other than 0..2 keep the layout's button text, and performAction then does
        // nothing.
        switch (this.type) {
            case 0:
                nextButton.setText("更换手机号");
                break;
            case 1:
                nextButton.setText("解绑微信登录");
                break;
            case 2:
                nextButton.setText("解绑QQ登录");
                break;
        }
    }

    public interface OnBindSelectedListener {
        void onThirdPartySelected(String partyName);
    }
}
