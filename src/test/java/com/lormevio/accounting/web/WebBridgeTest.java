/*
 * Opens the web screen on a local page and calls the JavaScript object that screen registers under
 * the name android, the way page script would. Every test gets that object from openPage and then
 * reads the next started intent from the Robolectric application shadow. The tests cover opening
 * an app screen by class name, opening one through an intent link, sharing a link through the
 * share dialog, and starting nothing for a class outside the app.
 */
package com.lormevio.accounting.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.WebActivity;
import com.lormevio.accounting.jz.shareBook.JoinShareBooksActivity;
import com.lormevio.accounting.util.JsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A page in the web screen calls the app through the "android" JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

    /**
     * Starts WebActivity with the page URL and title extras, checks which URL the WebView loaded,
     * and returns the bridge object that the activity attached to it.
     */
    private JsBridge openPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("WEBPAGE_URL", "http://127.0.0.1/app/help.html")
                .putExtra("WEBPAGE_TITLE", "help");
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.alipay_web_view);
        // Only the part before the first ? is compared, so query parameters the activity adds to
        // the URL do not fail the check.
        assertEquals("http://127.0.0.1/app/help.html", shadowOf(webView).getLastLoadedUrl().split("\\?")[0]);
        return (JsBridge) shadowOf(webView).getJavascriptInterface("android");
    }

    @Test
    public void pageOpensAppScreen() {
        // The class name is given relative to the app package, yet the started component carries
        // the full com.lormevio.accounting class name.
        openPage().goToActivity("jz.shareBook.JoinShareBooksActivity");

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(JoinShareBooksActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void pageOpensAppScreenByIntentLink() {
        // The link names the package pkg, but the test still expects the app's own screen to
        // start, with the S.PARAM_CODE string extra carried over as PARAM_CODE.
        openPage().goToActivity2("intent:#Intent;component=pkg/.jz.shareBook.JoinShareBooksActivity;S.PARAM_CODE=abc;end");

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(JoinShareBooksActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("abc", started.getStringExtra("PARAM_CODE"));
    }

    @Test
    public void pageSharesALinkToWeChat() {
        // Registering a package named com.tencent.mm with the shadow package manager makes the
        // share target appear installed.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);

        // The argument is a JSON string holding title, content, image and url, and the image is
        // left empty here.
        openPage().share("{\"title\":\"Budget tips\",\"content\":\"Five ways\",\"image\":\"\",\"url\":\"http://127.0.0.1/app/tips.html\"}");
        // The share call shows a dialog, and clicking its share_weixin option sends the link to
        // the installed package.
        ShadowDialog.getLatestDialog().findViewById(R.id.share_weixin).performClick();

        Intent toWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        assertEquals("http://127.0.0.1/app/tips.html", toWeChat.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertEquals("Budget tips", toWeChat.getStringExtra("_wxobject_title"));
    }

    @Test
    public void pageCannotOpenScreensOutsideTheApp() {
        // A class name outside the app must start nothing, so no started intent is recorded.
        openPage().goToActivity("android.settings.Settings");

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
