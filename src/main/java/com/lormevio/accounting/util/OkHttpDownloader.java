package com.lormevio.accounting.util;

import android.content.Context;
import android.net.Uri;
import android.os.StatFs;
import android.util.Log;

import com.lormevio.accounting.BuildConfig;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.ImageUrlData;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

/**
 * A {@link Downloader} which uses OkHttp to download images.
 */
public class OkHttpDownloader implements Downloader {
    /**
     * Image downloader for Picasso over OkHttp. URLs under the server's /image/sync/ path are
     * first resolved to their real image URL, and the sync URL is used directly if that fails.
     */
    private static final String CACHE_DIR_NAME = "picasso-cache";
    private static final int MIN_CACHE_SIZE = 5242880; //5M
    private static final int MAX_CACHE_SIZE = 52428800; //50M

    private final Call.Factory client;
    private final Cache cache;

    private static File createCacheDir(Context context) {
        File cache = new File(context.getApplicationContext().getCacheDir(), CACHE_DIR_NAME);
        if (!cache.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cache.mkdirs();
        }
        return cache;
    }

    private static long calculateCacheSize(File cacheDir) {
        long size = MIN_CACHE_SIZE;

        try {
            StatFs statFs = new StatFs(cacheDir.getAbsolutePath());
            long available = ((long) statFs.getBlockCount()) * statFs.getBlockSize();
            // Target 2% of the total space.
            size = available / 50;
        } catch (IllegalArgumentException ignored) {
        }

        // Bound inside min/max size for disk cache.
        return Math.max(Math.min(size, MAX_CACHE_SIZE), MIN_CACHE_SIZE);
    }

    public static Cache createCache(Context context) {
        File cacheDir = createCacheDir(context);
        return new Cache(cacheDir, calculateCacheSize(cacheDir));
    }

    private static OkHttpClient createClient(File cacheDir, long maxSize) {
        return new OkHttpClient.Builder()
                .cache(new Cache(cacheDir, maxSize))
                .build();
    }

    /**
     * Create new downloader that uses OkHttp. This will install an image cache into your
     * application's cache directory.
     */
    public OkHttpDownloader(Context context) {
        this(createCacheDir(context));
    }

    /**
     * Create a new downloader that uses OkHttp. This will install an image cache into the specified
     * directory.
     *
     * @param cacheDir The directory in which the cache should be stored
     */
    public OkHttpDownloader(File cacheDir) {
        this(cacheDir, calculateCacheSize(cacheDir));
    }

    /**
     * Create new downloader that uses OkHttp. This will install an image cache into your
     * application's cache directory.
     *
     * @param maxSize The size limit for the cache.
     */
    public OkHttpDownloader(Context context, long maxSize) {
        this(createCacheDir(context), maxSize);
    }

    /**
     * Create a new downloader that uses OkHttp. This will install an image cache into the specified
     * directory.
     *
     * @param cacheDir The directory in which the cache should be stored
     * @param maxSize  The size limit for the cache.
     */
    public OkHttpDownloader(File cacheDir, long maxSize) {
        this(createClient(cacheDir, maxSize));
    }

    /**
     * The response cache is taken from the given client, so close() shuts the cache that the
     * client uses.
     */
    public OkHttpDownloader(final OkHttpClient client) {
        this.client = client;
        this.cache = client.cache();
    }

    /**
     * Create a new downloader that uses the specified OkHttp instance. A response cache will not be
     * automatically configured.
     */
    public OkHttpDownloader(Call.Factory clientBuilder) {
        this.client = clientBuilder;
        this.cache = null;
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        CacheControl cacheControl = null;
        // A zero policy means no Cache-Control header, so the client's default caching applies.
        if (networkPolicy != 0) {
            if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                cacheControl = CacheControl.FORCE_CACHE;
            } else {
                CacheControl.Builder builder = new CacheControl.Builder();
                if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    builder.noCache();
                }
                if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    builder.noStore();
                }
                cacheControl = builder.build();
            }
        }
        String baseUrl = uri.toString();
        String syncPrefix = AppConfig.getServerUrl() + "/image/sync/";
        Response response = null;
        if (!baseUrl.startsWith(syncPrefix)) {
            response = fetchUrl(cacheControl, baseUrl, networkPolicy);
        } else {
            // The rest of the URL after the prefix is sent as the image id. The resolve call is
            // synchronous, so this method blocks.
            String id = baseUrl.substring(syncPrefix.length());
            String userId = JZApp.getCurrentUserId();
            ApiResponse<ImageUrlData> resp = JZApp.getJzNetApi().getSyncImageUrl(userId,
                    id, cacheControl == null ? null : cacheControl.toString()).blockingGet();
            if (resp != null && resp.isSuccess()) {
                baseUrl = resp.getResult().getUrl();
                if (BuildConfig.TEST_BUILD) {
                    Log.i("Picasso", "get image real url->" + baseUrl + "; base url=" + uri.toString());
                }
                try {
                    response = fetchUrl(cacheControl, baseUrl, networkPolicy);
                } catch (ResponseException ex) {
                    if (BuildConfig.TEST_BUILD) {
                        Log.i("Picasso", "get image from real url failed!->" + baseUrl);
                    }
                    // 获取实际图片Url的方式失败（比如这个URL是图片，但是已经失效了）,直接使用同步图片接口加载
                    response = fetchUrl(cacheControl, baseUrl = uri.toString(), networkPolicy);
                }
            } else {
                // 获取实际图片地址失败，直接使用同步图片接口加载
                response = fetchUrl(cacheControl, baseUrl = uri.toString(), networkPolicy);
            }
        }
        return response;
    }

    private Response fetchUrl(CacheControl cacheControl, String baseUrl, int networkPolicy) throws IOException {
        Request.Builder builder = new Request.Builder().url(baseUrl);
        if (cacheControl != null) {
            builder.cacheControl(cacheControl);
        }
        okhttp3.Response response = client.newCall(builder.build()).execute();
        int responseCode = response.code();
        // Any status of 300 or above closes the body and throws; the exception carries the status
        // code.
        if (responseCode >= 300) {
            response.body().close();
            throw new ResponseException(responseCode + " " + response.message() + "; url=" + baseUrl, networkPolicy, responseCode);
        }

        // A response counts as served from cache whenever the client returns a cached copy,
        // including when it was revalidated with the server.
        boolean fromCache = response.cacheResponse() != null;

        ResponseBody responseBody = response.body();
        // The caller owns this stream and must close it.
        return new Response(responseBody.byteStream(), fromCache, responseBody.contentLength());
    }

    @Override
    public void shutdown() {
        if (cache != null) {
            try {
                cache.close();
            } catch (IOException ignored) {
            }
        }
    }

}
