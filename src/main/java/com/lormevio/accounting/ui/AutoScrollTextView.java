/*
 * Cycles through a list of strings in a TextSwitcher, sliding each new line up from below while
 * the old one slides out at the top. A Handler drives the cycle. Each scroll message advances
 * currentIndex, shows the matching text and posts the next message after the interval, and a stop
 * message removes pending scroll messages. setText colours a leading 【...】 tag apart from the rest
 * using the current skin colours, and a click reports the index of the text on show.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lormevio.accounting.R;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;

import java.util.ArrayList;
import java.util.List;

public class AutoScrollTextView extends TextSwitcher implements ViewSwitcher.ViewFactory {

    private static final int MSG_SCROLL_NEXT = 1001;//滚动下一个

    private static final int MSG_STOP = 1002;//停止

    /**
     * 滚动显示的文本
     */
    private List<String> texts;
    private int currentIndex = -1;
    private int switchIntervalMs;//自动滚动时间间隔
    private float textSize;
    private int itemSpacing;//滚动条目间间隔大小
    private int animDurationMs;//滚动转换动画时长
    private OnItemClickListener itemClickListener;
    private Handler handler;
    private Context context;

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AutoScrollTextView);

        // The defaults are 12 sp text, 20 px spacing, a 4000 ms interval and a 400 ms animation.
        this.textSize = typedArray.getDimension(R.styleable.AutoScrollTextView_scrollTextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics()));
        this.itemSpacing = (int) typedArray.getDimension(R.styleable.AutoScrollTextView_scrollItemSpacing, 20);
        this.switchIntervalMs = typedArray.getInteger(R.styleable.AutoScrollTextView_switchInterval, 4000);
        this.animDurationMs = typedArray.getInteger(R.styleable.AutoScrollTextView_animDuration, 400);

        typedArray.recycle();

        // This call must come after the assignments above: setFactory calls makeView to build the
        // switcher's views from context and textSize, and the animations use animDurationMs.
        this.init();
    }

    public AutoScrollTextView(Context context) {
        this(context, null);
        this.context = context;
    }



    private void init() {
        this.texts = new ArrayList<>();
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SCROLL_NEXT:
                        if (texts.size() > 0) {
                            // currentIndex only grows and is reduced modulo the list size when
                            // read: with 3 texts, indices 0, 1, 2, 3 show items 0, 1, 2, 0.
                            currentIndex++;
                            setText(texts.get(currentIndex % texts.size()));
                        }
                        // The next message is posted even when the list is empty, so the cycle
                        // keeps running and picks up texts that are set later.
                        handler.sendEmptyMessageDelayed(MSG_SCROLL_NEXT, switchIntervalMs);
                        break;
                    case MSG_STOP:
                        handler.removeMessages(MSG_SCROLL_NEXT);
                        break;
                }
            }
        };
        this.setFactory(this);

        // The new line enters from 300 px below and the old one leaves 300 px upward, both over
        // animDurationMs.
        TranslateAnimation animIn = new TranslateAnimation(0, 0, 300, 0f);
        animIn.setDuration(this.animDurationMs);
        animIn.setInterpolator(new DecelerateInterpolator());
        TranslateAnimation animOut = new TranslateAnimation(0, 0, 0, -300);
        animOut.setDuration(this.animDurationMs);
        animOut.setInterpolator(new AccelerateInterpolator());
        this.setInAnimation(animIn);
        this.setOutAnimation(animOut);
    }

    public void setTextList(List<String> texts) {
        this.texts.clear();
        this.texts.addAll(texts);
        // Resetting to -1 makes the next scroll message show item 0.
        currentIndex = -1;
    }

    /**
     * 开始滚动
     */
    public void startScrolling() {
        // Each call starts a self-repeating chain of scroll messages that runs until
        // stopScrolling.
        this.handler.sendEmptyMessage(MSG_SCROLL_NEXT);
    }

    /**
     * 停止滚动
     */
    public void stopScrolling() {
        this.handler.sendEmptyMessage(MSG_STOP);
    }

    @Override
    public View makeView() {
        TextView textView = new TextView(this.context);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setMaxLines(1);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
        textView.setClickable(true);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click is reported only after scrolling has shown a list item, and it uses the
                // same modulo index as the displayed text.
                if (itemClickListener != null && texts.size() > 0 && currentIndex != -1) {
                    itemClickListener.onItemClick(currentIndex % texts.size());
                }
            }
        });
        return textView;
    }

    /**
     * 展示某个滚动条目
     */
    @Override
    public void setText(CharSequence text) {
        TextView nextView = (TextView) getNextView();

        // Once scrolling has started, the argument is replaced by the list entry for currentIndex,
        // and a single-item list always shows that item.
        if (currentIndex != -1) {
            if (this.texts.size() < 2) {
                text = this.texts.get(0);
            } else {
                text = this.texts.get(currentIndex % this.texts.size());
            }
        }

        SkinResources skinResources = SkinManager.getInstance().getSkinResources();
        int textColorThird = skinResources.getColor("skin_color_text_third");
        int textColorNormal = skinResources.getColor("skin_color_text_primary");
        // The text up to and including the first 】 gets the third text colour and the rest gets
        // the primary colour. When there is no 】, indexOf gives -1, so the first span is empty and
        // the whole text takes the primary colour.
        if (!TextUtils.isEmpty(text) && text.toString().startsWith("【")) {
            SpannableString ss = new SpannableString(text);
            String txt = text.toString();
            int index = txt.indexOf("】");
            ss.setSpan(new ForegroundColorSpan(textColorThird), 0, index+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(textColorNormal), index+1, txt.length()
                    , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            nextView.setText(ss);
        }else {
            nextView.setTextColor(textColorNormal);
            nextView.setText(text);
        }
        this.showNext();
    }

    /**
     * 监听条目点击事件
     */
    public interface OnItemClickListener {

        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }
}
