/*
 * Builds a pill-shaped red text button in code and shows it in a PopupWindow pinned to the bottom
 * end corner of the anchor's window. The constructor creates the view and the window once, and
 * show and dismiss reuse them, so the button can be shown again after a dismiss. A tap goes to
 * whichever listener is set at that moment.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormevio.accounting.R;

/**
 * The voice-record button floating over the bottom of the main pages; a tap is handed to the
 * listener.
 */
public class VoiceGuidePopup {

    public interface VoiceGuideListener {
        void onVoiceClick();
    }

    private final View anchor;
    private final PopupWindow popupWindow;
    private VoiceGuideListener listener;

    public VoiceGuidePopup(Context context, View anchor) {
        this.anchor = anchor;
        TextView button = new TextView(context);
        button.setText(R.string.voice_guide_text);
        button.setTextColor(0xFFFFFFFF);
        button.setGravity(Gravity.CENTER);
        // 12dp in pixels: at density 2 this gives 24px left and right and 12px top and bottom.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding / 2, padding, padding / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFEE4F4F);
        // A radius far above the button's half height makes both ends fully round.
        background.setCornerRadius(100f);
        button.setBackground(background);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so one set after construction still gets
                // clicks; with none set, a tap does nothing.
                if (listener != null) {
                    listener.onVoiceClick();
                }
            }
        });
        popupWindow = new PopupWindow(button, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background, so only the rounded button shows.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(false);
    }

    public void setVoiceGuideListener(VoiceGuideListener listener) {
        this.listener = listener;
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void show() {
        // An anchor with no window token is not attached to a window yet; the call is skipped, not
        // queued for later.
        if (anchor.getWindowToken() == null) {
            return;
        }
        int margin = (int) (16 * anchor.getResources().getDisplayMetrics().density);
        // 16dp in from the end edge and 64dp up from the bottom, e.g. 32px and 128px at density 2.
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM | Gravity.END, margin, margin * 4);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
