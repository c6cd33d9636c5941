/*
 * Holds two permission name strings, each embedding the application id, grouped in the nested
 * Permissions class so they can be looked up by name.
 */
package com.lormevio.accounting;

public final class PermissionNames {
    public static final class Permissions {
        public static final String getuiServicePermission = "getui.permission.GetuiService.com.lormevio.accounting.savemoney";
        public static final String mipushReceivePermission = "com.lormevio.accounting.savemoney.permission.MIPUSH_RECEIVE";
    }
}
