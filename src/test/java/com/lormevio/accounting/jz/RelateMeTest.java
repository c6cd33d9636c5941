package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class RelateMeTest {

    @Test
    public void messagesAboutMyPostsListAndOneIsDeleted() {
        ApiServer.start();
        User user = DataManager.getInstance().getUserService()
                .createNewUser(RuntimeEnvironment.getApplication()).blockingGet();
        JZApp.setCurrentUser(user);
        ApiServer.notifyUser(user.getUserId(), 2, "小鱼", "说得好", "今天省了十块", "t1", "c1");
        ApiServer.notifyUser(user.getUserId(), 1, "阿花", null, "今天省了十块", "t1", "c1");

        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).create();
        FragmentActivity host = controller.get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new RelateMeFragment()).commitNow();
        controller.start().resume().visible();
        RecyclerView list = host.findViewById(R.id.recyclerView);
        waitForRows(list, 2);
        assertEquals("赞了我", text(list.getChildAt(0), R.id.tv_content));
        assertEquals("说得好", text(list.getChildAt(1), R.id.tv_content));

        list.getChildAt(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_reply_delete).performClick();
        idle();
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除").performClick();
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() != 1; i++) {
            idle();
        }
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, JZApp.getJzNetApi().getRelateMeMessages(10, 1).blockingGet().getResult().getList().size());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void waitForRows(RecyclerView list, int rows) {
        for (int i = 0; i < 100 && list.getChildCount() != rows; i++) {
            idle();
        }
        assertEquals(rows, list.getChildCount());
    }

    private static void idle() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
