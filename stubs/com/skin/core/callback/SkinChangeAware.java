// Stand-in for the skin engine's callback for parts told of a skin change by their activity
// (obfuscated com.g.a.c.a_2).
package com.skin.core.callback;

public interface SkinChangeAware {
    void onSkinChanged(boolean showLoading);
}
