/*
 * Drives the app's lock screens under Robolectric, using synthetic touch drags across a 3x3
 * pattern pad. The draw helper turns digits 1-9 into cell centres and sends one gesture: a DOWN,
 * then a MOVE for each later point, then an UP. The first test goes from the settings switch
 * through setting a pattern twice, then a background spell of over a minute, then a wrong pattern
 * refused and the stored one accepted. The other two change an existing pattern, and unlock with a
 * stubbed fingerprint sensor.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.support.v7.widget.Switch;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.FingerLockDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Gesture lock: turned on from its settings screen by drawing a pattern twice; after a minute in
 * the background the app asks for it, refuses a wrong one and lets the right one in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    /** Draws through the given points (1-9, row by row) with one finger. */
    private static void draw(View pad, int... points) {
        // The pad must already be laid out, since a zero size puts every event at (0,0). Each cell
        // is a third of the pad, so 0-based point p sits at column p % 3 and row p / 3; point 6
        // gives p=5, column 2, row 1, centre (2.5w, 1.5h).
        float w = pad.getWidth() / 3f;
        float h = pad.getHeight() / 3f;
        // All events share down time t and get event times t, t+1, …, so the pad reads them as one
        // ordered gesture.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int p = points[i] - 1;
            // Only the first point presses down; every later point is a move into the next cell.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, (p % 3 + 0.5f) * w, (p / 3 + 0.5f) * h, 0));
        }
        // The gesture is lifted at the last point's centre; with no points this index is -1 and
        // the lookup throws.
        int last = points[points.length - 1] - 1;
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + points.length, MotionEvent.ACTION_UP, (last % 3 + 0.5f) * w, (last / 3 + 0.5f) * h, 0));
    }

    @Test
    public void setGestureIsAskedForAfterBackground() {
        // Every test resets the current user first, so state set by one test does not carry into
        // the next.
        JZApp.setCurrentUser(null);
        try (ActivityController<GestureActivity> settings = Robolectric.buildActivity(GestureActivity.class).setup()) {
            Switch lockSwitch = (Switch) settings.get().findViewById(R.id.lock_pwd_switch);
            // With no stored pattern the click does not turn the switch on; it opens the pattern
            // screen instead.
            lockSwitch.performClick();
            // No password yet: the switch stays off and the set screen opens.
            assertFalse(lockSwitch.isChecked());
            Intent setIntent = shadowOf(settings.get()).getNextStartedActivity();
            assertEquals(LockPwdActivity.class.getName(), setIntent.getComponent().getClassName());

            try (ActivityController<LockPwdActivity> set = Robolectric.buildActivity(LockPwdActivity.class, setIntent).setup()) {
                View pad = set.get().findViewById(android.R.id.input);
                TextView hint = (TextView) set.get().findViewById(android.R.id.text1);
                // Three points are below the four-point minimum, so the hint asks for a redraw and
                // nothing is kept.
                draw(pad, 1, 2, 3);
                assertEquals("至少连接4个点，请重新绘制", hint.getText().toString());
                // The same pattern is drawn twice as confirmation, and the matching second drawing
                // closes the screen.
                draw(pad, 1, 2, 3, 6, 9);
                draw(pad, 1, 2, 3, 6, 9);
                assertTrue(set.get().isFinishing());
            }
            // The stored flag and the switch are both checked only after the set screen has
            // closed.
            assertTrue(JZApp.getCurrentUser().getUserExtra().hasGesturePwd());
            assertTrue(lockSwitch.isChecked());

            // The activity is stopped, the clock moves 61 s past the one-minute limit, and the
            // restart must then launch the lock screen.
            settings.pause().stop();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
            settings.restart().resume();
            Intent unlock = shadowOf(settings.get()).getNextStartedActivity();
            assertEquals(LockPwdActivity.class.getName(), unlock.getComponent().getClassName());

            try (ActivityController<LockPwdActivity> lock = Robolectric.buildActivity(LockPwdActivity.class, unlock).setup()) {
                View pad = lock.get().findViewById(android.R.id.input);
                draw(pad, 1, 4, 7, 8);
                // A wrong pattern only shows the error toast and leaves the lock screen open.
                assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
                assertFalse(lock.get().isFinishing());
                draw(pad, 1, 2, 3, 6, 9);
                assertTrue(lock.get().isFinishing());
            }
        }
    }

    @Test
    public void changeAsksForTheOldPatternAndTwoMatchingNewOnes() {
        JZApp.setCurrentUser(null);
        // The old pattern is stored directly as the digit string of the cells in drawing order,
        // the same form checked at the end.
        JZApp.getCurrentUser().getUserExtra().setGesturePwd("12369");
        Intent change = LockPwdActivity.getChangePwdIntent(RuntimeEnvironment.getApplication());
        try (ActivityController<LockPwdActivity> screen = Robolectric.buildActivity(LockPwdActivity.class, change).setup()) {
            View pad = screen.get().findViewById(android.R.id.input);
            TextView hint = (TextView) screen.get().findViewById(android.R.id.text1);
            // A wrong old pattern keeps the screen on the old-pattern step and shows the retry
            // hint.
            draw(pad, 7, 8, 9, 6);
            assertEquals("密码错误，请重新绘制", hint.getText().toString());
            draw(pad, 1, 2, 3, 6, 9);
            assertEquals("请绘制新的手势密码", hint.getText().toString());
            // Two different new patterns give the mismatch hint, and the flow stays open for
            // another pair.
            draw(pad, 7, 8, 9, 6);
            draw(pad, 7, 8, 9, 5);
            assertEquals("两次绘制不一致，请重新绘制", hint.getText().toString());
            assertFalse(screen.get().isFinishing());
            // A matching pair finishes the screen, and the new pattern is saved as "7896".
            draw(pad, 7, 8, 9, 6);
            draw(pad, 7, 8, 9, 6);
            assertTrue(screen.get().isFinishing());
        }
        assertEquals("7896", JZApp.getCurrentUser().getUserExtra().getGesturePwd());
    }

    @Test
    public void fingerprintLetsIn() {
        JZApp.setCurrentUser(null);
        Context context = RuntimeEnvironment.getApplication();
        FingerprintManager manager =
                (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager sensor = Shadow.extract(manager);
        // The shadow reports hardware and one enrolled fingerprint before the flag is set, so the
        // lock screen has a usable sensor.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        JZApp.getCurrentUser().getUserExtra().setHasFingerPwd(context, true);
        try (ActivityController<LockPwdActivity> lock = Robolectric.buildActivity(LockPwdActivity.class,
                LockPwdActivity.getStartIntent(context)).setup()) {
            // At setup the lock screen must show the fingerprint dialog on top of the pattern pad.
            assertTrue(ShadowDialog.getLatestDialog() instanceof com.lormevio.accounting.dialog.FingerLockDialog);
            assertFalse(lock.get().isFinishing());
            sensor.authenticationSucceeds();
            // The success callback is posted to the main looper, so the looper is idled before the
            // finish check.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(lock.get().isFinishing());
        }
    }
}
