// Stand-in for the Baidu speech SDK (com.baidu.speech, bdasr; not served on Maven Central). No recogniser runs on this host.
package com.baidu.speech;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the "asr" event manager. Without a recogniser, a session goes ready on start and ends
 * on stop with the SDK's "no speech recognised" error (7 / 7001); cancel just exits.
 */
public class EventManagerFactory {
    public static EventManager create(Context context, String name) {
        return new AsrManager();
    }

    private static class AsrManager implements EventManager {
        private final List<EventListener> listeners = new ArrayList<>();
        private boolean running;

        @Override
        public void send(String name, String params, byte[] data, int offset, int length) {
            if ("asr.start".equals(name)) {
                if (running) {
                    return;
                }
                running = true;
                emit("asr.ready", "{}");
            } else if ("asr.stop".equals(name)) {
                if (!running) {
                    return;
                }
                running = false;
                emit("asr.end", "{}");
                emit("asr.finish", "{\"error\":7,\"sub_error\":7001,\"desc\":\"No recognition result match\"}");
                emit("asr.exit", "{}");
            } else if ("asr.cancel".equals(name)) {
                if (!running) {
                    return;
                }
                running = false;
                emit("asr.exit", "{}");
            }
        }

        private void emit(String event, String params) {
            for (EventListener listener : new ArrayList<>(listeners)) {
                listener.onEvent(event, params, null, 0, 0);
            }
        }

        @Override
        public void registerListener(EventListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterListener(EventListener listener) {
            listeners.remove(listener);
        }
    }
}
