/*
 * Hosts one web page in a WebView and links it to native sharing; the URL, title and flags come
 * from the launching intent. onCreate reads the extras, configures the WebView and registers a
 * JavaScript bridge named "android". After that, page scripts and the toolbar share button drive
 * the public methods: share data arrives as JSON, and screenshots are drawn from the WebView into
 * a downscaled bitmap, saved as a JPEG and handed to a share dialog or intent. Native code answers
 * the page by loading javascript: URLs. The fields shareData, title, description and commentTab
 * carry state between these paths.
 */
package com.lormevio.accounting.jz;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.BuildConfig;
import com.lormevio.accounting.BuildFlags;
import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.ShareDialog2;
import com.lormevio.accounting.dialog.ShareDialog3;
import com.lormevio.accounting.event.SelectionHolder;
import com.lormevio.accounting.ui.ContentLoadingSmoothProgressBar;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.JsBridge;
import com.lormevio.accounting.util.ToastUtil;
import com.jsoniter.JsonIterator;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;
import com.belnorex.yysharelib.ShareHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WebActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "WebActivity";

    /**
     * Keys for intent extras; shareWebPage and onActivityResult read them back from getIntent(),
     * and the literal "WEBPAGE_URL" used there equals URL_KEY.
     */
    public static final String TITLE_KEY = "WEBPAGE_TITLE";

    public static final String DRAW_KEY = "WEBPAGE_DRAW";

    public static final String URL_KEY = "WEBPAGE_URL";

    public static final String SHARE_KEY = "WEBPAGE_SHARE";

    public static final String CONTENT_KEY = "WEBPAGE_CONTENT";

    public static final String IMAGE_KEY = "WEBPAGE_IMAGE";

    private static final int PROGRESS_COMPLETE = 100;

    /**
     * Always equals BuildFlags.testBuild, because "& true" leaves a boolean unchanged.
     */
    private static final boolean DEBUG = BuildFlags.testBuild & true;

    private WebView webView;

    private Toolbar toolbar;

    private boolean shareEnabled = false;

    private String url;

    private String title;

    /**
     * Holds a JSON array string, or null. onClick uses it to choose between ShareDialog2 and
     * shareWebPage, and onActivityResult only pushes channel codes to the page when it is
     * non-null.
     */
    private String shareData;

    /**
     * Time in milliseconds of the last accepted shareWebPage call, used to ignore repeated taps
     * within 2000 ms.
     */
    private long lastShareTime = 0;

    /**
     * Index from the last SelectionHolder event; -1 means no pending comment-tab switch, and only
     * 0 is acted on when loading completes.
     */
    private int commentTab = -1;

    /**
     * True only when the DRAW_KEY extra is the exact string "true"; it changes WebView drawing in
     * onCreate and the script run in onResume.
     */
    private boolean drawFullPage;

    private WebSettings webSettings;

    /**
     * Fixed path of the last saved screenshot, written in saveAndShare and read by its success
     * handler.
     */
    private String sharePath = null;

    private boolean needsRefresh;

    /**
     * Set through setShareInfo; when non-empty it replaces the intent's content in shareWebPage.
     */
    private String description;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run first: drawFullPage, url and title are all needed by the steps below.
        readIntentExtras(getIntent());

        // The whole-document draw mode has to be enabled before any WebView is created, so this
        // comes before setContentView inflates the layout; it lets captureFullPage draw content
        // outside the visible area.
        if (drawFullPage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }

        setContentView(R.layout.activity_web);

        initViews();

        webSettings = webView.getSettings();
        webSettings.setAppCacheEnabled(false);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        // With multiple windows enabled, the WebView calls ChromeClient.onCreateWindow for
        // window.open and target links instead of loading them in place.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());
        webView.setDownloadListener(new DownloadHandler());
        // Page scripts reach native code as window.android; the help-share script in shareWebPage
        // relies on this name.
        webView.addJavascriptInterface(new JsBridge(this), "android");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        webView.loadUrl(url);

        // A SelectionHolder event records its index and reloads the current page;
        // ChromeClient.onProgressChanged then acts on commentTab once the reload reaches 100.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof SelectionHolder && url != null) {
                    commentTab = ((SelectionHolder) o).index;
                    webView.loadUrl(url);
                }
            }
        }));
    }

    public void handleJsShare(String json) {
        // A JSON array is kept as shareData and shown in ShareDialog2, and an object's title,
        // content, image and url fields feed ShareDialog3. Any other JSON type does nothing and
        // leaves shareData as it was.
        Any deserialize = JsonIterator.deserialize(json);
        ValueType valueType = deserialize.valueType();
        if (ValueType.ARRAY.equals(valueType)) {
            shareData = json;
            showShareDialog();
        } else if (ValueType.OBJECT.equals(valueType)) {
            String title = deserialize.get("title").toString();
            String content = deserialize.get("content").toString();
            String image = deserialize.get("image").toString();
            String url = deserialize.get("url").toString();
            ShareDialog3 shareDialog3 = new ShareDialog3(this, title, content, url, image);
            shareDialog3.initWebShare();
            shareDialog3.showFromActivity(this);
        }
    }

    private void showShareDialog() {
        ShareDialog2 shareDialog = new ShareDialog2(this, shareData);
        shareDialog.showFromActivity(this);
    }

    public void setShareData(String json) {
        // Only an array is kept; any other JSON clears shareData, so the share button falls back
        // to shareWebPage.
        Any deserialize = JsonIterator.deserialize(json);
        ValueType valueType = deserialize.valueType();
        if (ValueType.ARRAY.equals(valueType)) {
            shareData = json;
        } else {
            shareData = null;
        }
    }

    public void captureViewport(final String json) {
        // The work is posted to the UI handler so the WebView is read and drawn on the main
        // thread; the progress dialog is dismissed later by saveAndShare's subscribers.
        showProgressDialog();
        JZApp.getDefaultUIHandler().post(new Runnable() {
            @Override
            public void run() {
                Any deserialize = JsonIterator.deserialize(json);
                String callback = deserialize.get("callback").toString();
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // The JSON values are in page pixels and are multiplied by screen density. For
                // example, with density 3, startY 100 becomes y 300.
                float x = deserialize.get("startX").toFloat() * metrics.density;
                float y = deserialize.get("startY").toFloat() * metrics.density;
                double width = deserialize.get("width").toDouble() * metrics.density;
                double height = deserialize.get("height").toDouble() * metrics.density;
                float scale = 1;
                // The RGB_565 bitmap costs 2 bytes per pixel and is capped at 30% of the maximum
                // heap. With a 256 MB heap (about 80.5M bytes allowed), a 1080x50000 region needs
                // 108M bytes, so scale = sqrt(108/80.5), about 1.158, giving roughly 932x43170
                // pixels.
                long maxMemory = Runtime.getRuntime().maxMemory();
                long possibleSize = (long) (height * width * 2);
                double safeSize = maxMemory * 0.3;
                if (possibleSize > safeSize) {
                    scale = (float) Math.sqrt(possibleSize / safeSize);
                }
                Bitmap bitmap = Bitmap.createBitmap((int) (width / scale), (int) (height / scale), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                Matrix matrix = new Matrix();
                // Scale first, then translate by the scaled offset, so the requested region's
                // top-left corner lands at the bitmap origin.
                matrix.postScale(1 / scale, 1 / scale);
                matrix.postTranslate(-x / scale, -y / scale);
                canvas.setMatrix(matrix);
                webView.draw(canvas);
                // The page's callback script runs right after drawing, before the file is saved.
                if (!TextUtils.isEmpty(callback)) {
                    webView.loadUrl("javascript:" + callback);
                }
                saveAndShare(bitmap);
            }
        });
    }

    public void captureFullPage() {
        showProgressDialog();
        JZApp.getDefaultUIHandler().post(new Runnable() {
            @Override
            public void run() {
                // The content height is given in page units, so it is multiplied by the WebView
                // scale to get view pixels; the width is the view's own width.
                int contentHeight = (int) (webView.getScale() * webView.getContentHeight());
                int contentWidth = webView.getWidth();
                float scale = 1;
                long maxMemory = Runtime.getRuntime().maxMemory();
                // Uses the same 30%-of-heap budget as captureViewport, but with no translation, so
                // the capture starts at the top of the document.
                long possibleSize = contentHeight * contentWidth * 2;
                double safeSize = maxMemory * 0.3;
                if (possibleSize > safeSize) {
                    scale = (float) Math.sqrt(possibleSize / safeSize);
                }
                Bitmap bitmap = Bitmap.createBitmap((int) (contentWidth / scale), (int) (contentHeight / scale), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                Matrix matrix = new Matrix();
                matrix.postScale(1 / scale, 1 / scale);
                canvas.setMatrix(matrix);
                webView.draw(canvas);
                saveAndShare(bitmap);
            }
        });
    }

    private void saveAndShare(final Bitmap bitmap) {
        addDisposable(Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
                // The same file under the external cache dir is overwritten on every capture, and
                // sharePath keeps it for the success handler.
                sharePath = asContext().getExternalCacheDir() + "/camera" + "/web_share.jpg";
                File file = new File(sharePath);
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                FileOutputStream outputStream = null;
                boolean result = false;
                try {
                    outputStream = new FileOutputStream(file);
                    // JPEG at quality 90; result is compress's return value and becomes the
                    // Single's value.
                    result = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                } catch (FileNotFoundException fe) {
                    emitter.onError(fe);
                } finally {
                    try {
                        if (bitmap != null) {
                            // The bitmap is recycled only after compress has written it, then the
                            // media scanner is told about the file.
                            bitmap.recycle();
                        }
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(sharePath))));
                        if (outputStream != null) {
                            outputStream.flush();
                            outputStream.close();
                        }
                        emitter.onSuccess(result);
                    } catch (IOException e) {
                        emitter.onError(e);
                    }
                }
            }
        }).compose(JZApp.workerSIOThreadChange()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                onSaved((Boolean) o);
            }

            // Dismisses the progress dialog, then either opens ShareDialog3 with the image path or
            // sends the image through an explicit share intent, depending on
            // BuildConfig.TRACKING_ENABLED.
            public void onSaved(Boolean saved) throws Exception {
                dismissProgress();
                if (BuildConfig.TRACKING_ENABLED) {
                    new ShareDialog3(WebActivity.this, sharePath, new ShareDialog3.ShareListener() {
                        @Override
                        public void onShare(int index) {
                        }
                    }).showFromActivity(WebActivity.this);
                } else {
                    shareImageToWeChat(sharePath);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // On error only the progress dialog is closed; no message is shown.
                dismissProgress();
            }
        }));
    }

    public void setNeedsRefresh(boolean needRefresh) {
        this.needsRefresh = needRefresh;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Full-page-draw pages are always told to close their share page on resume. Other pages
        // reload their data only once after setNeedsRefresh(true), because the flag is cleared
        // here.
        if (drawFullPage) {
            webView.loadUrl("javascript:indexPage.closeSharePage()");
        } else {
            if (needsRefresh) {
                webView.loadUrl("javascript:indexPage.regetData()");
                needsRefresh = false;
            }
        }
    }

    private void shareImageToWeChat(String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The intent targets a fixed component of another app's package and is then wrapped in a
        // chooser titled with a fixed string.
        intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
        String uri = "file:///" + path;
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_TITLE, "分享到微博");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        startActivity(Intent.createChooser(intent, "分享方式"));
    }

    private void readIntentExtras(Intent intent) {
        if (intent != null) {
            title = intent.getStringExtra(TITLE_KEY);
            url = intent.getStringExtra(URL_KEY);
            shareEnabled = intent.getBooleanExtra(SHARE_KEY, false);
            drawFullPage = "true".equals(intent.getStringExtra(DRAW_KEY));
        }
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Runs after readIntentExtras, so url is already known when deciding whether to hide the
        // share button.
        hideShareIfNeeded();

        // useImmersiveStatusBar always returns false in this class, so the status-bar padding is
        // never applied here.
        if (useImmersiveStatusBar()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);
        // Falls back to the app name when the intent gives no title; ChromeClient.onReceivedTitle
        // replaces it once the page reports its own.
        setTitle(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title);

        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        webView = (WebView) findViewById(R.id.alipay_web_view);

        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }

    private void hideShareIfNeeded() {
        if ((url != null && url.endsWith("prize/index.html")) || BuildConfig.HIDE_SOCIAL_ENTRIES) {
            findViewById(R.id.share).setVisibility(View.GONE);
        }
    }

    private void setupToolbar(Toolbar toolbar) {
        // Turns on the up arrow and clears the action bar title.
        getDelegate().setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and only leaves the activity when there is
        // none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                finish();
                break;
            case R.id.share:
                // Array share data set by the page takes priority; otherwise the page is shared
                // using its intent extras.
                if (shareData != null) {
                    showShareDialog();
                } else {
                    shareWebPage();
                }
                break;
            default:
                break;
        }
    }

    public void setShareVisible(final boolean visible) {
        // Posted to the UI handler so the view change happens on the main thread, whatever thread
        // calls this.
        JZApp.getDefaultUIHandler().post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.share).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void setShareInfo(String title, String description) {
        this.title = title;
        this.description = description;
    }

    private void shareWebPage() {
        // Taps less than 2000 ms after the last accepted one are ignored, and the timestamp only
        // updates when a share goes ahead.
        if (System.currentTimeMillis() - lastShareTime > 2000) {
            lastShareTime = System.currentTimeMillis();

            Intent intent = getIntent();
            String title = intent.getStringExtra(WebActivity.TITLE_KEY);
            String content = intent.getStringExtra(WebActivity.CONTENT_KEY);
            String url = intent.getStringExtra(WebActivity.URL_KEY);
            String image = intent.getStringExtra(WebActivity.IMAGE_KEY);
            if (TextUtils.isEmpty(content)) {
                content = title;
            }
            // Only the http and https forms of one activity path prefix are rewritten.
            if (url.startsWith("https://web.example/app/activity/") || url.startsWith("http://web.example/app/activity/")) {
                //replace index.html with share.html
                url = url.replace("index.html", "share.html");
            }

            // Values set at runtime (the page title from onReceivedTitle or setShareInfo, and
            // description) take precedence over the intent extras.
            title = TextUtils.isEmpty(this.title) ? title : this.title;
            content = TextUtils.isEmpty(this.description) ? content : this.description;

            EventTracker.trackEvent(this, "webview_share", "网页分享", "url", url);
            // For this fixed title the share goes through the page: the script passes the content
            // of the page's meta desc to getAccountHelpData on the bridge. shareFromText has a
            // preset branch for the same string.
            if ("帮助与反馈".equals(title)) {
                webView.loadUrl("javascript:window.android.getAccountHelpData(document.getElementsByTagName('meta')['desc'].getAttribute(\"content\"));");
            } else {
                ShareDialog3 shareDialog3 = new ShareDialog3(this, title, content, url, image);
                shareDialog3.initWebShare();
                shareDialog3.showFromActivity(this);
            }
        }
    }

    public void shareFromText(String defShare) {
        String title, content, url;
        // The fixed help title gets a preset title, content and the intent URL. Otherwise the
        // input is split on "|" as title|content|url; for example "A|B|C" gives title A, content B
        // and url C, while "A|B" leaves all three null.
        if ("帮助与反馈".equals(defShare)) {
            url = getIntent().getStringExtra("WEBPAGE_URL");
            title = "示例应用帮助与反馈";
            content = "记账指南，都在这里了~";
        } else {
            String[] infos = defShare.split("\\|");
            if (infos.length == 3) {
                url = infos[2];
                content = infos[1];
                title = infos[0];
            } else {
                url = null;
                content = null;
                title = null;
            }
        }
        ShareDialog3 shareDialog3 = new ShareDialog3(this, title, content, url, null);
        shareDialog3.initWebShare();
        shareDialog3.showFromActivity(this);
    }

    private String appendUserParams(String url) {
        Uri uri = Uri.parse(url);
        // Appends the user id, client type, device id and mobile number as query parameters;
        // Uri.Builder encodes each value.
        uri = uri.buildUpon()
                .appendQueryParameter("cuserId", JZApp.getCurrentUser().getUserId())
                .appendQueryParameter("client_type", "Android")
                .appendQueryParameter("client_code", AppUtils.getAndroidId(this))
                .appendQueryParameter("mobile", JZApp.getCurrentUser().getMobileNo())
                .build();
        return uri.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ShareHelper.handleActivityResult(requestCode, resultCode, data, new ShareHelper.ShareCallback() {
            @Override
            public void onShareResult(int channel, int result) {
                // urlIsShare is true whenever the activity was launched with a non-empty URL; it
                // only decides whether tracking events are sent.
                String contentUrl = getIntent().getStringExtra("WEBPAGE_URL");
                boolean urlIsShare = false;
                if (!TextUtils.isEmpty(contentUrl)) {
                    urlIsShare = true;
                }
                // Result 0 is success, 1 is cancel and 2 is error; any other value is only logged.
                if (result == 0) {
                    if (shareData != null) {
                        // When the page supplied share data, the channel index is mapped to the
                        // code the page expects: 0 to '1', 1 to '2', 2 to '0', 3 to '4'.
                        switch (channel) {
                            case 0:
                                webView.loadUrl("javascript:window.indexPage.appPushCode('1')");
                                break;
                            case 1:
                                webView.loadUrl("javascript:window.indexPage.appPushCode('2')");
                                break;
                            case 2:
                                webView.loadUrl("javascript:window.indexPage.appPushCode('0')");
                                break;
                            case 3:
                                webView.loadUrl("javascript:window.indexPage.appPushCode('4')");
                                break;
                            default:
                                break;
                        }
                    }
                    // Reports the share for the current url, which may differ from the intent's
                    // URL if the page navigated; the result is not observed.
                    JZApp.getJzNetApi().reportShare(url)
                            .compose(JZApp.workerSIOThreadChange())
                            .subscribe();
                    ToastUtil.makeText(asContext(), "分享成功", Toast.LENGTH_SHORT)
                            .show();
                    if (urlIsShare) {
                        EventTracker.trackEvent(asContext(), "webview_share_ok", "网页分享成功", "url", contentUrl);
                    }
                } else {
                    if (result == 2) {
                        ToastUtil.makeText(asContext(), "分享出错", Toast.LENGTH_SHORT).show();
                        if (urlIsShare) {
                            EventTracker.trackEvent(asContext(), "webview_share_fail", "网页分享失败", "url", contentUrl);
                        }
                    } else {
                        if (result == 1) {
                            ToastUtil.makeText(asContext(), "分享取消", Toast.LENGTH_SHORT).show();
                            if (urlIsShare) {
                                EventTracker.trackEvent(asContext(), "webview_share_fail", "网页分享失败", "url", contentUrl);
                            }
                        } else {
                            Log.e("share", "???????");
                        }
                    }
                }
            }
        });
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        //关闭都要调用removeAllViews,然后再destroy
        ((ViewGroup) webView.getParent()).removeAllViews();
        // The WebView is detached from its parent before destroy.
        webView.removeAllViews();
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void finish() {
        try {
            // Empties the content view under the decor before finishing; with swipe-back on, the
            // content sits one level deeper. Failures are logged and finish still proceeds.
            View decorView = getWindow().getDecorView();
            ViewGroup rootView = (ViewGroup) ((ViewGroup) decorView).getChildAt(0);
            if (isSwipeBackEnabled()) {
                ((ViewGroup) rootView.getChildAt(0)).removeAllViews();
            } else {
                rootView.removeAllViews();
            }
        } catch (Exception e) {
            logger.d("webActivity finish removeChildViews failed! ", e);
        }
        super.finish();
    }

    @Override
    public boolean useImmersiveStatusBar() {
        return false;
    }

    @Override
    public boolean isImmersive() {
        return false;
    }

    /**
     * Intercepts navigation: tel links are dialed, and non-http schemes go to openBrowser.
     * Returning false, including when openBrowser returns false, lets the WebView load the URL
     * itself.
     */
    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            if (AppUtils.isTelLink(url)) {
                AppUtils.dialPhone(asContext(), url);
                handled = true;
            } else if (!url.startsWith("http") && AppUtils.openBrowser(asContext(), url)) {
                handled = true;
            }
            return handled;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }

    private class ChromeClient extends WebChromeClient {

        /**
         * Looked up lazily the first time a page reaches 100% and reused afterwards.
         */
        ContentLoadingSmoothProgressBar progressBar;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == PROGRESS_COMPLETE) {
                if (progressBar == null)
                    progressBar = (ContentLoadingSmoothProgressBar) findViewById(R.id.progress_bar);
                if (progressBar != null)
                    progressBar.hide();
                // A pending SelectionHolder index of 0 switches the page to new comments once,
                // then resets to -1.
                if (commentTab == 0) {
                    webView.loadUrl("javascript:indexPage.changeComments('new')");
                    commentTab = -1;
                }
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // The page title is always stored for sharing, but the toolbar shows the app name
            // instead when the SHARE_KEY extra was true.
            WebActivity.this.title = title;
            setTitle(shareEnabled ? getResources().getString(R.string.app_name) : WebActivity.this.title);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The child WebView is attached to the requesting view and passed back through the
            // transport message, which must be sent for the page to receive it.
            WebView newWebView = new WebView(WebActivity.this);
            view.addView(newWebView);

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();

            // Any URL the child window navigates to is opened with ACTION_VIEW outside this
            // activity; returning true keeps the child from loading it, and failures to start an
            // activity are ignored.
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                    try {
                        WebActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                    }
                    return true;
                }
            });

            return true;
        }
    }

    /**
     * Downloads are not handled in-app; the URL is passed to ACTION_VIEW for another app to open.
     */
    private class DownloadHandler implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }
}
