package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MainPagerAdapter;
import com.lormevio.accounting.data.BannerItem;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.ApiServer;

/**
 * The mine tab as a user reaches it from the app's start (start screen, main screen, its last
 * tab), and what a user does there: log in or register through its header, tap a menu row.
 */
public final class MineTab {

    private MineTab() {
    }

    /** Starts the app and taps the main screen's mine tab. */
    public static MineFragment open(Screens screens) {
        // The start screen is opened with an explicit intent, as the launcher would open it.
        StartActivity splash = screens.open(StartActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        Intent main = null;
        // Up to 40 rounds of 500 ms of looper time. Each round skips the intro if it shows, then
        // checks whether the main screen has been started.
        for (int i = 0; i < 40 && main == null; i++) {
            View skip = splash.findViewById(R.id.intro_skip);
            if (skip != null && skip.isShown()) {
                skip.performClick();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            main = nextScreen(splash);
        }
        assertNotNull(main);
        MainActivity activity = screens.open(MainActivity.class, main);
        idle();
        return show(activity);
    }

    /** Taps the main screen's mine tab (again): it shows and loads what it shows a user. */
    public static MineFragment show(Activity main) {
        LinearLayout titles = main.findViewById(R.id.pager_titles);
        // The mine tab is the last of the pager's titles.
        titles.getChildAt(titles.getChildCount() - 1).performClick();
        idle();
        return (MineFragment) ((MainPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter())
                .getCurrentFragment();
    }

    /** Taps the tab's header and registers the phone on the register tab with the code sent to it. */
    public static LoginsActivity register(Screens screens, MineFragment mine, String phone, String password) {
        LoginsActivity login = openLogin(screens, mine);
        login.findViewById(R.id.register).performClick();
        View register = login.getSupportFragmentManager().findFragmentByTag("RegisterFragment").getView();
        ((EditText) register.findViewById(R.id.et_phone)).setText(phone);
        register.findViewById(R.id.btn_get_code).performClick();
        // Waits until the server has issued a code for this phone. The code is then typed in as
        // the user would.
        idleUntil(() -> ApiServer.lastCode(phone) != null);
        ((EditText) register.findViewById(R.id.et_yzm)).setText(ApiServer.lastCode(phone));
        ((EditText) register.findViewById(R.id.et_pwd)).setText(password);
        ((CheckBox) register.findViewById(R.id.cb_protocol)).setChecked(true);
        register.findViewById(R.id.btn_register).performClick();
        // Registration counts as done only when the current user has this phone and the tab shows
        // the user's name.
        idleUntil(() -> phone.equals(JZApp.getCurrentUser().getMobileNo()) && nameShown(mine));
        return login;
    }

    /** Taps the tab's header and logs in on the login tab. */
    public static LoginsActivity logIn(Screens screens, MineFragment mine, String phone, String password) {
        LoginsActivity login = openLogin(screens, mine);
        View form = login.getSupportFragmentManager().findFragmentByTag("LoginFragment").getView();
        ((EditText) form.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) form.findViewById(R.id.et_pwd)).setText(password);
        form.findViewById(R.id.btn_login).performClick();
        idleUntil(() -> phone.equals(JZApp.getCurrentUser().getMobileNo()) && nameShown(mine));
        return login;
    }

    /**
     * The main screen (single task) gets the intent the login screen started it with, as the
     * system hands it on, and the user taps the mine tab again.
     */
    public static MineFragment backFromLogin(MineFragment mine, LoginsActivity login) {
        // the login's last step (on a worker) opens the main screen
        Intent next = nextScreen(login);
        // Up to 200 idles, at least 10 s of sleep, for the worker to start the main screen.
        for (int i = 0; i < 200 && next == null; i++) {
            idle();
            next = nextScreen(login);
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The intent is delivered to the main screen that already exists instead of opening a
        // second one, as a single-task activity receives it.
        new Instrumentation().callActivityOnNewIntent(mine.getActivity(), next);
        idle();
        return show(mine.getActivity());
    }

    /** The menu row with this title, as the list shows it once the user has scrolled to it. */
    public static View row(MineFragment mine, String title) {
        ListView menu = mine.getView().findViewById(R.id.list_mine_menu);
        for (int i = 0; i < menu.getCount(); i++) {
            Object item = menu.getItemAtPosition(i);
            if (item instanceof BannerItem && title.equals(((BannerItem) item).getTitle())) {
                // Scrolling to the row makes the list create its view. The child index is the
                // position minus the first visible position; for example, position 9 with 6 first
                // visible is child 3.
                menu.setSelection(i);
                idle();
                View row = menu.getChildAt(i - menu.getFirstVisiblePosition());
                assertEquals(title, ((TextView) row.findViewById(R.id.mine_menu_name)).getText().toString());
                return row;
            }
        }
        // Fails the test rather than returning null when no menu row has this title.
        throw new AssertionError("no row " + title + " on the mine tab");
    }

    /** The next screen the activity started (the permission request is no screen of the app). */
    public static Intent nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Intents with no component, such as the permission request, are skipped.
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** The text view under the view (depth first) that shows the text; null while there is none. */
    public static View findText(View view, String text) {
        // contentEquals compares against the CharSequence a TextView holds, which may not be a
        // String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

    /**
     * Unlike waitFor, this asserts the condition after up to 200 idles (at least 10 s of sleep).
     */
    public static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the main looper until done holds, for up to 200 rounds of 20 ms; the caller checks the outcome. */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void idle() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // An interrupt here ends the test with an exception. waitFor instead keeps polling
            // with the flag set again.
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LoginsActivity openLogin(Screens screens, MineFragment mine) {
        mine.getView().findViewById(R.id.user_msg).performClick();
        Intent login = nextScreen(mine.getActivity());
        assertEquals(LoginsActivity.class.getName(), login.getComponent().getClassName());
        return screens.open(LoginsActivity.class, login);
    }

    private static boolean nameShown(MineFragment mine) {
        // isShown is true only if the view and all its parents are visible.
        return mine.getView().findViewById(R.id.user_name).isShown();
    }
}
