/*
 * Drives the app from StartActivity into MainActivity on a fixed 360x640 dp xxhdpi screen, pumping
 * the main looper between steps with idle. The main test walks the first-run guide, taps every
 * tab, taps each mine-menu entry and opens the drawer, saving each state as a PNG and a text file
 * through record; any intent the main screen started on its own is opened last. The other tests
 * check that a jump URI handed to the start makes the main screen start AddRecordActivity, and
 * that a forced release found by DownloadService's update check makes the main screen show its
 * dialog. ApiServer and AdServer are filled once for the whole class.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.MineTab.nextScreen;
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
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MainPagerAdapter;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.UserPrefs;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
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
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartTest {

    @Rule
    public final Screens screens = new Screens();

    /**
     * A relative path, so the files land under the working directory of the test run.
     */
    private static final File OUT = new File("target/start");

    /** The stand-ins run before the app is created, as they would before a phone opens it (JZApp.onCreate reads jz.ad.url once). */
    @BeforeClass
    public static void servers() {
        ApiServer.start();
        AdServer.start();
        // what the ad operator has put on the discover tab
        ApiServer.addTopic("S1", "晒晒你的省钱妙招", "说说你的省钱办法");
        // The item with topicId S1 below points at the topic added just above; the two must match
        // for the discover tab to tie them together.
        AdServer.putPages("[{\"pageId\":\"money\",\"title\":\"理财\"},{\"pageId\":\"life\",\"title\":\"生活\"}]");
        AdServer.putPageAds("money", "[{\"type\":5,\"sortIndex\":1,\"items\":["
                + "{\"title\":\"存钱计划\",\"showTitle\":true,\"url\":\"https://ads.example/savings\",\"sortIndex\":1},"
                + "{\"title\":\"信用卡优惠\",\"url\":\"https://ads.example/cards\",\"sortIndex\":2}]},"
                + "{\"type\":12,\"sortIndex\":2,\"items\":[{\"title\":\"热门话题\",\"showTitle\":true,\"text\":\"晒晒你的省钱妙招\",\"topicId\":\"S1\"}]}]");
    }

    @Test
    public void splashThenMainScreenWithItsTabsAndDrawer() throws Exception {
        JZApp.setCurrentUser(null);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class);
        String link = System.getProperty("jz.start.uri");
        // Only a non-empty value sets the data, so an empty property acts the same as an unset
        // one.
        if (link != null && !link.isEmpty()) {
            start.setData(Uri.parse(link));
        }
        StartActivity splash = screens.open(StartActivity.class, start);
        // Ten rounds of a 10 ms sleep plus a looper idle, about 100 ms in all.
        idle(10);
        record(splash, "1-start");
        View skip = splash.findViewById(R.id.intro_skip);
        // The skip button exists only while the guide is shown, so this fails if the guide is not
        // shown.
        assertNotNull("first run shows the guide", skip);
        skip.performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = screens.open(MainActivity.class, next);
        idle(50);
        // Read before any tab is tapped, so an intent found here was started by the main screen
        // during its own start, for example by a handed link; null when there was none.
        Intent linked = nextScreen(main);
        LinearLayout titles = main.findViewById(R.id.pager_titles);
        ViewPager pager = main.findViewById(R.id.pager);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < titles.getChildCount(); i++) {
            // Each title child holds its label in a view tagged "title", and that is how the name
            // is found.
            names.add(((TextView) titles.getChildAt(i).findViewWithTag("title")).getText().toString());
        }
        assertEquals("[记账, 资产, 发现, 我的]", names.toString());
        for (int i = 0; i < titles.getChildCount(); i++) {
            titles.getChildAt(i).performClick();
            idle(30);
            // Tapping the i-th title must move the pager to page i, and the page's fragment must
            // have built its view.
            assertEquals(i, pager.getCurrentItem());
            assertNotNull(((MainPagerAdapter) pager.getAdapter()).getCurrentFragment().getView());
            record(main, "2-tab-" + names.get(i));
        }
        // the mine tab (the last one, still shown): each menu entry opens its screen
        ListView menu = ((MainPagerAdapter) pager.getAdapter()).getCurrentFragment().getView().findViewById(R.id.list_mine_menu);
        // The menu list carries header views, so the wrapped adapter gives only the entries and
        // positions 0..count-1 are entries.
        ListAdapter entries = ((HeaderViewListAdapter) menu.getAdapter()).getWrappedAdapter();
        // Drains intents started so far, so each nextScreen below only sees the intent its own
        // entry tap started.
        while (shadowOf(main).getNextStartedActivity() != null) {
            idle(1);
        }
        for (int i = 0; i < entries.getCount(); i++) {
            View entry = entries.getView(i, null, menu);
            entry.performClick();
            // Two seconds of looper time let starts that an entry posts with a delay still happen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // The entry's name is the failure message, so a failing assertion shows which entry
            // opened nothing.
            assertNotNull(((TextView) entry.findViewById(R.id.mine_menu_name)).getText().toString(), nextScreen(main));
        }
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so it is fully open after the idle.
        drawer.openDrawer(GravityCompat.START, false);
        idle(30);
        record(main, "3-drawer");
        // Child 1 is the panel after the main content; newlines are removed so a book name split
        // over lines still matches.
        assertTrue(texts(drawer.getChildAt(1).findViewById(R.id.account_books)).replace("\n", "").contains("日常账本"));

        if (linked != null) {
            // Opens the linked screen by the class named in the intent, reusing the intent so its
            // data and extras go along.
            Activity target = screens.open(Class.forName(linked.getComponent().getClassName()).asSubclass(Activity.class), linked);
            idle(30);
            record(target, "4-link");
        }
    }

    @Test
    public void aLinkToARecordScreenOpensIt() {
        JZApp.setCurrentUser(null);
        // Called only for its effect; the returned user is not used.
        JZApp.getCurrentUser();
        Intent start = new Intent(Intent.ACTION_VIEW, AppUtils.buildJumpUri(AddRecordActivity.class, null));
        StartActivity splash = screens.open(StartActivity.class, start);
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = screens.open(MainActivity.class, next);
        idle(20);
        assertEquals(AddRecordActivity.class.getName(), nextScreen(main).getComponent().getClassName());
    }

    @Test
    public void aForcedReleaseOfATwoDigitMinorIsAskedForOnTheMainScreen() {
        JZApp.setCurrentUser(null);
        String url = ApiServer.start();
        ApiServer.release("4.10.0", "请更新到4.10.0", url + "apk/jz-4.10.0.apk", true, "2026-12-01", "新版本4.10.0");
        try {
            // the update check, run as the system would run it, keeps the forced release
            Robolectric.buildService(DownloadService.class).create().get()
                    .onHandleWork(new Intent("ACTION_CHECK_UPDATE"));
            // Waits until the check has stored forceUpdate as true.
            MineTab.idleUntil(() -> UserPrefs.getBoolean(RuntimeEnvironment.getApplication(), "forceUpdate", false));
            screens.open(MainActivity.class, null);
            // The dialog is recognized by its message text, not by its class.
            MineTab.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                    && MineTab.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "请更新到4.10.0") != null);
        } finally {
            // The flag is reset in finally, so it does not stay set when a wait above fails.
            UserPrefs.putBoolean(RuntimeEnvironment.getApplication(), "forceUpdate", false);
        }
    }

    /**
     * Each round sleeps 10 ms so background threads can progress, then runs the tasks queued on
     * the main looper; an interrupt sets the flag again and the loop goes on.
     */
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
        // A view that is hidden or has no on-screen area is skipped together with all its
        // children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are left out, so every line written is a visible, non-empty text.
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
        // 100 ms of looper time lets pending layout and drawing finish before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View root = activity.getWindow().getDecorView();
        // At xxhdpi (3 pixels per dp) a screen 360 dp wide draws 1080 pixels wide.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(OUT, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (Writer txt = new OutputStreamWriter(new FileOutputStream(new File(OUT, name + ".txt")), StandardCharsets.UTF_8)) {
            // The first line names the activity, and each text after it is on its own line.
            txt.write(activity.getClass().getSimpleName() + "\n" + texts(root));
        }
    }
}
