/*
 * Read-only list of tree entries, each holding only a time string kept as given.
 */
package com.lormevio.accounting.net.data;

import java.util.List;

public class CrownData {
    private List<CrownTreeData> trees;

    public List<CrownTreeData> getTrees() {
        return trees;
    }

    public static class CrownTreeData {
        private String time;

        public String getTime() {
            return time;
        }
    }
}
