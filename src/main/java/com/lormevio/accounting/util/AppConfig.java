package com.lormevio.accounting.util;

import com.lormevio.accounting.jz.JZApp;

/**
 * Server addresses of the app.
 */
public class AppConfig {

    /**
     * The API server's base URL without the trailing slash.
     */
    public static String getBaseUrl() {
        String url = JZApp.getApiBaseUrl();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
