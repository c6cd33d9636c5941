/*
 * Copies a WeChat account or group id to the clipboard and shows a confirmation dialog whose
 * positive button launches WeChat. The type argument selects the clip label and the dialog text.
 */
package com.lormevio.accounting.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.ConfirmDialog;

public class ShareHelper {
    public static final String TYPE_WXGZH = "TYPE_WXGZH";
    public static final String TYPE_WEIXIN = "TYPE_WEIXIN";

    /**
     * type must be TYPE_WXGZH or TYPE_WEIXIN. For any other value dialogMessage stays null and the
     * replace call throws NullPointerException.
     */
    public static void copyAndOpenWeixin(final Context context, final String type, String wxDes) {
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        String dialogMessage = null;
        String btnMessage = null;
        if (type.equals(TYPE_WXGZH)) {
            // The clip is set before the dialog appears, so the text stays copied even if the user
            // cancels.
            clipboard.setPrimaryClip(ClipData.newPlainText("公众号", wxDes));
            btnMessage = "打开微信";
            dialogMessage = "已复制微信公众号\n示例应用，帮你打理好你的小家！";

        } else if (type.equals(TYPE_WEIXIN)) {
            clipboard.setPrimaryClip(ClipData.newPlainText("微信群号", wxDes));
            btnMessage = "打开微信";
            dialogMessage = "已复制鱼仔微信\n添加鱼仔，邀你加入官方微信群";

        }
        // the placeholder product name is replaced by the app's name
        dialogMessage = dialogMessage.replace("示例应用", context.getResources().getString(R.string.app_name));

        new ConfirmDialog(context).setMessage(dialogMessage)
                .setPositiveButton(btnMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (type.equals(TYPE_WXGZH) || type.equals(TYPE_WEIXIN)) {
                                // getLaunchIntentForPackage returns null when WeChat is not
                                // installed. The resulting failure in startActivity is caught
                                // below and shown as a toast.
                                Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                                context.startActivity(intent);
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, "未安装微信", Toast.LENGTH_LONG).show();
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only closes the dialog; the clipboard keeps the copied id.
                dialog.dismiss();
            }
        }).show();
    }
}
