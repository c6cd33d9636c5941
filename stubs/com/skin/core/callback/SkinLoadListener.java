// Stand-in for the skin engine's load callback (com.skin.core.callback.SkinLoadListener).
package com.skin.core.callback;

public interface SkinLoadListener {
    void onStart();

    void onSuccess();

    void onFailed(Exception e);
}
