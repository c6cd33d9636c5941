package com.lormevio.accounting.event;

/** Posted when an auto-record config has changed. */
public class ConfigChangedEvent {
    public int type;

    /**
     * type tells which auto-record config changed; it is not checked here.
     */
    public ConfigChangedEvent(int type) {
        this.type = type;
    }
}
