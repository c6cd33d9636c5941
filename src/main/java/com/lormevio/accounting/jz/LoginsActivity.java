/*
 * Runs the sign-in screen, in which a login fragment and a register fragment share one container
 * and only one of them shows at a time. onCreate reads the type extra first. initViews then sets
 * up the toolbar and the tab buttons, and adds a one-shot layout listener that stretches the
 * container down to the bottom of the screen. initFragments reuses or adds both fragments by tag
 * and shows login first. Tab clicks and outside callers both go through switchTab, which keeps
 * currentTab, the header background and the visible fragment in step. A RESULT_OK reply carrying
 * REQUEST_CODE closes the screen.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.UserPrefs;
import com.lormevio.accounting.jz.login.LoginFragment;
import com.lormevio.accounting.jz.login.RegisterFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LoginsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * onActivityResult finishes this screen only when a child started with this request code
     * returns RESULT_OK.
     */
    public static final int REQUEST_CODE = 1816;

    /**
     * Has no members and SOURCE retention, so it only marks int parameters for readers and tools
     * and is not kept at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LoginTypeDef {

    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ResultCodeDef {

    }

    /**
     * Has the same value as the private TAB_LOGIN and is the fallback when PARAM_TYPE is absent.
     */
    public static final int LOGIN_TAB = 0;

    public static final int REGISTER_TAB = 1;

    /**
     * Stored as the string "true" or "false" through String.valueOf, so readers must fetch it as a
     * String extra, not a boolean.
     */
    public static final String DO_NORMAL_JUMP_KEY = "doNormalJump";
    public static final String PARAM_TYPE = "PARAM_TYPE";
    public static final String PARAM_PENDING_URI = "PARAM_PENDING_URI";
    /**
     * 登陆模式
     */
    private static final int TAB_LOGIN = 0;

    /**
     * 注册模式
     */
    private static final int TAB_REGISTER = 1;

    private LoginFragment loginFragment;
    private RegisterFragment registerFragment;
    /**
     * Tracks which fragment is visible; onClick compares against it so that tapping the current
     * tab does nothing.
     */
    private int currentTab;
    /**
     * Counts only real tab changes made by clicks, because onClick increments it just before
     * switchTab and only when the tab differs.
     */
    int switchCount;
    private int loginType;

    /**
     * The type is read back in onCreate with LOGIN_TAB as default and returned by
     * getLoginType; it does not pick the starting tab.
     */
    public static Intent createIntent(Context context, @LoginTypeDef int type) {
        Intent intent = new Intent(context, LoginsActivity.class);
        intent.putExtra(PARAM_TYPE, type);
        return intent;
    }

    /**
     * Sets the same type extra as createIntent and adds the jump flag in string form.
     */
    public static Intent createIntentWithNormalJump(Context context, int type, boolean jump){
        Intent intent = new Intent(context, LoginsActivity.class);
        intent.putExtra(PARAM_TYPE, type);
        intent.putExtra(DO_NORMAL_JUMP_KEY, String.valueOf(jump));
        return intent;
    }

    /**
     * Puts no PARAM_TYPE, so onCreate falls back to LOGIN_TAB and getLoginType returns 0 for this
     * intent.
     */
    public static Intent createPendingUriIntent(Context context, Uri uri) {
        Intent intent = new Intent(context, LoginsActivity.class);
        intent.putExtra(PARAM_PENDING_URI, uri);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_and_register);
        // Read before initViews so the toolbar setup can rely on loginType already being set.
        loginType = getIntent().getIntExtra(PARAM_TYPE, LOGIN_TAB);
        initViews();
        initFragments();
    }


    /**
     * Looks each fragment up by tag before creating it, so a recreated activity reuses the
     * fragments the manager restored instead of stacking a second copy of each in the container.
     */
    private void initFragments() {
        String lastLoginType = UserPrefs.getString(asContext(), "SP_LAST_LOGIN_TYPE");
        currentTab = TAB_LOGIN;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The tags are the simple class names, matching the tags used in the add calls below.
        loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getSimpleName());
        registerFragment = (RegisterFragment) getSupportFragmentManager().findFragmentByTag(RegisterFragment.class.getSimpleName());
        if (registerFragment == null) {
            registerFragment = new RegisterFragment();
            transaction.add(R.id.fragment_container, registerFragment, registerFragment.getClass().getSimpleName());
        }
        if (loginFragment == null) {
            loginFragment = new LoginFragment();
            transaction.add(R.id.fragment_container, loginFragment, loginFragment.getClass().getSimpleName());
        }
        // Hide and show run for both new and restored fragments, so login is what shows after this
        // commit.
        transaction.hide(registerFragment);
        transaction.show(loginFragment);

        // Sets the login header background to match currentTab; switchTab swaps it for the
        // register background.
        findViewById(R.id.ll_title).setBackgroundResource(R.drawable.login_in);
        transaction.commit();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Pushes toolbar content down by the status bar height, because under an immersive status
        // bar the toolbar is drawn behind it.
        if (useImmersiveStatusBar())
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        setSupportActionBar(toolbar);
        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);

        final View titleView = findViewById(R.id.ll_title);

        ViewTreeObserver o = titleView.getViewTreeObserver();
        // Position and measured height are only valid after layout, so the container size is
        // computed in the first global layout pass.
        o.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; on older devices the listener
                // stays registered and recomputes the height on every layout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    titleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                int screenHeight = getResources().getDisplayMetrics().heightPixels;

                int[] locationNow = new int[2];
                titleView.getLocationOnScreen(locationNow);

                int y = locationNow[1];//y表示view 的位置距离顶部的像素
                int height = titleView.getMeasuredHeight();//view 的高度

                // Bottom edge of the title in screen pixels. For example, with a 1920-pixel
                // screen, y = 72 and height = 300, titleTop is 372 and the container gets 1920 -
                // 372 = 1548.
                int titleTop = height + y;
                View container = findViewById(R.id.fragment_container);
                ViewGroup.LayoutParams layoutParams = container.getLayoutParams();

                int containerHeight = screenHeight - titleTop;
                layoutParams.height = containerHeight;
                container.setLayoutParams(layoutParams);
            }
        });
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        // Registers the toolbar with the delegate directly, then applies the white title and
        // back-arrow styling; initViews reaches this through the overridden call.
        getDelegate().setSupportActionBar(toolbar);
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setTitleTextAppearance(this, R.style.Toolbar_TitleText);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setTitle(getResources().getString(R.string.app_name));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable up = ContextCompat.getDrawable(this, R.drawable.ic_toolbar_back_arrow);
            if (up != null) {
                // mutate gives this activity its own drawable state, so the white tint does not
                // change the same drawable used elsewhere.
                up = up.mutate();
                up.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
                toolbar.setNavigationIcon(up);
            }
        }

    }


    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login:
                // Skipping when already on the tab keeps switchCount from counting taps that
                // change nothing.
                if (currentTab != TAB_LOGIN) {
                    switchCount++;
                    switchTab(true, null);
                }
                break;
            case R.id.register:
                if (currentTab != TAB_REGISTER) {
                    switchCount++;
                    switchTab(false, null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean useImmersiveStatusBar() {
        // Immersive mode needs both the base setting and an API level above KITKAT; the toolbar
        // padding in initViews depends on this result.
        return super.useImmersiveStatusBar() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code and the OK result must both match before the screen closes; super still
        // runs in every case.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Before initFragments has set both fragments this returns without changes. A non-empty phone
     * is passed to both fragments whichever tab is chosen; null or empty leaves their phone fields
     * alone.
     */
    public void switchTab(boolean switchToLogin, String phone) {
        if (registerFragment == null || loginFragment == null) {
            return;
        }
        currentTab = switchToLogin ? TAB_LOGIN : TAB_REGISTER;
        findViewById(R.id.ll_title).setBackgroundResource(switchToLogin ? R.drawable.login_in : R.drawable.register_in);
        // Hides the fragment being left and shows the chosen one in a single transaction, so both
        // are never visible together.
        getSupportFragmentManager().beginTransaction().hide(switchToLogin ? registerFragment : loginFragment).show(!switchToLogin ? registerFragment : loginFragment).commit();
        if (!TextUtils.isEmpty(phone)) {
            loginFragment.setPhone(phone);
            registerFragment.setPhone(phone);
        }
    }

    public int getLoginType() {
        return loginType;
    }
}
