/*
 * Read-only model of the about-page answer: flat string fields plus one nested App block with
 * update and download details. No member assigns a field, so each value is exactly what was filled
 * in, or null when nothing was.
 */
package com.lormevio.accounting.net.data;

public class AboutUsData {
    private String annualBill;
    private AboutUsData.App app;
    private String mqgid;
    private String telephone;
    private String joinQqGroupKey;
    private String qqGroupKey;
    private String wechatAccount;

    public String getAnnualBill() {
        return annualBill;
    }

    public AboutUsData.App getApp() {
        return app;
    }

    public String getMqgid() {
        return mqgid;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getJoinQqGroupKey() {
        return joinQqGroupKey;
    }

    public String getQqGroupKey() {
        return qqGroupKey;
    }

    public String getWechatAccount() {
        return wechatAccount;
    }

    /**
     * Update details kept as strings only. version and versionName are both text, so any
     * comparison of versions has to parse them first.
     */
    public static class App {
        /**
         * apkUrl, downloadUrl and url are three separate fields, with no rule here on which one
         * applies.
         */
        private String apkUrl;
        private String downloadUrl;
        private String message;
        private String updateType;
        private String url;
        private String version;
        private String versionName;

        public String getApkUrl() {
            return apkUrl;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public String getMessage() {
            return message;
        }

        public String getUpdateType() {
            return updateType;
        }

        public String getUrl() {
            return url;
        }

        public String getVersion() {
            return version;
        }

        public String getVersionName() {
            return versionName;
        }
    }
}
