/*
 * Builds every server address from one base URL read through JZApp.getApiBaseUrl, with a trailing
 * slash removed by getBaseUrl. The image, web page and server-file getters all return that same
 * base, and getDomain takes its host. The remaining static fields are build switches that other
 * code reads.
 */
package com.lormevio.accounting.util;

import com.lormevio.accounting.BuildFlags;
import com.lormevio.accounting.jz.JZApp;

/**
 * Server addresses and switches of the app. Every address is on the one API server the setting
 * points at (JZApp.getApiBaseUrl), which also serves the web pages and images.
 */
public class AppConfig {
    /** Whether this is a test build: patches are checked every time, with visible notices. */
    public static boolean testBuild = BuildFlags.testBuild;
    /** Whether the start screen may show the new-logo intro to fresh installs. */
    public static boolean newLogoEnabled = true;
    /** The version of the hot-patch library the server's patches must fit. */
    public static String libTinkerVersion = "1.9.1";

    /**
     * These constants are computed once, when the class is first loaded, so they keep the base URL
     * of that moment. The getters below read the setting again on every call.
     */
    public static final String INVITE_URL = getWebpageUrl() + "/app/invite/index.html?code=";
    public static final String INVITE_RULES_URL = getWebpageUrl() + "/app/invite/rules.html";
    public static final String CONTINUOUS_CHARGE_URL = getWebpageUrl() + "/app/continuousCharge/index.html";
    public static final String GOLD_BEAN_PARK_URL = getWebpageUrl() + "/app/goldBeanPark/index.html";
    public static final String GOLD_SCRATCH_URL = getWebpageUrl() + "/app/goldScratch/index.html";
    public static final String BEAN_SCRATCH_URL = getWebpageUrl() + "/app/beanScratch/index.html";
    public static final String AUDIO_BASE_URL = getImageHost() + "/audio/";
    public static final String VOICE_URL_PREFIX = getImageHost() + "/voice/";

    /**
     * The API server's base URL without the trailing slash.
     */
    public static String getBaseUrl() {
        String url = JZApp.getApiBaseUrl();
        // Only one trailing slash is removed, and the paths appended elsewhere start with "/", so
        // the join has a single slash.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The address of the server's own files (synced images and the like). */
    public static String getServerUrl() {
        return getBaseUrl();
    }

    /** The host that serves images; relative image paths are put after it. */
    public static String getImageHost() {
        return getBaseUrl();
    }

    /** The host of the app's web pages. */
    public static String getWebpageUrl() {
        return getBaseUrl();
    }

    /** The API server's host name. */
    public static String getDomain() {
        // Uri.getHost gives only the host name, without scheme, port or path, and null when the
        // base has no host part.
        return android.net.Uri.parse(getBaseUrl()).getHost();
    }
}
