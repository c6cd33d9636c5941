// Stand-in for the skin engine's custom attribute handler (obfuscated com.g.a.b.b_2).
package com.skin.core.attr;

import android.view.View;

import com.skin.core.SkinResources;

/** Applies one custom layout attribute that names a skin resource. */
public interface SkinAttrHandler {
    /** The attribute's name as written in layouts. */
    String getAttrName();

    /** Applies the skin value named {@code resName} to the view. */
    void apply(SkinResources resources, View view, String resName);
}
