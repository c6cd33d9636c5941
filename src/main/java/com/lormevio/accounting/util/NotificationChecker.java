/*
 * Reports whether the user allows notifications for this app, using JZApp's context.
 */
package com.lormevio.accounting.util;

import android.support.v4.app.NotificationManagerCompat;

import com.lormevio.accounting.jz.JZApp;

public class NotificationChecker {
    public static boolean isNotificationEnabled() {
        return NotificationManagerCompat.from(JZApp.getAppContext()).areNotificationsEnabled();
    }
}
