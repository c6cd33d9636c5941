/*
 * Read-only wrapper of a single skinVersion string, kept as text.
 */
package com.lormevio.accounting.net.data;

public class RemindStatusData {
    private String skinVersion;

    public String getSkinVersion() {
        return skinVersion;
    }
}
