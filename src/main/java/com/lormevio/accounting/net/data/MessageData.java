package com.lormevio.accounting.net.data;

import java.util.List;

/**
 * The messages sit under section, so a missing section means there is no list at all.
 */
public class MessageData {
    private Section section;

    public Section getSection() {
        return section;
    }

    public static class Section {
        private List<Message> messages;

        public List<Message> getMessages() {
            return messages;
        }
    }

    /** One message of the list; aid is its running number, the newest first. */
    public static class Message {
        private int aid;

        public int getAid() {
            return aid;
        }
    }
}
