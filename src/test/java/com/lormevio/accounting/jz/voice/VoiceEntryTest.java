/*
 * Tests the voice entry path. The first test holds the main screen's mic button with a queued
 * phrase, catches the start intent for VoiceAnalyseResultActivity and checks the forecast and
 * recording name. It then opens that screen and confirms that OK saves the record. The other two
 * tests start the result screen directly with an intent from spokenFood35. One recreates it and
 * checks that the recording and shown type survive; the other taps OK twice and expects no
 * unhandled Rx error and a saved record. A saved record's id is the recording's file name without
 * the "0002" prefix and ".mp3".
 */
package com.lormevio.accounting.jz.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.speech.EventManagerFactory;
import com.lormevio.accounting.R;
import com.lormevio.accounting.data.VoiceForecastResult;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.Screens;
import com.lormevio.accounting.service.DataManager;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.ApiServer;

/** A purchase spoken on the main screen's voice entry is read, shown and saved as a record. */
@RunWith(RobolectricTestRunner.class)
public class VoiceEntryTest {

    /**
     * As a JUnit rule it wraps each test, and the tests open their activities through it.
     */
    @Rule
    public final Screens screens = new Screens();

    @Test
    public void spokenPurchaseIsSavedAsARecord() throws Exception {
        ApiServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // Granting audio recording lets the mic press start recording under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        User user = JZApp.getCurrentUser();
        UserBillType food = DataManager.getInstance().getUserBillTypeService().queryBillTypes(context,
                user.getUserId(), user.getBooksType().getBooksId(), 1).blockingGet().get(0);
        // The shadow player reports a 2400 ms duration and no preparation delay for the cache file
        // tmp.mp3.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(new File(context.getCacheDir(), "tmp.mp3"))),
                new ShadowMediaPlayer.MediaInfo(2400, 0));

        Intent result = null;
        MainActivity main = screens.open(MainActivity.class, null);
        Fragment voice = main.getSupportFragmentManager().findFragmentByTag(VoiceFragment.class.getSimpleName());
        // commitNow shows the voice fragment at once, so its button can take touches before any
        // idle.
        main.getSupportFragmentManager().beginTransaction().show(voice).commitNow();
        // The phrase, the type name followed by 35, is set before the press so the recognition
        // started by the press has that text.
        EventManagerFactory.speak(food.getName() + " 35");
        View button = voice.getView().findViewById(R.id.iv_voice);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The release comes 1500 ms of event time after the press, so the button sees a held press
        // at the same point.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 1500, MotionEvent.ACTION_UP, 10, 10, 0));
        // Drains started activities for at most 200 rounds, discarding any that are not the result
        // screen.
        for (int i = 0; i < 200 && result == null; i++) {
            idle();
            result = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (result != null && (result.getComponent() == null
                    || !VoiceAnalyseResultActivity.class.getName().equals(result.getComponent().getClassName()))) {
                result = null;
            }
        }
        assertNotNull(result);
        VoiceForecastResult forecast = result.getParcelableExtra("PARAM_FOC_RES");
        // The forecast names the type with an "out:" prefix.
        assertEquals("out:" + food.getName(), forecast.getBillTypeName());
        String recording = new File(result.getStringExtra("PARAM_VOICE_FILE")).getName();
        assertTrue(recording.matches("0002.*\\.mp3"));

