/*
 * Shows a lock screen with a 3 x 3 gesture grid in one of three modes. In unlock mode, a pattern
 * equal to the stored gesture password (or a passed fingerprint check) starts the optional next
 * intent and closes. Set mode asks for a new pattern twice, and change mode first checks the old
 * one. PatternView turns a stroke into a digit string and calls onPatternDrawn. onPatternDrawn
 * moves through the mode, oldChecked and firstPattern fields. A confirmed new pattern is saved to
 * UserExtra, and a GestureSettingEvent is posted.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.dialog.FingerLockDialog;
import com.lormevio.accounting.event.GestureSettingEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen that asks for the gesture or fingerprint password before the app's data shows.
 * It also sets a new gesture password (drawn twice) and changes it (the old one first).
 */
public class LockPwdActivity extends BaseActivity {

    /**
     * Optional Intent extra that is started after a successful unlock.
     */
    public static final String PARAM_NEXT_INTENT = "PARAM_NEXT_INTENT";
    /**
     * Int extra that selects the mode; without it the screen unlocks.
     */
    public static final String PARAM_MODE = "PARAM_MODE";
    public static final int MODE_UNLOCK = 0;
    public static final int MODE_SET = 1;
    public static final int MODE_CHANGE = 2;
    /** The fewest points a gesture password connects. */
    public static final int MIN_POINTS = 4;

    /**
     * Fixed from the intent in onCreate.
     */
    private int mode;
    /**
     * Only used in change mode. It turns true once the old pattern matched, and from then on a
     * drawing counts as a new one.
     */
    private boolean oldChecked;
    /**
     * The first drawing of a new pattern, waiting for its confirmation; null means no first
     * drawing is pending.
     */
    private String firstPattern;
    private TextView hintView;

    public static Intent getStartIntent(Context context) {
        return new Intent(context, LockPwdActivity.class);
    }

    /**
     * The lock screen that opens next once the password was entered.
     */
    public static Intent createIntent(Context context, Intent next) {
        // No mode is set here, so this screen unlocks.
        Intent intent = getStartIntent(context);
        intent.putExtra(PARAM_NEXT_INTENT, next);
        return intent;
    }

    public static Intent getSetPwdIntent(Context context) {
        // putExtra returns the same Intent, so the mode is added in one expression.
        return getStartIntent(context).putExtra(PARAM_MODE, MODE_SET);
    }

