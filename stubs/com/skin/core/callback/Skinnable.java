// Stand-in for the skin engine's callback for views that skin themselves (com.skin.core.callback.Skinnable).
package com.skin.core.callback;

import com.skin.core.SkinResources;

public interface Skinnable {
    void applySkin(SkinResources resources);
}
