/*
 * Declares no fields of its own and only nests RankingItem.
 */
package com.lormevio.accounting.net.data;

public class RankingData {

    /**
     * One ranking row in which every value, money and ranking included, is a string, so numeric
     * use needs parsing.
     */
    public static class RankingItem {
        private String avatar;
        private String money;
        private String motto;
        private String nickName;
        private String ranking;

        public String getAvatar() {
            return avatar;
        }

        public String getMoney() {
            return money;
        }

        public String getMotto() {
            return motto;
        }

        public String getNickName() {
            return nickName;
        }

        public String getRanking() {
            return ranking;
        }
    }
}
