/*
 * Robolectric tests that share a generated report image from the share preview screen. Each test
 * writes a small blue JPEG into the cache, registers the target app with the package manager,
 * opens the preview and taps one button of the share sheet it shows. For the SDK target, the test
 * reads the extras of the launched intent. For the two entry-screen targets, it builds the entry
 * activity from the captured intent, gives it a reply, and passes its result back to the preview,
 * whose toast reports the outcome. One test leaves the target uninstalled to reach the error path.
 */
package com.lormevio.accounting.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.shareBook.SharePreviewActivity;
import com.lormevio.accounting.third.QQEntryBaseActivity;
import com.lormevio.accounting.third.WBShareBaseActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** A report image is shared from the share preview to WeChat (SDK request), QQ and Weibo (entry screens). */
@RunWith(RobolectricTestRunner.class)
public class ShareReportTest {
    /**
     * Both are set anew in setUp for every test: the application context, and the absolute path
     * that the share intents must carry unchanged.
     */
    private Context context;
    private String reportPath;

    @Before
    public void setUp() throws Exception {
        // the app repeats a toast it has just shown only after two seconds (real time)
        Thread.sleep(2100);
        context = RuntimeEnvironment.getApplication();
        // A 120 by 200 bitmap of one colour is enough for the share code to read. A non-null
        // thumbnail made from it is asserted in the SDK test.
        Bitmap report = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
        report.eraseColor(Color.BLUE);
        File file = new File(context.getCacheDir(), "forms_pie.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            report.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        reportPath = file.getAbsolutePath();
    }

    /**
     * Builds the preview with the report path and expects it to show its share sheet at once. The
     * tap on targetId starts the share, and the preview is returned so its started activities and
     * results can be inspected.
     */
    private Activity openPreviewAndTap(int targetId) {
        Activity preview = Robolectric.buildActivity(SharePreviewActivity.class,
                SharePreviewActivity.createIntent(context, reportPath)).setup().get();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(targetId).performClick();
        return preview;
    }

    @Test
    public void reportGoesToWeChatAsImageRequest() {
        // Registers the target package so the share code finds it installed.
        install("com.tencent.mm", null);
        openPreviewAndTap(R.id.share_weixin);

        Intent toWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(toWeChat);
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // The extras are checked under the keys the SDK request writes: image path, chat scene and
        // thumbnail bytes.
        assertEquals(reportPath, toWeChat.getStringExtra("_wximageobject_imagePath"));
        assertEquals(SendMessageToWX.Req.WXSceneSession, toWeChat.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        assertNotNull(toWeChat.getByteArrayExtra("_wxobject_thumbdata"));
    }

    @Test
    public void reportGoesToQqThroughEntryScreen() {
        install("com.tencent.mobileqq", null);
        Activity preview = openPreviewAndTap(R.id.share_qq);
        // The preview starts the entry screen for a result. The captured intent is then used to
        // build that screen, as the system would.
        Intent entryIntent = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertEquals(QQEntryBaseActivity.class.getName(), entryIntent.getComponent().getClassName());

        Activity entry = Robolectric.buildActivity(QQEntryBaseActivity.class, entryIntent).setup().get();
        Intent toQq = shadowOf(entry).getNextStartedActivityForResult().intent;
        assertEquals("com.tencent.mobileqq", toQq.getPackage());
        assertEquals(reportPath, toQq.getStringExtra("imageLocalUrl"));

        // An error code of 0 in the returned data counts as success, and the entry screen
        // finishes. With no real activity stack, the test forwards its result to the preview by
        // hand.
        shadowOf(entry).receiveResult(toQq, Activity.RESULT_OK, new Intent().putExtra("key_error_code", 0));
        assertTrue(entry.isFinishing());
        shadowOf(preview).receiveResult(entryIntent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        assertEquals("\u5206\u4eab\u6210\u529f", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qqMissingEndsTheShareWithAnError() {
        // No install call here, so the target package is absent, and the entry screen is expected
        // to finish during setup.
        Activity preview = openPreviewAndTap(R.id.share_qq);
        Intent entryIntent = shadowOf(preview).getNextStartedActivityForResult().intent;
        Activity entry = Robolectric.buildActivity(QQEntryBaseActivity.class, entryIntent).setup().get();

        assertTrue(entry.isFinishing());
        shadowOf(preview).receiveResult(entryIntent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        assertEquals("\u5206\u4eab\u51fa\u9519", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportGoesToWeiboThroughEntryScreen() {
        Bundle meta = new Bundle();
        // Unlike the other targets, this package is installed with metadata under the SDK's
        // support key.
        meta.putInt("com.sina.weibo.sdk.SUPPORT_API", 10351);
        install("com.sina.weibo", meta);
        Activity preview = openPreviewAndTap(R.id.share_weibo);
        Intent entryIntent = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertEquals(WBShareBaseActivity.class.getName(), entryIntent.getComponent().getClassName());

        ActivityController<WBShareBaseActivity> controller = Robolectric.buildActivity(WBShareBaseActivity.class, entryIntent).setup();
        Activity entry = controller.get();
        // This entry screen starts the target without asking for a result, so it is read with
        // getNextStartedActivity, not the for-result variant.
        Intent toWeibo = shadowOf(entry).getNextStartedActivity();
        assertEquals("com.sina.weibo", toWeibo.getPackage());
        assertEquals(reportPath, toWeibo.getStringExtra("_weibo_message_image_imagePath"));

        // The reply reaches the live entry screen as a new intent rather than as an activity
        // result. Error code 0 leads it to finish with a result that the preview shows as success.
        controller.newIntent(new Intent().putExtra("_weibo_resp_errcode", 0));
        assertTrue(entry.isFinishing());
        shadowOf(preview).receiveResult(entryIntent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        assertEquals("\u5206\u4eab\u6210\u529f", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Registers a minimal package with the shadow package manager so lookups for it succeed.
     * metaData may be null when the target needs none.
     */
    private void install(String packageName, Bundle metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = metaData;
        shadowOf(context.getPackageManager()).installPackage(info);
    }
}
