// Stand-in for the skin engine's observer of skin changes (com.skin.core.observer.SkinObserver).
package com.skin.core.observer;

import com.skin.core.SkinResources;

public interface SkinObserver {
    void onSkinChanged(SkinResources resources);
}
