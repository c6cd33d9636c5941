/*
 * Queues analytics records as JSON and posts them in one payload to the URL read from a system
 * property each time a send is attempted. init must run first: it keeps the application context,
 * readies the collector, queues the device record and chains a crash handler, and until then every
 * tracking call returns at once. onResume and pause keep the session in the collector's sessionId
 * and lastAccessTime and persist both to prefs. Every record passes through the synchronized add,
 * and flush and the crash handler both send a copy of the queue taken under the same lock.
 */
package com.belnorex.tracker.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.belnorex.tracker.util.TrackerPrefs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the tracked records through the collector, keeps them in a queue and sends the queue as
 * one payload on flush. A session starts at the first resume and after 30 seconds away; the
 * records go to the url in the system property belnorex.tracker.url, and stay queued while none
 * is set or sending fails.
 */
public class EventReporter {
    private static final String TAG = "EventReporter";
    /**
     * A gap of more than 30000 ms between the last access and a resume starts a new session;
     * exactly 30000 ms does not.
     */
    private static final long SESSION_GAP_MILLIS = 30 * 1000L;
    /**
     * Queue cap; once it is reached, add drops the oldest record to make room.
     */
    private static final int MAX_QUEUED = 500;

    private final DataCollector collector;
    private final List<JSONObject> queue = new ArrayList<>();
    private Context context;

    public EventReporter(DataCollector collector) {
        this.collector = collector;
    }

    public void init(Context context) {
        // Only the application context is kept, so the reporter does not hold on to a passed
        // Activity.
        this.context = context.getApplicationContext();
        // initPrefs comes first because saveSession later writes through collector.getPrefs().
        collector.initPrefs(this.context);
        collector.loadPackageInfo(this.context);
        collector.loadDeviceIds(this.context);
        add(collector.buildDeviceInfo());
        // The handler already installed is passed the crash after the send, so the crash handling
        // set up before init still runs.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                add(collector.buildCrashEvent(t, e, false));
                final String url = System.getProperty("belnorex.tracker.url");
                final List<JSONObject> records;
                synchronized (EventReporter.this) {
                    records = new ArrayList<>(queue);
                }
                if (!TextUtils.isEmpty(url) && !records.isEmpty()) {
                    // The send runs on its own thread because the crash may be on the main thread,
                    // where Android refuses network calls; join then holds the crashing thread
                    // until the post ends.
                    Thread sender = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            send(url, records);
                        }
                    }, TAG);
                    sender.start();
                    try {
                        sender.join();
                    } catch (InterruptedException ignored) {
                        // Restores the interrupt flag that catching the exception cleared.
                        Thread.currentThread().interrupt();
                    }
                }
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
    }

    /** Starts a new session when none is running or the last access is too long ago. */
    public void onResume(String sessionName) {
        if (context == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // A sessionId of -1 marks no session. Example: last access at 100000 and a resume at
        // 131000 is a 31000 ms gap, so the old session gets an end record and the new one starts
        // with sessionId 131000.
        if (collector.sessionId == -1 || now - collector.lastAccessTime > SESSION_GAP_MILLIS) {
            if (collector.sessionId != -1) {
                add(collector.buildSessionEnd());
            }
            collector.sessionId = now;
            add(collector.buildSessionStart(sessionName));
        }
        collector.lastAccessTime = now;
        // The access time is saved on every resume, whether or not a new session began.
        saveSession(now);
    }

    public void enterPage(String pageName) {
        // Entering the page already shown adds no record; trackPage below records every call.
        if (context == null || TextUtils.equals(collector.pageName, pageName)) {
            return;
        }
        collector.pageName = pageName;
        add(collector.buildPageEvent(pageName));
    }

    public void pause() {
        if (context == null) {
            return;
        }
        collector.lastAccessTime = System.currentTimeMillis();
        saveSession(collector.lastAccessTime);
    }

    private void saveSession(long lastAccess) {
        // Stored as "sessionId|lastAccess" under TrackerPrefs.KEY_SESSION; apply writes in the
        // background.
        collector.getPrefs().edit().putString(TrackerPrefs.KEY_SESSION, collector.sessionId + "|" + lastAccess).apply();
    }

    public void trackPage(String pageName) {
        if (context != null) {
            add(collector.buildPageEvent(pageName));
        }
    }

    public void trackEvent(String eventId, JSONObject params) {
        if (context != null) {
            add(collector.buildEvent(eventId, params));
        }
    }

    public void endEvent(String eventId, JSONObject params) {
        if (context != null) {
            add(collector.buildEvent(eventId, params));
        }
    }

    public void trackCustomEvent(String eventId, JSONObject params) {
        if (context != null) {
            add(collector.buildEvent(eventId, params));
        }
    }

    /**
     * Synchronized with the copy blocks in flush and the crash handler, so a copy never sees a
     * half-done add. Null records are skipped.
     */
    private synchronized void add(JSONObject record) {
        if (record == null) {
            return;
        }
        if (queue.size() >= MAX_QUEUED) {
            queue.remove(0);
        }
        queue.add(record);
    }

    /** Sends the queued records in the background; they are dropped from the queue once sent. */
    public void flush() {
        final String url = System.getProperty("belnorex.tracker.url");
        final List<JSONObject> records;
        synchronized (this) {
            // Nothing is sent before init, with no URL set or with an empty queue; the records
            // then stay queued.
            if (context == null || TextUtils.isEmpty(url) || queue.isEmpty()) {
                return;
            }
            // A copy is sent so new records can be added while the post runs.
            records = new ArrayList<>(queue);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (send(url, records)) {
                    synchronized (EventReporter.this) {
                        // Only the sent records leave the queue; ones added meanwhile stay for the
                        // next flush. JSONObject does not override equals, so removal matches the
                        // very objects that were sent.
                        queue.removeAll(records);
                    }
                }
            }
        }, TAG).start();
    }

    private boolean send(String url, List<JSONObject> records) {
        HttpURLConnection connection = null;
        try {
            JSONObject payload = collector.buildPayload(new JSONArray(records).toString());
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(payload.toString().getBytes("UTF-8"));
            out.close();
            // Any 2xx status counts as sent: 204 / 100 is 2, while 302 / 100 is 3 and leaves the
            // records queued.
            return connection.getResponseCode() / 100 == 2;
        } catch (Exception e) {
            // Any failure, from building the payload to a bad URL or a broken connection, is
            // logged and reported as not sent.
            Log.e(TAG, "send tracked records failed", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
