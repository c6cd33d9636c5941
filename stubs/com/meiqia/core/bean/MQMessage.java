// Stand-in for the Meiqia customer-service SDK (com.meiqia; proprietary, not served on Maven Central).
package com.meiqia.core.bean;

/** A received service message. */
public class MQMessage {
    private final long id;
    private final String content;

    public MQMessage(long id, String content) {
        this.id = id;
        this.content = content;
    }

    public long getId() {
        return id;
    }

    public String getContent() {
        return content;
    }
}
