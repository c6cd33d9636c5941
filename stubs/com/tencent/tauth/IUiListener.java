// Stand-in for the QQ connect SDK (com.tencent.tauth / com.tencent.connect; not served on Maven Central).
package com.tencent.tauth;

/** Outcome of a QQ login, share or query. */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
