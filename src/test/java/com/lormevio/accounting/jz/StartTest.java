package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MainPagerAdapter;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import adservice.AdServer;
import server.ApiServer;

/**
 * The start: the splash (first run: the guide) leads to the main screen, whose tabs each show
 * their page and whose drawer lists the books; a link handed to the start opens its screen.
 * Each screen reached is drawn to target/start/NAME.png with its texts in NAME.txt; the system
 * property jz.start.uri hands the start a link of one's own.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final File OUT = new File("target/start");

    @Before
    public void servers() {
        ApiServer.start();
        AdServer.start();
    }

    @Test
    public void splashThenMainScreenWithItsTabsAndDrawer() throws Exception {
        JZApp.setCurrentUser(null);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class);
        String link = System.getProperty("jz.start.uri");
        if (link != null && !link.isEmpty()) {
            start.setData(Uri.parse(link));
        }
        ActivityController<StartActivity> splash = Robolectric.buildActivity(StartActivity.class, start).setup();
        idle(10);
        record(splash.get(), "1-start");
        View skip = splash.get().findViewById(R.id.intro_skip);
        assertNotNull("first run shows the guide", skip);
        skip.performClick();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup()) {
            MainActivity main = controller.get();
            idle(50);
            LinearLayout titles = main.findViewById(R.id.pager_titles);
            ViewPager pager = main.findViewById(R.id.pager);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < titles.getChildCount(); i++) {
                names.add(((TextView) titles.getChildAt(i).findViewWithTag("title")).getText().toString());
            }
            assertEquals("[记账, 资产, 发现, 我的]", names.toString());
            for (int i = 0; i < titles.getChildCount(); i++) {
                titles.getChildAt(i).performClick();
                idle(30);
                assertEquals(i, pager.getCurrentItem());
                assertNotNull(((MainPagerAdapter) pager.getAdapter()).getCurrentFragment().getView());
                record(main, "2-tab-" + names.get(i));
            }
            DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
            drawer.openDrawer(GravityCompat.START, false);
            idle(30);
            record(main, "3-drawer");
            assertTrue(texts(drawer.getChildAt(1).findViewById(R.id.account_books)).replace("\n", "").contains("日常账本"));

            Intent opened = nextScreen(main);
            if (opened != null) {
                Activity target = Robolectric.buildActivity(
                        Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
                idle(30);
                record(target, "4-link");
            }
        }
    }

    @Test
    public void aLinkToARecordScreenOpensIt() {
        JZApp.setCurrentUser(null);
        JZApp.getCurrentUser();
        Intent start = new Intent(Intent.ACTION_VIEW, AppUtils.buildJumpUri(AddRecordActivity.class, null));
        StartActivity splash = Robolectric.buildActivity(StartActivity.class, start).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup()) {
            idle(20);
            assertEquals(AddRecordActivity.class.getName(), nextScreen(main.get()).getComponent().getClassName());
        }
    }

    /** The next screen the activity started (the permission request is no screen of the app). */
    private static Intent nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    private static void idle(int times) {
        for (int i = 0; i < times; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the screen to OUT/name.png and writes its texts to OUT/name.txt. */
    private static void record(Activity activity, String name) throws IOException {
        OUT.mkdirs();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(OUT, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (Writer txt = new OutputStreamWriter(new FileOutputStream(new File(OUT, name + ".txt")), StandardCharsets.UTF_8)) {
            txt.write(activity.getClass().getSimpleName() + "\n" + texts(root));
        }
    }
}
