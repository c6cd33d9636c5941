/*
 * Immutable product key and channel pair, built through the nested Builder. Any value the builder
 * never sets stays null, and BelnorexTracker.initialize then reads both values from the manifest
 * instead.
 */
package com.belnorex.tracker.core;

public class AppConfig {
    final String productKey;
    final String appChannel;

    private AppConfig(Builder builder){
        productKey = builder.productKey;
        appChannel = builder.appChannel;
    }

    @Override
    public String toString() {
        return "productKey: " + productKey + " , appChannel:" + appChannel;
    }

    public static final class Builder {
        private String productKey = null;
        private String appChannel = null;

        public Builder setProductKey(String pk) {
            productKey = pk;
            return this;
        }

        public AppConfig build() {
            return new AppConfig(this);
        }

        public Builder setAppChannel(String ac) {
            appChannel = ac;
            return this;
        }
    }
}
