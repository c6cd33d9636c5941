package com.lormevio.accounting.util;

/**
 * Values sent to the server.
 */
public class AppConstants {

    /** The kind of client asking, as the server knows it. */
    public static class ClientType {
        /** This Android app. */
        public static final String DEFAULT = "android";
    }
}
