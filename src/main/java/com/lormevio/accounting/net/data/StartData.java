/*
 * Read-only start answer: a list of amapWebKeys strings, an Invitation block, and a StartPage
 * block with nested Lottie and TextImage parts. Each part is its own static class read through
 * getters. None of them checks values or supplies defaults beyond Java's 0 and null.
 */
package com.lormevio.accounting.net.data;

public class StartData {
    private java.util.List<String> amapWebKeys;
    private Invitation invitation;
    private StartPage startPage;

    public java.util.List<String> getAmapWebKeys() {
        return amapWebKeys;
    }

    public Invitation getInvitation() {
        return invitation;
    }

    public StartPage getStartPage() {
        return startPage;
    }

    /**
     * state is an int that reads 0 when unset; url is text.
     */
    public static class Invitation {
        private int state;
        private String url;

        public int getState() {
            return state;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Mixes int fields (status, type, version) with text fields for image, video and uri. Unset
     * ints read 0.
     */
    public static class StartPage {
        private String imageUrl;
        private Lottie lottie;
        private int status;
        private TextImage textImage;
        private int type;
        private String uri;
        private int version;
        private String videoUrl;

        public String getImageUrl() {
            return imageUrl;
        }

        public Lottie getLottie() {
            return lottie;
        }

        public int getStatus() {
            return status;
        }

        public TextImage getTextImage() {
            return textImage;
        }

        public int getType() {
            return type;
        }

        public String getUri() {
            return uri;
        }

        public int getVersion() {
            return version;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public static class Lottie {
            private String url;

            public String getUrl() {
                return url;
            }
        }

        public static class TextImage {
            private String imageUrl;

            /**
             * Named imageUrl(), without the get prefix the other getters use.
             */
            public String imageUrl() {
                return imageUrl;
            }
        }
    }
}
