/*
 * Robolectric tests of the skin feature. One test checks that skin files saved under an older
 * stored skin version are removed by the first update check and kept by the next. The other
 * follows the mine menu's skin row into the skin list and applies a downloaded skin to the screen.
 * The second test seeds a local API server with a published skin and writes that skin's file where
 * the download would put it, so the list can apply it without fetching anything. The after-hook
 * resets the shared skin manager between tests.
 */
package com.lormevio.accounting.jz.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MineMenuAdapter;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.util.UserPrefs;
import com.skin.core.SkinManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SkinListTest {

    /**
     * Runs after each test because SkinManager.getInstance() is shared across the process. Without
     * it, a skin applied in one test would change the backgrounds another test sees.
     */
    @After
    public void restore() {
        SkinManager.getInstance().restoreDefaultSkin();
    }

    @Test
    public void skinsDownloadedBeforeTheSkinVersionChangeAreClearedOnlyOnce() throws Exception {
        // skins kept by an older version of the app (preferences outlive a test: set it here)
        UserPrefs.putString(RuntimeEnvironment.getApplication(), "SKIN_VERSION", "2.4.0");
        File dir = SkinManageHelper.getSkinSaveDir(RuntimeEnvironment.getApplication());
        File old = new File(dir, "old.skin");
        assertTrue(old.createNewFile());
        SkinManageHelper.checkSkinUpdate();
        // checkSkinUpdate does its clearing off the calling thread, so this polls. It waits up to
        // 100 times 50 ms, about five seconds, and ends early once the file is gone.
        for (int i = 0; i < 100 && old.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(old.exists());

        // A second check must leave a file made after the first check in place, which is what
        // "cleared only once" means here.
        File fresh = new File(dir, "fresh.skin");
        assertTrue(fresh.createNewFile());
        SkinManageHelper.checkSkinUpdate();
        // A file that should stay gives no condition to poll for, so a fixed 500 ms wait gives any
        // background work time to run first.
        Thread.sleep(500);
        assertTrue(fresh.exists());
    }

    @Test
    public void aDownloadedSkinFromTheListIsAppliedToTheScreen() throws Exception {
        ApiServer.start();
        ApiServer.publishSkin(7, "清新绿", "skins/green.skin");
        // The file is named the way DownloadService names a download of the same URL, so the list
        // finds the published skin already on disk.
        File skin = new File(SkinManageHelper.getSkinSaveDir(RuntimeEnvironment.getApplication()),
                DownloadService.fileNameForUrl("skins/green.skin"));
        try (FileWriter writer = new FileWriter(skin)) {
            // One property line setting the activity background to an opaque green, read back at
            // the end as 0xff00aa00.
            writer.write("skin_bg_activity=#ff00aa00\n");
        }
        Activity mine = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MineMenuAdapter menu = new MineMenuAdapter(mine, false);
        // The skin row is found by title rather than position. Clicking its view starts the skin
        // list, which is captured below as the next started activity.
        for (int i = 0; i < menu.getCount(); i++) {
            if (MineMenuAdapter.THEME_SKIN_TITLE.equals(menu.getItems().get(i).getTitle())) {
                menu.getView(i, null, new FrameLayout(mine)).performClick();
            }
        }
        Intent open = shadowOf(mine).getNextStartedActivity();
        assertEquals(SkinListActivity.class.getName(), open.getComponent().getClassName());
        // The skin list is built from the captured intent, so it opens with whatever the menu put
        // in it.
        try (ActivityController<SkinListActivity> controller = Robolectric.buildActivity(SkinListActivity.class, open).setup()) {
            SkinListActivity activity = controller.get();
            RecyclerView list = activity.findViewById(R.id.skin_list);
            // Rows arrive asynchronously. Each of up to 100 rounds sleeps 50 ms and then drains
            // the main looper so posted adapter updates reach the RecyclerView.
            for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("清新绿", ((TextView) list.getChildAt(0).findViewById(R.id.skin_name)).getText().toString());

            list.getChildAt(0).performClick();

            assertTrue(SkinManager.getInstance().isSkinApplied());
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            // Walks two levels into the decor view to the view whose background the applied skin
            // is expected to have set.
            ColorDrawable background = (ColorDrawable) ((ViewGroup) decor.getChildAt(0)).getChildAt(0).getBackground();
            assertEquals(0xff00aa00, background.getColor());
        }
    }
}
