/*
 * Read-only user status: total days, bean count and level as ints, plus a nested TreeInfo. That
 * TreeInfo is a class separate from the top-level TreeInfo of the same name.
 */
package com.lormevio.accounting.net.data;

public class UserStatus {
    private int totalDays;
    private TreeInfo treeInfo;
    private int userBeans;
    private int userLevel;

    public int getTotalDays() {
        return totalDays;
    }

    public TreeInfo getTreeInfo() {
        return treeInfo;
    }

    public int getUserBeans() {
        return userBeans;
    }

    public int getUserLevel() {
        return userLevel;
    }

    /**
     * Holds tree days, time, URL and user id. setTreeUrl is the only setter in these data classes,
     * so this URL can be replaced after the object is read.
     */
    public static class TreeInfo {
        private int treeDays;
        private String treeTime;
        private String treeUrl;
        private String userId;

        public int getTreeDays() {
            return treeDays;
        }

        public String getTreeTime() {
            return treeTime;
        }

        public String getTreeUrl() {
            return treeUrl;
        }

        public void setTreeUrl(String treeUrl) {
            this.treeUrl = treeUrl;
        }

        public String getUserId() {
            return userId;
        }
    }
}
