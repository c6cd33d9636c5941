/*
 * Drives the discover tab and the ad module with Robolectric against a local ad service. Each test
 * stores pages, ad lists or plate articles in AdServer as JSON and builds the screen. It then
 * sleeps and idles the main looper in a loop until the expected text shows, because the answers
 * are delivered back to the main thread. The service is started once before the class and
 * restarted after every test. find walks a view tree for shown text, the tests click that text's
 * parent, and they read the intent Robolectric recorded as the next started activity.
 */
package com.lormevio.accounting.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belnorex.yyad.AdManager;
import com.belnorex.yyad.nativead.ArticleModuleActivity;
import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.ServiceFragment;
import com.lormevio.accounting.jz.WebActivity;
import com.lormevio.accounting.util.JZAdAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import adservice.AdServer;

/**
 * The discover tab (ServiceFragment) shows the pages and ads the ad service serves, and a tapped
 * ad opens its page in the web screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTabTest {
    /**
     * Id set in code on the FrameLayout that TabHost creates, so openTab can look up the view
     * holding the fragment; it is not taken from R.
     */
    private static final int CONTAINER = 0x7f0affff;

    /**
     * The screen the tab sits in, as the main screen holds it (the main screen itself leaves
     * database work running into the next test).
     */
    public static class TabHost extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
            // commitNow runs the transaction at once, so the fragment's views exist by the time
            // setup() returns and openTab looks up the container.
            getSupportFragmentManager().beginTransaction().add(CONTAINER, new ServiceFragment()).commitNow();
        }
    }

    /** Started before the app, which gives its address to the ad module (JZApp, through JZAdAdapter). */
    @BeforeClass
    public static void startAdService() {
        AdServer.start();
    }

    @Before
    public void setUp() {
        // Every test relies on the app having installed JZAdAdapter as the ad module's adapter,
        // and this fails before any screen is built if it has not.
        assertTrue(AdManager.getModuleAdapter() instanceof JZAdAdapter);
    }

    /** A fresh, empty service for the next test's app. */
    @After
    public void tearDown() {
        AdServer.stop();
        AdServer.start();
    }

    /**
     * Runs TabHost up to resumed, then polls at most 100 times 50 ms apart (about five seconds),
     * idling the main looper each round so posted results arrive, until expectedText is shown.
     * With null it returns straight after setup; on timeout it returns anyway and the caller's
     * asserts report the miss.
     */
    private View openTab(String expectedText) throws InterruptedException {
        TabHost host = Robolectric.buildActivity(TabHost.class).setup().get();
        View root = host.findViewById(CONTAINER);
        for (int i = 0; expectedText != null && i < 100 && find(root, expectedText) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return root;
    }

    @Test
    public void showsServedAdsAndOpensTheTappedOne() throws Exception {
        // Two pages become the tab's titles; only money gets ads below.
        AdServer.putPages("[{\"pageId\":\"money\",\"title\":\"Money\"},{\"pageId\":\"life\",\"title\":\"Life\"}]");
        // One type 5 ad whose items carry sortIndex 2 and 1, so both must show whatever order the
        // items arrive in.
        AdServer.putPageAds("money", "[{\"type\":5,\"sortIndex\":1,\"items\":["
                + "{\"title\":\"Savings plan\",\"url\":\"https://ads.example/savings\",\"imageUrl\":\"/img/savings.png\",\"sortIndex\":2},"
                + "{\"title\":\"Card offers\",\"url\":\"https://ads.example/cards\",\"imageUrl\":\"/img/cards.png\",\"sortIndex\":1}]}]");

        // Only an ad item is waited for; the page titles and the other item are then checked once,
        // without waiting.
        View root = openTab("Savings plan");
        assertNotNull(find(root, "Money"));
        assertNotNull(find(root, "Life"));
        assertNotNull(find(root, "Card offers"));

        ((View) find(root, "Savings plan").getParent()).performClick();
        // The click goes to the text's parent; Robolectric records the started intent instead of
        // launching it, and the url travels as the WEBPAGE_URL extra.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://ads.example/savings", opened.getStringExtra("WEBPAGE_URL"));
    }

    @Test
    public void adOfAnArticlePlateOpensItsArticles() throws Exception {
        AdServer.putPages("[{\"pageId\":\"plans\",\"title\":\"Plans\"}]");
        AdServer.putPageAds("plans", "[{\"type\":5,\"items\":[{\"title\":\"Saving tips\",\"url\":"
                + "\"jz://app/com.belnorex.yyad.nativead.ArticleModuleActivity?param_id=tips&param_title=Tips\"}]}]");
        // Stored under tips, the same id as param_id: one page holding one article.
        AdServer.putPlateArticles("tips", "{\"pageNow\":1,\"totalCount\":1,\"totalPage\":1,\"plate\":{\"title\":\"Tips\","
                + "\"articles\":[{\"title\":\"Pay yourself first\",\"url\":\"https://ads.example/first\",\"viewCount\":7}]}}");

        View root = openTab("Saving tips");
        ((View) find(root, "Saving tips").getParent()).performClick();
        Intent plate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ArticleModuleActivity.class.getName(), plate.getComponent().getClassName());

        // The recorded intent is built into the activity by hand, since Robolectric records starts
        // without performing them.
        ArticleModuleActivity articles = Robolectric.buildActivity(ArticleModuleActivity.class, plate).setup().get();
        View list = articles.findViewById(R.id.rv_articles);
        // Polls for the article the same way openTab polls for its text.
        for (int i = 0; i < 100 && find(list, "Pay yourself first") == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((View) find(list, "Pay yourself first").getParent()).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://ads.example/first", opened.getStringExtra("WEBPAGE_URL"));
    }

    @Test
    public void plateAnsweredWithoutItsPlateShowsAnEmptyList() throws Exception {
        // The answer has paging fields but no plate object; the screen must still close its dialog
        // and show zero rows.
        AdServer.putPlateArticles("tips", "{\"pageNow\":1,\"totalCount\":0,\"totalPage\":0}");
        Intent plate = new Intent(RuntimeEnvironment.getApplication(), ArticleModuleActivity.class)
                .putExtra("param_id", "tips").putExtra("param_title", "Tips");
        ArticleModuleActivity articles = Robolectric.buildActivity(ArticleModuleActivity.class, plate).setup().get();
        // Polls while the most recently shown dialog is still showing, up to about five seconds.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((RecyclerView) articles.findViewById(R.id.rv_articles)).getAdapter().getItemCount());
    }

    @Test
    public void articlePageThatFailedIsAskedForAgainWhenTheEndIsReachedAgain() throws Exception {
        StringBuilder tips = new StringBuilder();
        // Builds Tip 1 to Tip 10 as page 1; totalCount 11 and totalPage 2 leave one more article
        // on a second page.
        for (int i = 1; i <= 10; i++) {
            tips.append(i > 1 ? "," : "").append("{\"title\":\"Tip ").append(i).append("\"}");
        }
        AdServer.putPlateArticles("tips", "{\"pageNow\":1,\"totalCount\":11,\"totalPage\":2,\"plate\":{\"title\":\"Tips\",\"articles\":[" + tips + "]}}");
        Intent plate = new Intent(RuntimeEnvironment.getApplication(), ArticleModuleActivity.class)
                .putExtra("param_id", "tips").putExtra("param_title", "Tips");
        ArticleModuleActivity articles = Robolectric.buildActivity(ArticleModuleActivity.class, plate).setup().get();
        RecyclerView list = (RecyclerView) articles.findViewById(R.id.rv_articles);
        for (int i = 0; i < 100 && find(list, "Tip 1") == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the second page is answered with what cannot be read, then the service is right again
        AdServer.putPlateArticles("tips", "{");
        // Scrolling far down reaches the end, so page 2 is asked for and gets the unreadable
        // answer; the 20 fixed rounds, about one second, let that failure be delivered.
        list.scrollBy(0, 100000);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // From here page 2 is answered correctly with Tip 11.
        AdServer.putPlateArticles("tips", "{\"pageNow\":2,\"totalCount\":11,\"totalPage\":2,\"plate\":{\"title\":\"Tips\",\"articles\":[{\"title\":\"Tip 11\"}]}}");
        // Up then down makes the list reach its end a second time, which is expected to ask for
        // page 2 again.
        list.scrollBy(0, -300);
        list.scrollBy(0, 100000);
        for (int i = 0; i < 100 && find(list, "Tip 11") == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // Scrolling each round lays out a row appended below the viewport as a child of the
            // list, which find needs.
            list.scrollBy(0, 100000);
        }
        assertNotNull(find(list, "Tip 11"));
    }

    @Test
    public void leavingTheTabBeforeItHasPagesDoesNotCrashLater() throws Exception {
        // No pages are stored; the loop waits for the first toast, at most about five seconds,
        // before the tab is torn down.
        ActivityController<TabHost> tab = Robolectric.buildActivity(TabHost.class).setup();
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        tab.pause().stop().destroy();
        // After destroy, the main looper's clock is moved ten seconds ahead so delayed callbacks
        // still queued run against the destroyed tab; the test passes if none of them throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(tab.get().isDestroyed());
    }

    @Test
    public void serviceDownShowsRetryThatLoadsAgain() throws Exception {
        // With the service stopped before the tab opens, its first load fails and the error view
        // is awaited.
        AdServer.stop();
        View root = openTab(null);
        View retry = root.findViewById(R.id.service_error);
        for (int i = 0; i < 100 && retry.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, retry.getVisibility());

        // Starts a new service and gives AdManager the address that start returns, with the
        // adapter it already has, so the retry reaches this service.
        AdManager.init(RuntimeEnvironment.getApplication(), AdManager.getModuleAdapter(), AdServer.start());
        AdServer.putPages("[{\"pageId\":\"money\",\"title\":\"Money\"}]");
        // The retry is expected to hide the error view and show the pager once the page arrives.
        retry.performClick();
        for (int i = 0; i < 100 && retry.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, retry.getVisibility());
        assertTrue(root.findViewById(R.id.service_pager).getVisibility() == View.VISIBLE);
    }

    @Test
    public void adSlotDropsExpiredAndUnknownAdsAndOrdersTheRest() throws Exception {
        // One minute before now, used as the first ad's endTime so it has already expired.
        long past = System.currentTimeMillis() - 60_000;
        // Three ads: an expired type 5, an unknown type 99, and a type 5 whose items come in
        // reverse sortIndex order; only the last is meant to render.
        AdServer.putPositionAds("forms", "["
                + "{\"type\":5,\"sortIndex\":1,\"endTime\":" + past + ",\"items\":[{\"title\":\"Old offer\",\"url\":\"https://ads.example/old\"}]},"
                + "{\"type\":99,\"sortIndex\":2,\"items\":[{\"title\":\"Unknown kind\",\"url\":\"https://ads.example/x\"}]},"
                + "{\"type\":5,\"sortIndex\":3,\"items\":[{\"title\":\"Second\",\"url\":\"https://ads.example/2\",\"sortIndex\":2},"
                + "{\"title\":\"First\",\"url\":\"https://ads.example/1\",\"sortIndex\":1}]}]");
        // A plain activity hosts the slot, away from the discover tab.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        com.belnorex.yyad.AdView slot = new com.belnorex.yyad.AdView(host);
        slot.setAdPos("forms", false);
        host.setContentView(slot);
        for (int i = 0; i < 100 && find(slot, "First") == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // A single child in the slot's content view shows that only one of the three ads was kept.
        assertEquals(1, slot.mContentView.getChildCount());
        assertNotNull(find(slot, "First"));
        assertEquals(null, find(slot, "Old offer"));
        assertEquals(null, find(slot, "Unknown kind"));
        // Inside that ad's view, children follow item sortIndex: child 0 holds First (sortIndex
        // 1), child 1 Second (sortIndex 2).
        ViewGroup grid = (ViewGroup) slot.mContentView.getChildAt(0);
        assertTrue(find(grid.getChildAt(0), "First") != null && find(grid.getChildAt(1), "Second") != null);
    }

    @Test
    public void loanAdWithASingleOpinionShowsIt() throws Exception {
        // A type 16 item carrying only opinion1, which must still be shown next to the name.
        AdServer.putPositionAds("loans", "[{\"type\":16,\"items\":[{\"name\":\"Quick loan\","
                + "\"num\":\"5000\",\"opinion1\":\"Low rate\",\"url\":\"https://ads.example/loan\"}]}]");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        com.belnorex.yyad.AdView slot = new com.belnorex.yyad.AdView(host);
        slot.setAdPos("loans", false);
        host.setContentView(slot);
        for (int i = 0; i < 100 && find(slot, "Quick loan") == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(find(slot, "Quick loan"));
        assertNotNull(find(slot, "Low rate"));
    }

    /**
     * Depth-first search returning the first TextView whose text equals text exactly
     * (contentEquals accepts any CharSequence, such as a Spanned) and that isShown, so views
     * hidden themselves or under a hidden ancestor are skipped; null when nothing matches. text
     * must not be null.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
