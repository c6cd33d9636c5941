// Stand-in for the Baidu speech SDK (com.baidu.speech, bdasr; not served on Maven Central). No recogniser runs on this host.
package com.baidu.speech;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the "asr" event manager. With no microphone and no recogniser here, a session goes
 * ready on start; on stop it gives the sentence that was said (speak) as its final result, with a
 * second of silent 16 kHz PCM in the "outfile" asked for, or else the SDK's "no speech recognised"
 * error (7 / 7001); cancel just exits.
 */
public class EventManagerFactory {
    private static volatile String spoken;

    public static EventManager create(Context context, String name) {
        // The context and name are ignored, so every call gives an asr manager, whereas the SDK
        // also makes a wake-up manager for "wp".
        return new AsrManager();
    }

    /** What the user says into the next session (a test's own call). */
    public static void speak(String sentence) {
        spoken = sentence;
    }

    private static class AsrManager implements EventManager {
        private final List<EventListener> listeners = new ArrayList<>();
        private boolean running;
        private String outFile;

        @Override
        public void send(String name, String params, byte[] data, int offset, int length) {
            if ("asr.start".equals(name)) {
                if (running) {
                    return;
                }
                running = true;
                try {
                    outFile = new JSONObject(params).optString("outfile", null);
                } catch (JSONException e) {
                    outFile = null;
                }
                emit("asr.ready", "{}");
            } else if ("asr.stop".equals(name)) {
                if (!running) {
                    return;
                }
                running = false;
                String sentence = spoken;
                spoken = null;
                if (sentence != null && outFile != null) {
                    try (FileOutputStream out = new FileOutputStream(outFile)) {
                        // This writes silence, not recorded audio: 32000 bytes is one second of
                        // 16000 samples at 2 bytes each.
                        out.write(new byte[32000]);
                    } catch (IOException e) {
                        sentence = null;
                    }
                }
                emit("asr.end", "{}");
                if (sentence == null) {
                    emit("asr.finish", "{\"error\":7,\"sub_error\":7001,\"desc\":\"No recognition result match\"}");
                } else {
                    try {
                        emit("asr.partial", new JSONObject().put("result_type", "final_result")
                                .put("results_recognition", new JSONArray().put(sentence)).toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    emit("asr.finish", "{\"error\":0}");
                }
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
