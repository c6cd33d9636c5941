/*
 * Builds its whole layout in code: a rounded white card with a message, a red four-digit code, a
 * number field and a cancel/delete row. The code is drawn once in the constructor from the given
 * Random, so every showing of the same instance asks for the same code. The delete click compares
 * the trimmed input with the code. On a match it dismisses and then calls deleteListener; on a
 * mismatch it sets an error on the field. The setters change only the message text and the delete
 * button, and return this for chaining.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AppCompatDialog;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Random;

/**
 * Confirmation for deleting something that cannot be restored: it shows a random four-digit code,
 * and the delete button runs its action only once the user has typed that code. A wrong code
 * leaves the dialog open with a hint.
 */
public class DeleteConfirmDialog extends AppCompatDialog {

    /**
     * Label used by setPositiveButton when it is given a null text.
     */
    private static final String DEFAULT_DELETE = "删除";

    private final TextView messageView;
    private final TextView codeView;
    private final EditText codeInput;
    private final TextView deleteButton;
    /**
     * Always exactly four characters, from "0000" to "9999".
     */
    private final String code;
    /**
     * Stays null until setPositiveButton is called; while null, a matching code only closes the
     * dialog.
     */
    private View.OnClickListener deleteListener;

    public DeleteConfirmDialog(Context context) {
        this(context, new Random());
    }

    /**
     * Takes the Random as a parameter, so a seeded Random gives a repeatable code.
     */
    DeleteConfirmDialog(Context context, Random random) {
        super(context);
        // The no-title feature must be requested before setContentView, which happens at the end
        // of this constructor.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // nextInt(10000) yields 0..9999 and %04d pads it, so 42 becomes "0042". Locale.US keeps
        // the digits ASCII, which the string comparison with the numeric input depends on.
        code = String.format(Locale.US, "%04d", random.nextInt(10000));
        // Pixel sizes are dp times density: at density 2.0, pad is 40 px and the card is 560 px
        // wide.
        float dp = context.getResources().getDisplayMetrics().density;
        int pad = (int) (20 * dp);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(8 * dp);
        root.setBackgroundDrawable(bg);

        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setTextColor(0xFF666666);
        messageView.setGravity(Gravity.CENTER);
        messageView.setText("删除后不可恢复，请输入下方验证码确认删除");
        root.addView(messageView);

        codeView = new TextView(context);
        codeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        codeView.setTextColor(0xFFE0483E);
        codeView.setGravity(Gravity.CENTER);
        // Half the card padding above and below sets the code apart from the message and the
        // field.
        codeView.setPadding(0, pad / 2, 0, pad / 2);
        codeView.setText(code);
        root.addView(codeView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        codeInput = new EditText(context);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setGravity(Gravity.CENTER);
        codeInput.setHint("请输入验证码");
        root.addView(codeInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        TextView cancel = new TextView(context);
        cancel.setText("取消");
        cancel.setTextColor(0xFF999999);
        cancel.setGravity(Gravity.CENTER);
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        deleteButton = new TextView(context);
        deleteButton.setText(DEFAULT_DELETE);
        deleteButton.setTextColor(0xFFE0483E);
        deleteButton.setGravity(Gravity.CENTER);
        deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int height = (int) (48 * dp);
        // Zero width with weight 1 on both buttons splits the row into two equal halves.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, height, 1f));
        buttons.addView(deleteButton, new LinearLayout.LayoutParams(0, height, 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trim() ignores spaces around the input. Empty input can never match, because the
                // code always has four characters.
                if (!code.equals(codeInput.getText().toString().trim())) {
                    codeInput.setError("验证码输入错误");
                    return;
                }
                // The dialog is dismissed before the listener runs, so the listener acts after the
                // dialog has started closing.
                dismiss();
                if (deleteListener != null) {
                    deleteListener.onClick(v);
                }
            }
        });
        // The card is fixed at 280dp wide, and its height follows the content.
        setContentView(root, new ViewGroup.LayoutParams((int) (280 * dp), ViewGroup.LayoutParams.WRAP_CONTENT));
        if (getWindow() != null) {
            // A transparent window background lets the card's rounded corners show instead of the
            // window's default rectangle.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public DeleteConfirmDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    public DeleteConfirmDialog setMessage(int resId) {
        return setMessage(getContext().getString(resId));
    }

    /** Names the delete button (null keeps "删除") and sets what it does once the code matches. */
    public DeleteConfirmDialog setPositiveButton(String text, View.OnClickListener listener) {
        deleteButton.setText(text == null ? DEFAULT_DELETE : text);
        // A null listener replaces any earlier one.
        deleteListener = listener;
        return this;
    }

    public DeleteConfirmDialog setConfirmButton(String text, View.OnClickListener listener) {
        return setPositiveButton(text, listener);
    }

    public DeleteConfirmDialog setDeleteAction(String text, View.OnClickListener listener) {
        return setPositiveButton(text, listener);
    }
}
