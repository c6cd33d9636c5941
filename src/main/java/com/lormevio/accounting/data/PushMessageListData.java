package com.lormevio.accounting.data;

import java.util.List;

public class PushMessageListData {
    private List<PushMessageItem> messages;

    public List<PushMessageItem> getMessages() {
        return messages;
    }

    public static class PushMessageItem {
        private String id;

        public String getId() {
            return id;
        }
    }
}
