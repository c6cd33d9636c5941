/*
 * Application-wide state for the accounting app, kept in static fields and built lazily on first
 * request. onCreate stores the application context first, resets the user and the pending link,
 * and sets up the patch manager, skins, feature gates and ads. The getters then create and cache
 * the main-thread Handler, a single-thread worker scheduler, the jsoniter config with its Date
 * codecs, the OkHttp client and the Retrofit API built on both. The API interceptor and the
 * delayed sync read the current user and stored preferences at call time, so they rely on onCreate
 * having set the context.
 */
package com.lormevio.accounting.jz;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.belnorex.yyad.AdManager;
import com.jsoniter.spi.Config;
import java.util.Date;
import java.text.ParseException;
import java.io.IOException;
import com.lormevio.accounting.util.DateUtils;
import com.jsoniter.spi.JsoniterSpi;
import com.jsoniter.spi.DecodingMode;
import com.jsoniter.output.EncodingMode;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.SyncService2;
import com.lormevio.accounting.net.ApiService;
import com.lormevio.accounting.net.JsoniterConverterFactory;
import com.lormevio.accounting.util.FeatureGate;
import com.lormevio.accounting.util.JZAdAdapter;
import com.lormevio.accounting.util.PriorityThreadFactory;
import com.lormevio.accounting.util.RxBus;
import com.lormevio.accounting.util.SkinAttributes;
import com.lormevio.accounting.util.UserPrefs;
import com.lormevio.accounting.tinker.TinkerManager;
import com.skin.core.SkinManager;
import com.tencent.tinker.entry.DefaultApplicationLike;
import com.tencent.tinker.loader.shareutil.ShareConstants;
import com.tencent.tinker.loader.shareutil.ShareIntentUtil;
import com.squareup.leakcanary.RefWatcher;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import io.reactivex.FlowableTransformer;
import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * The Application: holds the current user, the event bus, the shared schedulers, the network
 * client and the jsoniter config, all reached through static members.
 */
public class JZApp extends Application {
    /** Delay after the last data change before a sync is started. */
    private static final long DELAY_SYNC_MILLIS = 3000L;

    /**
     * Set at the start of onCreate; until then getApiBaseUrl and the request interceptor skip
     * their preference lookups.
     */
    private static Context appContext;
    /**
     * volatile so the unlocked first check in getCurrentUser sees a user published by another
     * thread.
     */
    private static volatile User currentUser;
    private static Uri pendingUri;
    private static final RxBus eBus = new RxBus();
    private static Handler defaultUIHandler;
    private static Scheduler workerScheduler;
    private static Config jsoniterConfig;
    private static OkHttpClient okHttpClient;
    private static ApiService jzNetApi;
    private static String jzNetApiUrl;
    /**
     * The sync runnable now posted to the main handler, or null; read and written only under the
     * JZApp class lock.
     */
    private static Runnable delaySyncTask;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // the app's ApplicationLike goes to TinkerManager.install at start; JZApp is no TinkerApplication, so no
        // patch is loaded at start and its load result says loading is off
        TinkerManager.install(new DefaultApplicationLike(this, ShareConstants.TINKER_ENABLE_ALL, false,
                SystemClock.elapsedRealtime(), System.currentTimeMillis(),
                new Intent().putExtra(ShareIntentUtil.INTENT_RETURN_CODE, ShareConstants.ERROR_LOAD_DISABLE)));
        // Reset on each start; getCurrentUser loads the user again on first use.
        currentUser = null;
        pendingUri = null;
        SkinManager.getInstance().init(this);
        SkinManager.getInstance().addAttrHandlers(SkinAttributes.getAttributeHandlers());
        FeatureGate.register(this);
        AdManager.init(this, new JZAdAdapter(), System.getProperty("jz.ad.url"));
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The current user if one has been loaded already, else null (nothing is loaded or created).
     */
    public static User getCurrentUserNoGenerate() {
        return currentUser;
    }

