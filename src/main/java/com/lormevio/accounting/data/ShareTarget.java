package com.lormevio.accounting.data;

/**
 * One share target a web page offers: the platform ("0" Weibo, "1" WeChat, "2" moments, "4" QQ),
 * the kind of share ("3" a WeChat mini program, else an image) and what is shared.
 */
public class ShareTarget {
    /**
     * Held as text, so compare codes with equals; "0" and "00" differ.
     */
    private String platform;
    /**
     * Held as text like platform, so only the exact string "3" marks a mini program.
     */
    private String shareType;
    /**
     * Null until setContent runs.
     */
    private ShareContent content;

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getShareType() {
        return shareType;
    }

    public void setShareType(String shareType) {
        this.shareType = shareType;
    }

    public ShareContent getContent() {
        return content;
    }

    /**
     * Stores the given object itself, so later changes to it show through this target.
     */
    public void setContent(ShareContent content) {
        this.content = content;
    }

    /** The title, summary, link and image of a share; userName and path name a mini program page. */
    public static class ShareContent {
        private String title;
        private String summary;
        private String url;
        private String imageUrl;
        private String userName;
        private String path;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSummary() {
            return summary;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }
}