        // the result screen shows what was read and saves it
        VoiceAnalyseResultActivity screen = screens.open(VoiceAnalyseResultActivity.class, result);
        TextView type = screen.findViewById(R.id.type_name);
        // Waits until the type label shows the food name; contentEquals compares against the
        // label's CharSequence directly.
        for (int i = 0; i < 200 && !food.getName().contentEquals(type.getText()); i++) {
            idle();
        }
        assertEquals(food.getName(), type.getText().toString());
        screen.findViewById(R.id.btn_ok).performClick();
        // The screen finishing after OK marks the save as done.
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            idle();
        }
        assertTrue(screen.isFinishing());
        UserCharge saved = DBHelper.getInstance(context).getUserChargeDao()
                .queryForId(recording.substring(4, recording.length() - 4));
        assertEquals(35, saved.getMoney(), 0.001);
        assertEquals(food.getBillId(), saved.getBillId());
        // The memo keeps the spoken text as it was heard.
        assertEquals(food.getName() + " 35", saved.getMemo());
    }

    @Test
    public void turnedResultScreenKeepsTheRecordingAndShowsTheResult() throws Exception {
        ApiServer.start();
        Context context = RuntimeEnvironment.getApplication();
        User user = JZApp.getCurrentUser();
        UserBillType food = DataManager.getInstance().getUserBillTypeService().queryBillTypes(context,
                user.getUserId(), user.getBooksType().getBooksId(), 1).blockingGet().get(0);
        // An empty file named like a real recording, "0002" plus the current millis and ".mp3", so
        // the saved record's id can be derived from it later.
        File recording = new File(context.getCacheDir(), "0002" + System.currentTimeMillis() + ".mp3");
        assertTrue(recording.createNewFile());
        try (ActivityController<VoiceAnalyseResultActivity> controller = Robolectric.buildActivity(VoiceAnalyseResultActivity.class,
                spokenFood35(context, food, recording)).setup()) {
            resultShown(controller.get(), food);
            // Recreating imitates a configuration change such as a rotation; one idle lets the new
            // instance start loading.
            controller.recreate();
            idle();
            // Destroying the first instance must not delete the recording the new one still needs.
            assertTrue(recording.exists());
            assertEquals(food.getName(), ((TextView) controller.get().findViewById(R.id.type_name)).getText().toString());
        }
    }

    @Test
    public void aDoubleTappedOkSavesTheRecordWithoutAnUnhandledError() throws Exception {
        ApiServer.start();
        Context context = RuntimeEnvironment.getApplication();
        User user = JZApp.getCurrentUser();
        UserBillType food = DataManager.getInstance().getUserBillTypeService().queryBillTypes(context,
                user.getUserId(), user.getBooksType().getBooksId(), 1).blockingGet().get(0);
        File recording = new File(context.getCacheDir(), "0002" + System.currentTimeMillis() + ".mp3");
        assertTrue(recording.createNewFile());
        // A copy-on-write list lets the handler add errors from any thread while the test reads
        // the list.
        List<Throwable> unhandled = new CopyOnWriteArrayList<>();
        RxJavaPlugins.setErrorHandler(unhandled::add);
        try {
            VoiceAnalyseResultActivity screen = screens.open(VoiceAnalyseResultActivity.class,
                    spokenFood35(context, food, recording));
            resultShown(screen, food);
            screen.findViewById(R.id.btn_ok).performClick();
            // Both taps land before any idle, so the second comes while the first save is still
            // pending.
            screen.findViewById(R.id.btn_ok).performClick();
            // A fixed 50 rounds, rather than waiting on a condition, gives late errors from the
            // second tap time to arrive.
            for (int i = 0; i < 50; i++) {
                idle();
            }
            assertTrue(screen.isFinishing());
        } finally {
            RxJavaPlugins.setErrorHandler(null);
        }
        assertEquals("[]", unhandled.toString());
        String chargeId = recording.getName().substring(4, recording.getName().length() - 4);
        assertEquals(35, DBHelper.getInstance(context).getUserChargeDao().queryForId(chargeId).getMoney(), 0.001);
    }

    /** The result screen's intent for "FOOD 35" spoken into the recording, as the forecast names the food type. */
    private static Intent spokenFood35(Context context, UserBillType food, File recording) {
        // The forecast matches what the first test's recognition yields: 35 and the prefixed food
        // type name.
        VoiceForecastResult forecast = new VoiceForecastResult();
        forecast.setMoney(35);
        forecast.setBillTypeName("out:" + food.getName());
        return VoiceAnalyseResultActivity.getStartIntent(context, forecast, recording.getAbsolutePath(), food.getName() + " 35");
    }

    /** Waits until the result screen shows the food type, then lets its other loads finish. */
    private static void resultShown(VoiceAnalyseResultActivity screen, UserBillType food) throws InterruptedException {
        TextView type = screen.findViewById(R.id.type_name);
        for (int i = 0; i < 200 && !food.getName().contentEquals(type.getText()); i++) {
            idle();
        }
        // Ten more rounds after the type shows let the screen's remaining loads settle before the
        // caller clicks.
        for (int i = 0; i < 10; i++) {
            idle();
        }
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