    /**
     * The user the app works for; on first use the user signed in last on this device
     * (preference "userId") is loaded, else the local user, created with its default data when
     * the app has none yet.
     */
    public static User getCurrentUser() {
        // Double-checked: the unlocked test keeps later calls cheap, and the second test under the
        // lock stops two threads that both saw null from loading twice.
        if (currentUser == null) {
            synchronized (JZApp.class) {
                if (currentUser == null) {
                    SyncService2 users = DataManager.getInstance().getUserService();
                    String userId = UserPrefs.getString(appContext, "userId");
                    // blockingGet waits on the calling thread for the database, so the first call
                    // blocks whichever thread makes it. If loading the stored id fails, the
                    // default user is loaded instead; if that fails too, blockingGet throws,
                    // currentUser stays null and the next call tries again.
                    currentUser = users.getUserById(appContext, userId)
                            .onErrorResumeNext(users.getDefaultUser(appContext))
                            .blockingGet();
                }
            }
        }
        return currentUser;
    }

    public static String getCurrentUserId() {
        User user = getCurrentUser();
        return user == null ? null : user.getUserId();
    }

    public static void setCurrentUser(User user) {
        // Not locked; setting null makes the next getCurrentUser reload from the stored userId.
        currentUser = user;
    }

    public static RxBus getEBus() {
        return eBus;
    }

    public static synchronized Handler getDefaultUIHandler() {
        if (defaultUIHandler == null) {
            // Bound to the main looper, so posted tasks such as the delayed sync run on the UI
            // thread.
            defaultUIHandler = new Handler(Looper.getMainLooper());
        }
        return defaultUIHandler;
    }

