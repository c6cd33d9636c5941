/*
 * Receives the speech recogniser's named events, with their JSON parameter string, and forwards
 * them to one AsrEventListener. Ready, end and exit events pass straight through. Partial and
 * finish events are parsed into an AsrResult first, and volume is read from the JSON directly.
 * Event names not listed here are ignored.
 */
package com.lormevio.accounting.jz.voice.asr;

import com.baidu.speech.EventListener;

import org.json.JSONObject;

/** Turns the recogniser's raw events into the calls of an AsrEventListener. */
public class AsrListenerAdapter implements EventListener {
    private final AsrEventListener listener;

    public AsrListenerAdapter(AsrEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        if ("asr.ready".equals(name)) {
            listener.onAsrReady();
        } else if ("asr.partial".equals(name)) {
            AsrResult result = AsrResult.parseJson(params);
            // A partial event whose result type is final is reported as the final result; one with
            // neither type is dropped.
            if (result.isFinalResult()) {
                listener.onAsrFinalResult(result.getResultsRecognition(), result);
            } else if (result.isPartialResult()) {
                listener.onAsrPartialResult(result.getResultsRecognition(), result);
            }
        } else if ("asr.end".equals(name)) {
            listener.onAsrEnd();
        } else if ("asr.finish".equals(name)) {
            AsrResult result = AsrResult.parseJson(params);
            // A finish event without a positive error code produces no listener call at all.
            if (result.hasError()) {
                listener.onAsrFinishError(result.getError(), result.getSubError(), result.getDesc(), result);
            }
        } else if ("asr.volume".equals(name)) {
            JSONObject volume = parse(params);
            listener.onAsrVolume(volume.optInt("volume-percent"), volume.optInt("volume"));
        } else if ("asr.exit".equals(name)) {
            listener.onAsrExit();
        }
    }

    /**
     * Malformed or null parameters yield an empty object, so both volume values then read as 0
     * through optInt.
     */
    private static JSONObject parse(String params) {
        try {
            return new JSONObject(params);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
