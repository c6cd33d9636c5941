/*
 * Read-only ranking list wrapped in one Summary block. The block holds the entries, an inviteCode,
 * and the gainBean and userNum counts.
 */
package com.lormevio.accounting.net.data;

import java.util.List;

public class RankListData {
    private Summary summary;

    public Summary getSummary() {
        return summary;
    }

    /**
     * Every value sits one level down, so callers go through getSummary(), which is null until the
     * summary is set.
     */
    public static class Summary {
        private List<Entry> entries;
        private String inviteCode;
        private int gainBean;
        private int userNum;

        public List<Entry> getEntries() {
            return entries;
        }

        public String getInviteCode() {
            return inviteCode;
        }

        public int getGainBean() {
            return gainBean;
        }

        public int getUserNum() {
            return userNum;
        }

        /**
         * One row: avatar URL, int bean count and nickname.
         */
        public static class Entry {
            private String avatarUrl;
            private int beanCount;
            private String nickname;

            public String getAvatarUrl() {
                return avatarUrl;
            }

            public int getBeanCount() {
                return beanCount;
            }

            public String getNickname() {
                return nickname;
            }
        }
    }
}
