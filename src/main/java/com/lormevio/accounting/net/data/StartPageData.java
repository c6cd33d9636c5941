package com.lormevio.accounting.net.data;

import java.util.List;

/**
 * The start page's configuration; the text-image part is cached as a file and read at start.
 */
public class StartPageData {

    /**
     * Only the text-image part is declared here.
     */
    public static class StartConfig {

        /**
         * Sayings shown over the start image, one picked at random.
         */
        public static class TextImageConfig {
            private List<TextItem> texts;

            /**
             * Null when the cached file has no texts; an empty list leaves nothing to pick.
             */
            public List<TextItem> getTexts() {
                return texts;
            }

            public static class TextItem {
                private String text;
                private String editor;
                /**
                 * vipFlag is a string, so compare it with "1", not as a boolean.
                 */
                private String vipFlag;

                public String getText() {
                    return text;
                }

                public String getEditor() {
                    return editor;
                }

                /**
                 * "1" when the saying is from a member, shown with the crown.
                 */
                public String getVipFlag() {
                    return vipFlag;
                }
            }
        }
    }
}
