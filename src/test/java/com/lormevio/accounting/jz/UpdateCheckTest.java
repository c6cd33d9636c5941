/*
 * Covers the app's update paths against a local API server that publishes releases and patches,
 * with file bodies served from a loopback HttpServer in each test. runJob handles jobs the app
 * queued: it asserts the job is pending, cancels it and calls the service's onHandleWork by
 * reflection. checkForUpdate runs the check through DownloadService and returns the
 * NotifyUpdateApkActivity intent it starts. The tests build the recorded activities and services
 * themselves, since Robolectric records starts without performing them.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.MineTab.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.BaseBuildInfo;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.tinker.CheckTinkerPatchService;
import com.lormevio.accounting.tinker.TinkerResultService;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tinker.lib.service.TinkerPatchForeService;
import com.tencent.tinker.lib.service.TinkerPatchService;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import adservice.AdServer;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Rule
    public final Screens screens = new Screens();

    @BeforeClass
    public static void startServer() {
        AdServer.start();
        String url = ApiServer.start();
        // One release, 4.10.0, published once for the whole class, so every test's check sees it.
        ApiServer.release("4.10.0", "账单更好找了", url + "apk/jz-4.10.0.apk", false, "2026-12-01", "新版本4.10.0");
    }

    @Test
    public void aNewerReleaseIsListedAndTheCheckOffersItsDownload() {
        User user = DataManager.getInstance().getUserService()
                .createNewUser(RuntimeEnvironment.getApplication()).blockingGet();
        JZApp.setCurrentUser(user);
        try (ActivityController<UpdateIntroduceActivity> controller =
                     Robolectric.buildActivity(UpdateIntroduceActivity.class).setup().visible()) {
            UpdateIntroduceActivity activity = controller.get();
            RecyclerView list = activity.findViewById(R.id.rv_introduce);
            // Up to 100 idle rounds until the release notes list has a row.
            for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
                idle();
            }
            assertEquals("新版本4.10.0", ((TextView) list.getChildAt(0).findViewById(R.id.tv_update_introduce)).getText().toString());
            // The intro screen shows its update button while a newer release exists.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_update).getVisibility());

            // the check runs while the app shows: it offers the newer version
            Intent offer = checkForUpdate();
            try (ActivityController<NotifyUpdateApkActivity> notify =
                         Robolectric.buildActivity(NotifyUpdateApkActivity.class, offer).setup()) {
                // The offer screen shows the version and the release's description from the
                // published release.
                assertEquals("发现新版本 4.10.0", ((TextView) notify.get().findViewById(R.id.tv_version)).getText().toString());
                assertEquals("账单更好找了", ((TextView) notify.get().findViewById(R.id.tv_message)).getText().toString());
            }
        }
    }

    @Test
    public void aPatchPublishedForThisBuildIsDownloadedAtTheStartAndItsResultHeard() throws Exception {
        // the patch file, on a file host of its own
        byte[] patch = "patch for 4.2.1".getBytes(StandardCharsets.UTF_8);
        HttpServer files = fileHost(patch);
        // The patch is published for this build's versionName and points at the local file host.
        ApiServer.publishPatch(BaseBuildInfo.versionName, "http://127.0.0.1:" + files.getAddress().getPort() + "/patch/1.apk");
        try {
            JZApp.setCurrentUser(null);
            // StartActivity is opened only so that it queues the jobs run below; each runJob
            // asserts its job is pending from the step before, so the order matters.
            screens.open(StartActivity.class, new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
            // the start's sync job, its patch check and the download each run as the system would run them
            runJob(SyncService.class, SyncService.SERVICE_JOB_ID, new Intent("ACTION_FORCE_SYNC"));
            runJob(CheckTinkerPatchService.class, CheckTinkerPatchService.jobId, new Intent());
            runJob(DownloadService.class, DownloadService.NOTIFICATION_ID, new Intent("ACTION_DOWNLOAD_FILE"));
            // The download lands under tinker_patch in filesDir; names ending .tmp or .tag are
            // skipped and the first remaining file is taken.
            File downloaded = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tinker_patch")
                    .listFiles((dir, name) -> !name.endsWith(".tmp") && !name.endsWith(".tag"))[0];
            assertEquals("patch for 4.2.1", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));

            // Tinker, installed at the start, binds its foreground service and hands the patch to its patch service, which
            // refuses it (this host's build has no signing certificate to check it by); the result goes to the result service
            assertEquals(TinkerPatchForeService.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
            // The second recorded service start is the patch service, which is then built and
            // started by hand.
            Intent patching = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(TinkerPatchService.class.getName(), patching.getComponent().getClassName());
            // startCommand(0, 1) delivers the intent with flags 0 and start id 1.
            Robolectric.buildService(TinkerPatchService.class, patching).create().startCommand(0, 1);
            Intent result = null;
            // Polls until the patch service has started another service, expected to be the result
            // service.
            for (int i = 0; i < 100 && result == null; i++) {
                idle();
                result = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            }
            assertNotNull(result);
            assertEquals(TinkerResultService.class.getName(), result.getComponent().getClassName());
            Robolectric.buildService(TinkerResultService.class, result).create().startCommand(0, 1);
            String heard = null;
            for (int i = 0; i < 100 && heard == null; i++) {
                idle();
                // Keeps the last message logged under the tinker tag in that round.
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("tinker")) {
                    heard = item.msg;
                }
            }
            assertNotNull(heard);
            // The message must report the failed patch and name the downloaded file's path.
            assertTrue(heard, heard.startsWith("apply tinker patch failed!") && heard.contains("isSuccess:false")
                    && heard.contains(downloaded.getAbsolutePath()));
        } finally {
            files.stop(0);
        }
    }

    @Test
    public void anUpdateDownloadedInTheBackgroundIsInstalledThroughTheAppsFileProvider() throws Exception {
        byte[] apk = "apk 4.10.0".getBytes(StandardCharsets.UTF_8);
        HttpServer files = fileHost(apk);
        String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/apk/jz-4.10.0.apk";
        Context context = RuntimeEnvironment.getApplication();
        try {
            // the update's download (its offer's 更新) runs while the app is away
            Robolectric.buildService(DownloadService.class).create().get().onHandleWork(new Intent("ACTION_DOWNLOAD_UPDATE_FORCE")
                    .putExtra("PARAM_APK_URL", url).putExtra("PARAM_UPDATE_DESC", "账单更好找了"));
            // The apk is expected in the apk folder of the external cache dir, named by
            // DownloadService.fileNameForUrl.
            File downloaded = new File(new File(context.getExternalCacheDir(), "apk"), DownloadService.fileNameForUrl(url));
            assertTrue(downloaded.isFile());

            // the notification's tap hands the installer the apk through the provider, readable
            Notification ready = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(downloaded.getPath(), 1);
            // The notification is found by tag, the downloaded file's path, and id 1; its content
            // intent is read back from Robolectric's saved copy.
            Intent install = shadowOf(ready.contentIntent).getSavedIntent();
            // The installer must get the apk as a FileProvider uri under the app's authority, with
            // read permission granted.
            assertEquals(FileProvider.getUriForFile(context, "com.lormevio.accounting.fileprovider", downloaded), install.getData());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

            // back in the app, the next check offers the downloaded apk, and 更新 starts its install
            ApiServer.release("4.10.0", "账单更好找了", url, false, "2026-12-01", "新版本4.10.0");
            JZApp.setCurrentUser(DataManager.getInstance().getUserService().createNewUser(context).blockingGet());
            // The app screen and the offer from a fresh check are open together, and the offer's
            // 更新 is tapped.
            try (ActivityController<UpdateIntroduceActivity> app = Robolectric.buildActivity(UpdateIntroduceActivity.class).setup();
                 ActivityController<NotifyUpdateApkActivity> offer = Robolectric.buildActivity(NotifyUpdateApkActivity.class, checkForUpdate()).setup()) {
                offer.get().findViewById(R.id.tv_update).performClick();
                Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // The install started from the offer must carry the same provider uri as the
                // notification's, again readable.
                assertEquals(install.getData(), installer.getData());
                assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            }
        } finally {
            files.stop(0);
        }
    }

    /** A file host of its own on the loopback, answering every path with these bytes. */
    private static HttpServer fileHost(byte[] body) throws IOException {
        // Port 0 lets the system pick a free port; callers read it back from getAddress().
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", exchange -> {
            // Every request gets status 200 and the same bytes, with their length as the content
            // length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        files.start();
        return files;
    }

    /** Runs the update check as the service does and returns the offer it opens. */
    private static Intent checkForUpdate() {
        Robolectric.buildService(DownloadService.class).create().get().onHandleWork(new Intent("ACTION_CHECK_UPDATE"));
        // Takes started activities one at a time over up to 100 idle rounds, skipping the others,
        // until the offer appears; none means an AssertionError.
        for (int i = 0; i < 100; i++) {
            idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && NotifyUpdateApkActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError("no update offered");
    }

    /** Runs a job the app handed to the job scheduler, as the system would (Robolectric keeps it pending). */
    public static void runJob(Class<? extends JobIntentService> type, int jobId, Intent work) throws Exception {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Fails with the service's name if the app did not queue the job under jobId.
        assertNotNull(type.getSimpleName(), shadowOf(scheduler).getPendingJob(jobId));
        // Cancelled so that the work is handled only by the direct call below.
        scheduler.cancel(jobId);
        // getDeclaredMethod needs onHandleWork declared on type itself; setAccessible lets a
        // protected method be called.
        Method handle = type.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(type).create().get(), work);
        // One idle round after the work, so results it posted to the main thread are delivered
        // before the caller goes on.
        idle();
    }
}
