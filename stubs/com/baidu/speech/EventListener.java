// Stand-in for the Baidu speech SDK (com.baidu.speech, bdasr; not served on Maven Central). No recogniser runs on this host.
package com.baidu.speech;

/** Receives the recogniser's output events (asr.ready, asr.end, asr.finish, asr.exit ...). */
public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
