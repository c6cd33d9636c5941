package com.lormevio.accounting.jz.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.VoiceForecastResult;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.UUID;

/** The voice result screen shows what was read from a spoken purchase and saves it as a record. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecordTest {

    @Test
    public void spokenPurchaseIsSavedAsTheRecordShown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        User user = JZApp.getCurrentUser();
        UserBillType food = DataManager.getInstance().getUserBillTypeService().queryBillTypes(context,
                user.getUserId(), user.getBooksType().getBooksId(), 1).blockingGet().get(0);
        // what the forecast read from the sentence "lunch, 35 yuan"
        VoiceForecastResult forecast = new VoiceForecastResult();
        forecast.setMoney(35);
        forecast.setBillTypeName("out:" + food.getName());
        forecast.setDate("2026-12-01");
        String chargeId = UUID.randomUUID().toString();
        File recording = new File(context.getCacheDir(), "0003" + chargeId + ".mp3");
        assertTrue(recording.createNewFile());

        VoiceAnalyseResultActivity screen = Robolectric.buildActivity(VoiceAnalyseResultActivity.class,
                VoiceAnalyseResultActivity.getStartIntent(context, forecast, recording.getAbsolutePath(), "午饭35元")).setup().get();
        TextView type = screen.findViewById(R.id.type_name);
        for (int i = 0; i < 200 && !food.getName().contentEquals(type.getText()); i++) {
            idle();
        }
        assertEquals(food.getName(), type.getText().toString());
        assertEquals("2026-12-01", ((TextView) screen.findViewById(R.id.time)).getText().toString());

        screen.findViewById(R.id.btn_ok).performClick();
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            idle();
        }
        assertTrue(screen.isFinishing());
        UserCharge saved = DBHelper.getInstance(context).getUserChargeDao().queryForId(chargeId);
        assertEquals(35, saved.getMoney(), 0.001);
        assertEquals(food.getBillId(), saved.getBillId());
        assertEquals("午饭35元", saved.getMemo());
        assertEquals(user.getBooksType().getBooksId(), saved.getBooksId());
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
