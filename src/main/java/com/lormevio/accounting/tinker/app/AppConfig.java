package com.lormevio.accounting.tinker.app;

/** Keys of the app's third-party share and sign-in registrations; none is configured in this build. */
public class AppConfig {
    /**
     * Both keys hold the same placeholder text, not a real key.
     */
    public static final String QQ_APP_ID = "\u672a\u914d\u7f6e";
    public static final String WEIBO_APP_KEY = "\u672a\u914d\u7f6e";
}