    public static Intent getChangePwdIntent(Context context) {
        return getStartIntent(context).putExtra(PARAM_MODE, MODE_CHANGE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing or unknown extras fall back to unlock mode.
        mode = getIntent().getIntExtra(PARAM_MODE, MODE_UNLOCK);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        hintView = new TextView(this);
        hintView.setId(android.R.id.text1);
        hintView.setGravity(Gravity.CENTER);
        hintView.setPadding(0, 48, 0, 48);
        root.addView(hintView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        PatternView patternView = new PatternView(this);
        patternView.setId(android.R.id.input);
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        // The path is always drawn while setting or changing. When unlocking, it is drawn only if
        // the user's lockPwdShowPath setting is 1.
        patternView.showPath = mode != MODE_UNLOCK || userExtra.getLockPwdShowPath() == 1;
        root.addView(patternView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        hintView.setText(mode == MODE_SET ? "请绘制手势密码" : mode == MODE_CHANGE ? "请绘制原手势密码" : "请绘制手势密码解锁");
        // The fingerprint dialog is offered only in unlock mode and only if UserExtra reports a
        // fingerprint password for this context.
        if (mode == MODE_UNLOCK && userExtra.hasFingerPwd(this)) {
            // The fingerprint lets in as well; cancelled, the gesture is still asked for.
            new FingerLockDialog(this).setTitleText("请验证指纹解锁").setOnCheckSuccessListener(this::unlocked).show();
        }
    }

    /**
     * Starts the next screen, if one was passed, and closes the lock. With no next intent it
     * simply closes.
     */
    private void unlocked() {
        Intent next = getIntent().getParcelableExtra(PARAM_NEXT_INTENT);
        if (next != null) {
            startActivity(next);
        }
        finish();
    }

    /**
     * In set mode, a stroke of "123" is too short; "1235" becomes firstPattern; then "1236"
     * mismatches and clears it, and "1235" twice saves. In change mode the same steps follow once
     * the old password has matched.
     */
    void onPatternDrawn(String pattern) {
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        if (mode == MODE_UNLOCK || (mode == MODE_CHANGE && !oldChecked)) {
            // The stored gesture password is compared as a digit string, exactly as PatternView
            // builds it.
            if (!pattern.equals(userExtra.getGesturePwd())) {
                hintView.setText("密码错误，请重新绘制");
                ToastUtil.makeText(this, "密码错误", Toast.LENGTH_SHORT).show();
            } else if (mode == MODE_UNLOCK) {
                unlocked();
            } else {
                oldChecked = true;
                hintView.setText("请绘制新的手势密码");
            }
            return;
        }
        // A too-short stroke leaves firstPattern as it was, so the next valid drawing is still
        // compared against a pending first one.
        if (pattern.length() < MIN_POINTS) {
            hintView.setText("至少连接" + MIN_POINTS + "个点，请重新绘制");
        } else if (firstPattern == null) {
            firstPattern = pattern;
            hintView.setText("请再次绘制确认");
        } else if (!firstPattern.equals(pattern)) {
            // A mismatch discards the first drawing, so both must be drawn again.
            firstPattern = null;
            hintView.setText("两次绘制不一致，请重新绘制");
        } else {
            userExtra.setGesturePwd(pattern);
            // The save runs on the worker scheduler with its result ignored. Errors are only
            // logged, and the screen closes without waiting for it.
            DataManager.getInstance().getUserExtraService().updateUserExtra(getApplicationContext(), userExtra)
                    .subscribeOn(JZApp.workerScheduler()).subscribe(count -> { }, e -> logger.error("save lock password", e));
            JZApp.getEBus().post(new GestureSettingEvent());
            ToastUtil.makeText(this, "手势密码已设置", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // In set or change mode, back closes the screen as usual.
        if (mode == MODE_UNLOCK) {
            // The data stays hidden: back leaves the app instead of the lock.
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    /** A 3 x 3 grid of points; a drawn gesture is the points it passed, as digits 1-9. */
    class PatternView extends View {
        /**
         * Grid indices 0-8 in the order the finger reached them, each at most once.
         */
        private final List<Integer> cells = new ArrayList<>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean showPath = true;

        PatternView(Context context) {
            super(context);
            paint.setStrokeWidth(8);
        }

        /**
         * For a 300 x 300 view, w = h = 100 and r ≈ 33.3. A touch at (160, 40) lies in col 1, row
         * 0, 10 px from the centre, so it gives cell 1. A touch at (190, 40) is 40 px off and
         * gives -1.
         */
        private int cellAt(float x, float y) {
            float w = getWidth() / 3f;
            float h = getHeight() / 3f;
            int col = (int) (x / w);
            int row = (int) (y / h);
            // Positions past the right or bottom edge compute col or row 3, which counts as no
            // cell.
            if (col < 0 || col > 2 || row < 0 || row > 2) {
                return -1;
            }
            // Only the middle of a cell counts, so a stroke between two points picks neither corner.
            float dx = x - (col + 0.5f) * w;
            float dy = y - (row + 0.5f) * h;
            float r = Math.min(w, h) / 3f;
            return dx * dx + dy * dy <= r * r ? row * 3 + col : -1;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            // A new stroke forgets the previous one.
            if (action == MotionEvent.ACTION_DOWN) {
                cells.clear();
            }
            int cell = cellAt(event.getX(), event.getY());
            // A point already passed is not added again, so every digit appears at most once.
            if (cell >= 0 && !cells.contains(cell)) {
                cells.add(cell);
            }
            // Cells [0, 4, 8] become the digits "159". The list is cleared, so nothing stays
            // highlighted after release.
            if (action == MotionEvent.ACTION_UP) {
                StringBuilder pattern = new StringBuilder();
                for (int c : cells) {
                    pattern.append(c + 1);
                }
                cells.clear();
                // A stroke that hit no point is not reported at all.
                if (pattern.length() > 0) {
                    onPatternDrawn(pattern.toString());
                }
            }
            // Redraws on every touch event so that highlights and lines follow the finger.
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth() / 3f;
            float h = getHeight() / 3f;
            // Dots are drawn at half the hit radius used in cellAt, so the touch target is larger
            // than the dot.
            float r = Math.min(w, h) / 6f;
            for (int i = 0; i < 9; i++) {
                // Points in the current stroke are drawn blue, and all others gray.
                paint.setColor(cells.contains(i) ? Color.rgb(0x3F, 0x9C, 0xF2) : Color.GRAY);
                canvas.drawCircle((i % 3 + 0.5f) * w, (i / 3 + 0.5f) * h, r, paint);
            }
            // Connects consecutive cells of the stroke; with showPath false only the dot
            // highlights show.
            if (showPath) {
                paint.setColor(Color.rgb(0x3F, 0x9C, 0xF2));
                for (int i = 1; i < cells.size(); i++) {
                    int a = cells.get(i - 1);
                    int b = cells.get(i);
                    canvas.drawLine((a % 3 + 0.5f) * w, (a / 3 + 0.5f) * h, (b % 3 + 0.5f) * w, (b / 3 + 0.5f) * h, paint);
                }
            }
        }
    }
}
