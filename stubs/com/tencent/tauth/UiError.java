// Stand-in for the QQ connect SDK (com.tencent.tauth / com.tencent.connect; not served on Maven Central).
package com.tencent.tauth;

/** An error reported by QQ. */
public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
