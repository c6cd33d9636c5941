// Stand-in for the Baidu speech SDK (com.baidu.speech, bdasr; not served on Maven Central). No recogniser runs on this host.
package com.baidu.speech;

/** Takes commands (asr.start, asr.stop, asr.cancel) and reports events to its listeners. */
public interface EventManager {
    void send(String name, String params, byte[] data, int offset, int length);

    void registerListener(EventListener listener);

    void unregisterListener(EventListener listener);
}
