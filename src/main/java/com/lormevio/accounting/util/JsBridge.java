/*
 * Exposes methods to JavaScript running in a WebView. Each @JavascriptInterface method can be
 * called by page script, and the WebView invokes it on a background thread, not the UI thread.
 * Calls that need the hosting screen check the held activity's type and do nothing when it is
 * another type. Other calls go through app-wide singletons for the current user, preferences, HTTP
 * and the event bus. Navigation requests become Intents started with FLAG_ACTIVITY_NEW_TASK.
 */
package com.lormevio.accounting.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.ChargeSavedEvent;
import com.lormevio.accounting.event.PostEvent;
import com.lormevio.accounting.jz.EndSummaryActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.WebActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class JsBridge {

    /**
     * Host screen, used for the type checks and as the context for preferences; it is set once at
     * construction.
     */
    private Activity activity;

    public JsBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String jzAppVersion() {
        return "4.2.1";
    }

    @JavascriptInterface
    public String jzFlavor() {
        return "sqjz";
    }

    @JavascriptInterface
    public String jzSource() {
        return AppUtils.getSourceString(JZApp.getAppContext());
    }

    @JavascriptInterface
    public String jzUserId() {
        // Reads the current user on each call, so the page sees a user switch without a new
        // bridge.
        return JZApp.getCurrentUser().getUserId();
    }

    @JavascriptInterface
    public String jzChannel() {
        return AppUtils.getSourceInfo(JZApp.getAppContext()).getChannel();
    }

    @JavascriptInterface
    public void goToActivity(String className) {
        // Only names starting with "jz" are launched, resolved under the app package, so
        // "jz.MainActivity" becomes "com.lormevio.accounting.jz.MainActivity". The application
        // context needs FLAG_ACTIVITY_NEW_TASK to start an activity, and an unknown class is
        // logged instead of thrown back into JavaScript.
        if (className.startsWith("jz")) {
            try {
                Context ctx = JZApp.getAppContext();
                String activityClassName = "com.lormevio.accounting." + className;
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClassName(ctx, activityClassName);
                ctx.startActivity(intent);
            } catch (Exception e) {
                new Logger().d("js jump native: activity not found!->" + className);
            }
        } else
            new Logger().d("activity name is wrong");
    }

    @JavascriptInterface
    public void goToActivity2(String url) {
        try {
            Context context = JZApp.getAppContext();
            // Every occurrence of "pkg" in the trimmed URL is replaced with the host's package
            // name before AppUtils.parseIntent turns it into an Intent.
            Uri uri = Uri.parse(url.trim().replace("pkg", activity.getPackageName()));
            Intent intent = AppUtils.parseIntent(context, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            new Logger().d("js jump native: activity not found!->" + url);
        }
    }

    @JavascriptInterface
    public void goToActivityForResult(String url) {
        // The refresh flag is set before launching, so it stays set even when the launch fails.
        // The Intent is then started with plain startActivity.
        if (activity instanceof WebActivity) {
            ((WebActivity) activity).setNeedsRefresh(true);
        }
        try {
            Uri uri = Uri.parse(url);
            Intent intent = AppUtils.parseIntent(activity, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            new Logger().d("js jump native: activity not found!->" + url);
        }
    }

    @JavascriptInterface
    public void doShare() {
        // Only WebActivity and EndSummaryActivity take a full-page capture; other hosts ignore the
        // call.
        if (activity instanceof WebActivity) {
            WebActivity webActivity = (WebActivity) activity;
            webActivity.captureFullPage();
        } else if (activity instanceof EndSummaryActivity) {
            EndSummaryActivity summaryActivity = (EndSummaryActivity) activity;
            summaryActivity.captureFullPage();
        }

    }

    @JavascriptInterface
    public void share(String data) {
        if (activity instanceof WebActivity) {
            WebActivity webActivity = (WebActivity) activity;

            webActivity.handleJsShare(data);
        }
    }

    @JavascriptInterface
    public void shareScreenshot(String data) {
        if (activity instanceof WebActivity) {
            WebActivity webActivity = (WebActivity) activity;

            webActivity.captureViewport(data);
        }
    }

    @JavascriptInterface
    public void configShare(String data) {
        if (activity instanceof WebActivity) {
            WebActivity webActivity = (WebActivity) activity;

            webActivity.setShareData(data);
        }
    }

    @JavascriptInterface
    public void showLoadingDialog() {
        if (activity instanceof EndSummaryActivity) {
            EndSummaryActivity summaryActivity = (EndSummaryActivity) activity;
            summaryActivity.showLoading();
        }
    }

    @JavascriptInterface
    public int getAccountDays() {
        // The start time is stored per user as epoch milliseconds under "SP_START_DATE" plus the
        // user id; -1 marks that none is stored.
        long start = UserPrefs.getLong(activity, "SP_START_DATE" + JZApp.getCurrentUser().getUserId(), -1);
        if (start != -1) {
            long delta = new Date().getTime() - start;
            // Counts whole days by integer division, so 2.5 days (216,000,000 ms) gives 2. A
            // missing start, or one not in the past, gives -1.
            if (delta > 0) {
                return (int) ((delta) / (24 * 60 * 60 * 1000));
            }
        }
        return -1;
    }

    @JavascriptInterface
    public void getAccountHelpData(String data) {
        if (activity instanceof WebActivity) {
            WebActivity webActivity = (WebActivity) activity;

            webActivity.shareFromText(data);
        }
    }

    @JavascriptInterface
    public int getDateRangeHasAnalyseData(String startDate, String endDate) {
        try {
            // Blocks on the charge service. Any failure is logged and returned to the page as -3
            // instead of being thrown.
            return DataManager.getInstance().getChargeService().getDateRangeAnalyseChargeCount(JZApp.getAppContext(), JZApp.getCurrentUserId(), startDate, endDate).blockingGet();
        } catch (Exception e) {
            new Logger().d("JSInterface getDateRangeAnalyseChargeCount failed!", e);
            return -3;
        }
    }

    @JavascriptInterface
    public float getDateRangeAnalysedPercent(String startDate, String endDate) {
        try {
            // Uses the same blocking call and -3 failure value as getDateRangeHasAnalyseData,
            // returned as a float.
            return DataManager.getInstance().getChargeService().getDateRangeAnalysedPercent(JZApp.getAppContext(), JZApp.getCurrentUserId(), startDate, endDate).blockingGet();
        } catch (Exception e) {
            new Logger().d("JSInterface getDateRangeAnalysedPercent failed!", e);
            return -3;
        }
    }

    @JavascriptInterface
    public boolean isUserRegistered() {
        return JZApp.getCurrentUser().isUserRegistered();
    }

    @JavascriptInterface
    public void loadNewActivity() {
        JZApp.getEBus().post(new ChargeSavedEvent());
    }

    @JavascriptInterface
    public void setShareBtnVisibility(String visibility) {
        if (activity != null && activity instanceof WebActivity) {
            WebActivity webActivity = (WebActivity) activity;
            // Boolean.valueOf is true only for "true" in any letter case; anything else, null
            // included, hides the button.
            webActivity.setShareVisible(Boolean.valueOf(visibility));
        }
    }

    @JavascriptInterface
    public void setShareMsgData(String title, String msgContent) {
        if (activity != null && activity instanceof WebActivity) {
            WebActivity webActivity = (WebActivity) activity;
            webActivity.setShareInfo(title, msgContent);
        }
    }

    /**
     * 获取本地保存数据
     */
    @JavascriptInterface
    public String getSpData(String key, String defaultValue) {
        // Keys share the native preference store, so values written here are seen by native code
        // that reads the same key.
        return UserPrefs.getString(activity, key, defaultValue);
    }

    /**
     * 保存 sp数据
     */
    @JavascriptInterface
    public void setSpData(String key, String value) {
        UserPrefs.putString(activity, key, value);
        // Writing this one key also notifies native listeners with a "winMoney" event.
        if ("sp_win_money".equals(key)) {
            JZApp.getEBus().post(new PostEvent("winMoney"));
        }
    }

    @JavascriptInterface
    public void postEvent(String act) {
        JZApp.getEBus().post(new PostEvent(act));
    }

    @JavascriptInterface
    public void updateTitleWithTitle(final String title) {
        if (activity != null && activity instanceof WebActivity) {
            // Posted to the UI handler because bridge calls arrive off the main thread and setting
            // the title changes a view.
            JZApp.getDefaultUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    ((WebActivity) activity).setTitle(title);
                }
            });

        }
    }

    @JavascriptInterface
    public void saveWebImg(String url) {
        try {
            Context context = JZApp.getAppContext();
            // execute downloads synchronously on the bridge's calling thread. A non-success
            // response does nothing and shows no message.
            Request request = new Request.Builder().url(url).get().build();
            Response response = JZApp.getOkHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                // The file name is fixed, so each save overwrites the previous download in the
                // external cache.
                String path = context.getExternalCacheDir() + File.separator + "jz_web_img.png";
                File file = new File(path);
                FileOutputStream fos = new FileOutputStream(file);
                ResponseBody body = response.body();
                if (body != null) {
                    InputStream is = body.byteStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, read);
                    }
                    fos.flush();
                    AppUtils.closeQuietly(is);
                    AppUtils.closeQuietly(fos);
                }
                Uri uri = AppUtils.getFileUri(context, file);
                try {
                    // Copies the file into the media store. A FileNotFoundException only prints
                    // its trace, and the scan broadcast and success toast still follow.
                    MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), path, null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                ToastUtil.makeText(JZApp.getAppContext(), "图片保存成功", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            new Logger().d("saveWebImg failed->", e);
        }
    }
}
