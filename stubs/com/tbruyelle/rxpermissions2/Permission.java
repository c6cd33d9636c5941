// Stand-in for RxPermissions 2 (com.tbruyelle.rxpermissions2; not served on Maven Central).
package com.tbruyelle.rxpermissions2;

/** The answer for one permission. */
public class Permission {
    /**
     * This stub has no equals or hashCode, unlike RxPermissions' Permission, which compares
     * fields.
     */
    public final String name;
    public final boolean granted;
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
