package com.lormevio.accounting.dialog;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The account tree's how-to: the tree grows as it is watered each day. Its button waters the tree
 * through the callback; the other one just closes it.
 */
public class TreeStrategyDialog extends ConfirmDialog2 {

    public TreeStrategyDialog(Context context, final Callback callback) {
        super(context);
        setTitle("记账树攻略");
        setMessage("每天记账后给记账树浇水，记账树就会慢慢长大");
        // A null listener means the button only closes the dialog.
        setNegativeButton("关闭", null);
        setPositiveButton("去浇水", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The callback may be null; then watering only closes the dialog.
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        });
    }

    public interface Callback {
        void onConfirm();
    }
}
