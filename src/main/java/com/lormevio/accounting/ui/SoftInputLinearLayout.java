/*
 * Lays out children as a LinearLayout that passes on only the bottom system window inset. Every
 * constructor installs an insets listener that zeroes the left, top and right values, and on API
 * 19 and 20 fitSystemWindows does the same to the older Rect. After XML inflation it posts a call
 * to KeyboardHelper.adjustWindowForKeyboard with its context cast to Activity.
 */
package com.lormevio.accounting.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lormevio.accounting.util.KeyboardHelper;

/**
 * 调整为在键盘弹起时上推界面
 */
public class SoftInputLinearLayout extends LinearLayout {

    public SoftInputLinearLayout(Context context) {
        super(context);
        setupWindowInsets();
    }

    public SoftInputLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupWindowInsets();
    }

    public SoftInputLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupWindowInsets();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SoftInputLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupWindowInsets();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Deferred to the message queue so it runs after inflation finishes; the cast throws
        // ClassCastException when the context is not an Activity.
        post(new Runnable() {
            @Override
            public void run() {
                KeyboardHelper.adjustWindowForKeyboard(((Activity) getContext()));
            }
        });
    }

    private void setupWindowInsets() {
        // 只保留底部的系统窗口边距
        ViewCompat.setOnApplyWindowInsetsListener(this, new android.support.v4.view.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // The returned copy is what this view group hands on to its children, so they see
                // 0 for left, top and right and the original bottom value.
                return insets.replaceSystemWindowInsets(0, 0, 0, insets.getSystemWindowInsetBottom());
            }
        });
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Only API 19 and 20 enter this branch; the Rect is edited in place before the superclass
        // consumes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            insets.left = 0;
            insets.top = 0;
            insets.right = 0;
        }

        return super.fitSystemWindows(insets);
    }

}
