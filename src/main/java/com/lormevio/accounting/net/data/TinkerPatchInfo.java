/*
 * Read-only wrapper of a single patchUrl string, kept as text.
 */
package com.lormevio.accounting.net.data;

public class TinkerPatchInfo {
    private String patchUrl;

    public String getPatchUrl() {
        return patchUrl;
    }
}
