package com.lormevio.accounting.net.data;

import java.util.List;

public class MessageData {
    private Section section;

    public Section getSection() {
        return section;
    }

    public static class Section {
        private List<Object> messages;

        public List<Object> getMessages() {
            return messages;
        }
    }
}
