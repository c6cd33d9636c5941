package com.belnorex.yyad.utils;

import com.belnorex.yyad.AdManager;
import com.belnorex.yyad.AdUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts params to a url of the ad service through the host's HTTP and reads the JSON answer as
 * the given type. A request that gets no answer ends in onError.
 */
public abstract class JsonRequestTask<T> extends ParallelAsyncTask<Object, Void, T> {
    private final Type type;
    private final String url;
    /**
     * Params are copied, so later changes to the caller's map don't reach the request. Null means
     * no params.
     */
    private final Map<String, Object> params = new HashMap<>();

    public JsonRequestTask(Type type, String url, Map<String, ?> params) {
        this.type = type;
        this.url = url;
        if (params != null) {
            this.params.putAll(params);
        }
    }

    @Override
    protected T doInBackground(Object... ignored) throws Exception {
        InputStream stream = AdManager.getModuleAdapter().httpQuery(1, url, params);
        if (stream == null) {
            // Thrown so the caller gets onError rather than onPostExecute with null.
            throw new IOException("no answer from " + url);
        }
        try {
            return AdManager.getModuleAdapter().decodeJson(stream, type);
        } finally {
            // The stream is closed whether decoding succeeds or throws.
            AdUtils.closeSilent(stream);
        }
    }
}
