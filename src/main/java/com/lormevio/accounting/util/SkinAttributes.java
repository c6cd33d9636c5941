/*
 * Builds a fresh map from layout attribute name to a skin handler that re-applies that attribute
 * from the current skin. Each handler reports the same name it is keyed under and checks the view
 * type. It then looks up the named resource and applies it only when the lookup finds something.
 * Views of other types are left untouched.
 */
package com.lormevio.accounting.util;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.ui.CodeView;
import com.lormevio.accounting.ui.JZImageView;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;
import com.skin.core.attr.SkinAttrHandler;

import java.util.HashMap;
import java.util.Map;

public class SkinAttributes {

    /**
     * A new HashMap is returned on every call, so callers may add or remove entries without
     * affecting later calls.
     */
    public static Map<String, SkinAttrHandler> getAttributeHandlers() {
        Map<String, SkinAttrHandler> handlers = new HashMap<>();
        //自定义的 srcCompat，简化代码
        handlers.put("srcCompat", new SkinAttrHandler() {
            @Override
            public String getAttrName() {
                return "srcCompat";
            }

            @Override
            public void apply(SkinResources resourceManager, View view, String resName) {
                if (view instanceof ImageView) {
                    // Unlike the color handlers, this ignores the resourceManager argument and
                    // asks the SkinManager singleton for the drawable. A null drawable leaves the
                    // current image in place.
                    Drawable drawable = SkinManager.getInstance().getResourceManager().getDrawable(resName);
                    if (drawable != null) {
                        ((ImageView) view).setImageDrawable(drawable);
                    }
                }
            }
        });
        //JZImageView描边颜色
        handlers.put("jzStrokeColor", new SkinAttrHandler() {
            @Override
            public String getAttrName() {
                return "jzStrokeColor";
            }

            @Override
            public void apply(SkinResources resourceManager, View view, String resName) {
                if (view instanceof JZImageView) {
                    // A result of -1 is treated as a failed lookup and leaves the stroke
                    // unchanged. The fill, image-color, code-text and card handlers below apply
                    // the same check.
                    int color = resourceManager.getColor(resName);
                    if (color != -1) {
                        ((JZImageView) view).setStroke(color);
                    }
                }
            }
        });
        //JZImageView填充颜色
        handlers.put("jzFillColor", new SkinAttrHandler() {
            @Override
            public String getAttrName() {
                return "jzFillColor";
            }

            @Override
            public void apply(SkinResources resourceManager, View view, String resName) {
                if (view instanceof JZImageView) {
                    int color = resourceManager.getColor(resName);
                    if (color != -1) {
                        ((JZImageView) view).setFill(color);
                    }
                }
            }
        });
        //JZImageView图片填充颜色
        handlers.put("jzImageColor", new SkinAttrHandler() {
            @Override
            public String getAttrName() {
                return "jzImageColor";
            }

            @Override
            public void apply(SkinResources resourceManager, View view, String resName) {
                if (view instanceof JZImageView) {
                    int color = resourceManager.getColor(resName);
                    if (color != -1) {
                        ((JZImageView) view).setImageColor(color);
                    }
                }
            }
        });
        //CodeView 文本颜色
        handlers.put("codeTextColor", new SkinAttrHandler() {
            @Override
            public String getAttrName() {
                return "codeTextColor";
            }

            @Override
            public void apply(SkinResources resourceManager, View view, String resName) {
                // Only CodeView instances are affected; other views carrying this attribute are
                // ignored.
                if (view instanceof CodeView) {
                    int color = resourceManager.getColor(resName);
                    if (color != -1) {
                        ((CodeView) view).setCodeTextColor(color);
                    }
                }
            }
        });
        //CardView背景色
        handlers.put("cardBackgroundColor", new SkinAttrHandler() {
            @Override
            public String getAttrName() {
                return "cardBackgroundColor";
            }

            @Override
            public void apply(SkinResources resourceManager, View view, String resName) {
                if (view instanceof CardView) {
                    int color = resourceManager.getColor(resName);
                    if (color != -1) {
                        ((CardView) view).setCardBackgroundColor(0xff000000 | color);
                    }
                }
            }
        });
        return handlers;
    }

}
