/*
 * A process-wide tracker, created eagerly as one instance, that owns a DataCollector and an
 * EventReporter built on it. Startup goes through initialize or initFromManifest into
 * startTracking. That method accepts the product key and channel, switches to the application
 * context, initializes the reporter and registers an ActivityLifecycleTracker. The public track
 * and end methods encode their parameters with PayloadEncoder and pass them to the reporter.
 */
package com.belnorex.tracker.core;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

import com.belnorex.tracker.util.PayloadEncoder;

public class BelnorexTracker {
    private static final BelnorexTracker instance = new BelnorexTracker();
    private boolean started = false;
    private boolean autoTrack = false;

    private EventReporter reporter;
    private DataCollector collector;

    private BelnorexTracker() {
        collector = new DataCollector();
        reporter = new EventReporter(collector);
    }

    public static BelnorexTracker getInstance() {
        return instance;
    }

    public void initFromManifest(Context context) {
        if (!started && collector.verifyConfig(context)) {
            String pk = collector.getProductKey();
            String ac = collector.getAppChannel();
            startTracking(context, pk, ac);
        }
    }

    /**
     * started is set only after both keys are accepted, so a rejected key leaves the tracker
     * unstarted and a later call can try again. After a successful start, every further call
     * returns at once.
     */
    private void startTracking(Context context, String pk, String ac) {
        if (started) {
            return;
        }

        if (!collector.setProductKey(pk)) {
            return;
        }

        if (!collector.setAppChannel(ac)) {
            return;
        }

        started = true;
        // This must be the application context, because it is cast to Application below to
        // register the lifecycle callbacks.
        context = context.getApplicationContext();
        collector.setContext(context);
        reporter.init(context);
        if (autoTrack) {
        }
        ((Application) context).registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(reporter));
    }

    public void initialize(Context context, AppConfig appConfig) {
        // If either value is missing, both are taken from the manifest meta-data, even when the
        // other one was supplied.
        if (appConfig.productKey == null || appConfig.appChannel == null) {
            initFromManifest(context);
            return;
        }

        startTracking(context, appConfig.productKey, appConfig.appChannel);
    }

    public void enableDebug() {
        collector.debugMode = true;
    }

    public void enableAutoTrack() {
        autoTrack = true;
    }

    public void trackPage(String pageName) {
        reporter.trackPage(pageName);
    }

    public void trackEvent(String eventId, HashMap<String, Object> params) {
        // A null map sends nothing, and the event goes out through the track-event path.
        if (params != null) {
            JSONObject json = new JSONObject(params);
            trackEventJson(eventId, json);
        }
    }

    public void trackEventJson(String eventId, JSONObject params) {
        params = PayloadEncoder.encode(params);
        reporter.trackEvent(eventId, params);
    }

    public void endEvent(String eventId, HashMap<String, Object> params) {
        // Map parameters are wrapped as JSON and sent through trackCustomEvent, so the id gets the
        // "#_#" suffix there and an empty id sends nothing.
        JSONObject json = new JSONObject(params);
        trackCustomEvent(eventId, json);
    }

    public void endEventJson(String eventId, JSONObject params) {
        if (eventId == null || eventId.length() == 0) {
            return;
        }

        params = PayloadEncoder.encode(params);
        reporter.endEvent(eventId, params);
    }

    public void endPage(String pageName) {
        if (pageName == null || pageName.length() == 0) {
            return;
        }

        // Page names end through the same reporter call as events, with no parameters.
        reporter.endEvent(pageName, null);
    }

    public void trackCustomEvent(String eventId, JSONObject params) {
        if (eventId == null || eventId.length() == 0) {
            return;
        }

        params = PayloadEncoder.encode(params);
        reporter.trackCustomEvent(eventId + "#_#", params);
    }

    public void flush() {
        reporter.flush();
    }
}
