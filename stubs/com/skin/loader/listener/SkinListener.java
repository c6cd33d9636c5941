// Stand-in for the skin engine's listener of skin changes (com.skin.loader.listener.SkinListener).
package com.skin.loader.listener;

import com.skin.core.SkinResources;

public interface SkinListener {
    void onSkinChanged(SkinResources resources);
}
