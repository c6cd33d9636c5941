/*
 * Builds its whole view in code in the constructor: a white rounded card 280 dp wide with a title,
 * a message, a divider and a row of negative and positive buttons. The title, message and both
 * buttons stay hidden until a setter gives them content. The setters fill in the text, switch
 * visibility and store the listeners, which the button clicks read only at click time, so a
 * listener can be replaced after show. The card sits on a transparent window so its rounded
 * corners show.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Message box with an optional title and up to two buttons. A button runs its listener (if any)
 * with {@link DialogInterface#BUTTON_POSITIVE} / {@link DialogInterface#BUTTON_NEGATIVE} and then
 * closes the dialog. Setters return the dialog for chaining.
 */
public class ConfirmDialog extends AppCompatDialog {

    protected final TextView titleView;
    protected final TextView messageView;
    protected final TextView negativeButton;
    protected final TextView positiveButton;
    /**
     * Null means the button only closes the dialog.
     */
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    public ConfirmDialog(Context context) {
        super(context);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Pixels per dp, used to scale every size: at density 3 the 8 dp corner becomes 24 px and
        // the 48 dp buttons 144 px.
        float dp = context.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(8 * dp);
        root.setBackgroundDrawable(bg);
        int pad = (int) (20 * dp);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setTextColor(0xFF333333);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(pad, pad, pad, 0);
        // Hidden by default; setTitle shows it only for non-empty text.
        titleView.setVisibility(View.GONE);
        root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setTextColor(0xFF666666);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(pad, pad, pad, pad);
        messageView.setVisibility(View.GONE);
        root.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View line = new View(context);
        line.setBackgroundColor(0xFFE5E5E5);
        // At least 1 px, since at a density below 1 such as 0.75 the int cast gives 0 and the line
        // would vanish.
        root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int) dp)));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Added first, so the negative button sits to the left of the positive one.
        negativeButton = makeButton(context, buttons, 0xFF999999, (int) (48 * dp));
        positiveButton = makeButton(context, buttons, 0xFFF5A623, (int) (48 * dp));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeListener != null) {
                    // The listener runs before dismiss, while the dialog is still showing.
                    negativeListener.onClick(ConfirmDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
                dismiss();
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveListener != null) {
                    positiveListener.onClick(ConfirmDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
                dismiss();
            }
        });
        // The card is 280 dp wide, e.g. 840 px at density 3, whatever the screen width.
        setContentView(root, new ViewGroup.LayoutParams((int) (280 * dp), ViewGroup.LayoutParams.WRAP_CONTENT));
        // getWindow can be null; the background is then left as the theme set it.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        }
    }

    private static TextView makeButton(Context context, LinearLayout row, int color, int height) {
        TextView button = new TextView(context);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(color);
        button.setVisibility(View.GONE);
        // Width 0 with weight 1 shares the row evenly; a GONE button takes no share, so a single
        // shown button fills the row.
        row.addView(button, new LinearLayout.LayoutParams(0, height, 1f));
        return button;
    }

    public ConfirmDialog setTitle(String title) {
        titleView.setText(title);
        // Null or empty text hides the title, which also takes away its top padding.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public ConfirmDialog setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        return this;
    }

    public ConfirmDialog setMessageText(String message) {
        return setMessage(message);
    }

    public ConfirmDialog setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        positiveButton.setText(text);
        // No setter hides a button again, so once set it stays shown for the life of this dialog.
        positiveButton.setVisibility(View.VISIBLE);
        positiveListener = listener;
        return this;
    }

    /**
     * Alias of setPositiveButton.
     */
    public ConfirmDialog setOkButton(String text, DialogInterface.OnClickListener listener) {
        return setPositiveButton(text, listener);
    }

    public ConfirmDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        negativeButton.setText(text);
        negativeButton.setVisibility(View.VISIBLE);
        negativeListener = listener;
        return this;
    }

    /**
     * Alias of setNegativeButton.
     */
    public ConfirmDialog setCancelButton(String text, DialogInterface.OnClickListener listener) {
        return setNegativeButton(text, listener);
    }
}
