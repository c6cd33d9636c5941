/*
 * Read-only ranking answer: daysLeft and resultDate as text, a list of month keys, and the
 * RankItem rows. Lists come back as stored and are null until set.
 */
package com.lormevio.accounting.net.data;

import java.util.List;

public class RankInfo {
    private String daysLeft;
    private List<RankItem> items;
    private List<String> monthKeys;
    private String resultDate;

    public String getDaysLeft() {
        return daysLeft;
    }

    public List<RankItem> getItems() {
        return items;
    }

    public List<String> getMonthKeys() {
        return monthKeys;
    }

    public String getResultDate() {
        return resultDate;
    }

    /**
     * One ranked user. rank and beans are ints, so an unset value reads 0, the same as a real
     * zero.
     */
    public static class RankItem {
        private String avatarUrl;
        private int beans;
        private String nickname;
        private int rank;

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public int getBeans() {
            return beans;
        }

        public String getNickname() {
            return nickname;
        }

        public int getRank() {
            return rank;
        }
    }
}