    /**
     * One background thread for local work (database reads and writes), so such jobs run in
     * the order they were given.
     */
    public static synchronized Scheduler workerScheduler() {
        if (workerScheduler == null) {
            // One thread at background priority runs jobs one at a time in submission order.
            workerScheduler = Schedulers.from(Executors.newSingleThreadExecutor(
                    new PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND)));
        }
        return workerScheduler;
    }

    public static <T> SingleTransformer<T, T> workerSThreadChange() {
        // The S, F and plain variants do this for Single, Flowable and Observable: work runs on
        // the ordered worker thread and results arrive on the main thread. The IO variants use the
        // shared io pool instead, which gives no ordering between jobs.
        return upstream -> upstream.subscribeOn(workerScheduler()).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> SingleTransformer<T, T> workerSIOThreadChange() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> FlowableTransformer<T, T> workerFThreadChange() {
        return upstream -> upstream.subscribeOn(workerScheduler()).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> FlowableTransformer<T, T> workerFIOThreadChange() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> ObservableTransformer<T, T> workerThreadChange() {
        return upstream -> upstream.subscribeOn(workerScheduler()).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> ObservableTransformer<T, T> workerIOThreadChange() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static synchronized Config getJsoniterConfig() {
        if (jsoniterConfig == null) {
            // The reflection modes avoid generating code at run time; escapeUnicode(false) writes
            // non-ASCII text as is rather than as escapes.
            jsoniterConfig = new Config.Builder()
                    .decodingMode(DecodingMode.REFLECTION_MODE)
                    .encodingMode(EncodingMode.REFLECTION_MODE)
                    .escapeUnicode(false)
                    .build();
            // Dates travel as the text of their columns: yyyy-MM-dd HH:mm:ss.SSS, or yyyy-MM-dd.
            JsoniterSpi.setCurrentConfig(jsoniterConfig);
            JsoniterSpi.registerTypeDecoder(Date.class, iter -> {
                if (iter.readNull()) {
                    return null;
                }
                String text = iter.readString();
                try {
                    // The format is chosen by length: a 10-character date-only text uses the date
                    // format, and anything longer uses the full write format with time and
                    // milliseconds.
                    return text.length() > 10 ? DateUtils.getWriteDateFormat().parse(text) : DateUtils.getDateFormat().parse(text);
                } catch (ParseException e) {
                    throw new IOException("bad date " + text, e);
                }
            });
            // Dates are always written in the full write format, which is longer than 10
            // characters, so the decoder above reads them back with that same format.
            JsoniterSpi.registerTypeEncoder(Date.class,
                    (obj, stream) -> stream.writeVal(DateUtils.getWriteDateFormat().format((Date) obj)));
            JsoniterSpi.clearCurrentConfig();
        }
        return jsoniterConfig;
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            // The base client uses 15 s to connect and 30 s per read or write; getJzNetApi derives
            // its client from this one with newBuilder, so it shares these timeouts and the
            // connection pool.
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return okHttpClient;
    }

    /**
     * The app's API, at {@link #getApiBaseUrl()}. Each request says who asks: the user id, and
     * the appId and accessToken the server handed out at login.
     */
    public static synchronized ApiService getJzNetApi() {
        String baseUrl = getApiBaseUrl();
        // The API is rebuilt when none is cached or the base URL differs from the last one, so a
        // changed system property or SP_API_URL preference takes effect on the next call.
        if (jzNetApi == null || !baseUrl.equals(jzNetApiUrl)) {
            OkHttpClient client = getOkHttpClient().newBuilder()
                    .addInterceptor(chain -> {
                        Request.Builder builder = chain.request().newBuilder();
                        String userId = getCurrentUserId();
                        if (userId != null) {
                            builder.header("cuserId", userId);
                        }
                        if (appContext != null) {
                            String appId = UserPrefs.getString(appContext, "appId");
                            String token = UserPrefs.getString(appContext, "accessToken");
                            // appId and accessToken are added only when stored and non-empty and
                            // the call did not set its own, so a request that names its own
                            // credentials keeps them.
                            if (appId != null && !appId.isEmpty() && chain.request().header("appId") == null) {
                                builder.header("appId", appId);
                            }
                            if (token != null && !token.isEmpty() && chain.request().header("accessToken") == null) {
                                builder.header("accessToken", token);
                            }
                        }
                        return chain.proceed(builder.build());
                    })
                    .build();
            jzNetApi = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(JsoniterConverterFactory.create(getJsoniterConfig()))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(ApiService.class);
            jzNetApiUrl = baseUrl;
        }
        return jzNetApi;
    }

    /**
     * The API server's base URL: the system property {@code jz.api.url}, else the preference
     * {@code SP_API_URL} (UserPrefs), else this machine.
     */
    public static String getApiBaseUrl() {
        String url = System.getProperty("jz.api.url");
        if ((url == null || url.isEmpty()) && appContext != null) {
            url = UserPrefs.getString(appContext, "SP_API_URL");
        }
        if (url == null || url.isEmpty()) {
            url = "http://127.0.0.1:8080/";
        }
        // Retrofit requires a base URL ending in a slash: a value ending in /api becomes /api/.
        return url.endsWith("/") ? url : url + "/";
    }

    public static RefWatcher getRefWatcher(Context context) {
        return RefWatcher.DISABLED;
    }

    public static Uri getPendingUri() {
        return pendingUri;
    }

    public static void setPendingUri(Uri uri) {
        pendingUri = uri;
    }

    /**
     * Starts a sync a moment after the last local change; each call within the delay pushes the
     * start back, so a burst of changes makes one sync.
     */
    public static void doDelaySync() {
        Handler handler = getDefaultUIHandler();
        synchronized (JZApp.class) {
            if (delaySyncTask != null) {
                // Removing the pending runnable and posting a fresh one restarts the 3-second
                // wait: calls at 0 s and 2 s give a single sync at 5 s.
                handler.removeCallbacks(delaySyncTask);
            }
            delaySyncTask = new Runnable() {
                @Override
                public void run() {
                    synchronized (JZApp.class) {
                        // Cleared under the lock before syncing, so a doDelaySync made during the
                        // sync schedules a new one instead of removing a runnable that has already
                        // run.
                        delaySyncTask = null;
                    }
                    startSync();
                }
            };
            handler.postDelayed(delaySyncTask, DELAY_SYNC_MILLIS);
        }
    }

    private static void startSync() {
        com.lormevio.accounting.sync.SyncService.startSyncForUser(appContext, false, null);
    }
}
