// Stand-in for the skin engine's base activity (com.skin.core.base.SkinBaseActivity).
package com.skin.core.base;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.skin.core.SkinManager;
import com.skin.core.SkinResources;
import com.skin.core.attr.SkinAttrHandler;
import com.skin.core.callback.Skinnable;
import com.skin.core.observer.SkinObserver;
import com.skin.loader.listener.SkinListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Notes, while its layouts are inflated, every view attribute that refers to a resource named
 * "skin_*", and sets those attributes again from the skin in use whenever the skin changes.
 */
public class SkinBaseActivity extends AppCompatActivity {
    private static final String[] VIEW_PREFIXES = {"android.widget.", "android.view.", "android.webkit."};

    private final List<SkinAttr> skinAttrs = new ArrayList<>();

    private static final class SkinAttr {
        final View view;
        final String attrName;
        final String resName;

        SkinAttr(View view, String attrName, String resName) {
            this.view = view;
            this.attrName = attrName;
            this.resName = resName;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SkinManager.getInstance().init(getApplicationContext());
        LayoutInflater inflater = getLayoutInflater();
        if (inflater.getFactory() == null) {
            LayoutInflaterCompat.setFactory2(inflater, new LayoutInflater.Factory2() {
                @Override
                public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                    return createSkinView(parent, name, context, attrs);
                }

                @Override
                public View onCreateView(String name, Context context, AttributeSet attrs) {
                    return createSkinView(null, name, context, attrs);
                }
            });
        }
        super.onCreate(savedInstanceState);
        SkinManager.getInstance().register(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isSkinEnabled() && SkinManager.getInstance().isExternalSkin()) {
            applySkinToViews();
        }
    }

    @Override
    protected void onDestroy() {
        SkinManager.getInstance().unregister(this);
        skinAttrs.clear();
        super.onDestroy();
    }

    /** Whether this screen follows the skin; screens with a fixed look answer false. */
    protected boolean isSkinEnabled() {
        return true;
    }

    public boolean isSkinEnable() {
        return isSkinEnabled();
    }

    /** Called by the engine when another skin has been put in use. */
    public void onSkinChanged(boolean showLoading) {
        onSkinUpdate(false);
    }

    /** Sets the noted attributes and the self-skinning views again from the skin in use. */
    public void onSkinUpdate(boolean changed) {
        applySkinToViews();
    }

    private void applySkinToViews() {
        SkinResources resources = SkinManager.getInstance().getSkinResources();
        for (SkinAttr attr : skinAttrs) {
            apply(resources, attr);
        }
        View decor = getWindow().getDecorView();
        notifyViews(decor, resources);
    }

    private void apply(SkinResources resources, SkinAttr attr) {
        View view = attr.view;
        switch (attr.attrName) {
            case "background": {
                Drawable drawable = resources.getDrawable(attr.resName);
                if (drawable != null) {
                    view.setBackgroundDrawable(drawable);
                }
                return;
            }
            case "src": {
                Drawable drawable = resources.getDrawable(attr.resName);
                if (drawable != null && view instanceof ImageView) {
                    ((ImageView) view).setImageDrawable(drawable);
                }
                return;
            }
            case "textColor": {
                int color = resources.getColor(attr.resName);
                if (color != -1 && view instanceof TextView) {
                    ((TextView) view).setTextColor(color);
                }
                return;
            }
            case "textColorHint": {
                int color = resources.getColor(attr.resName);
                if (color != -1 && view instanceof TextView) {
                    ((TextView) view).setHintTextColor(color);
                }
                return;
            }
            default: {
                SkinAttrHandler handler = SkinManager.getInstance().getAttrHandler(attr.attrName);
                if (handler != null) {
                    handler.apply(resources, view, attr.resName);
                }
            }
        }
    }

    private static void notifyViews(View view, SkinResources resources) {
        if (view instanceof Skinnable) {
            ((Skinnable) view).applySkin(resources);
        }
        if (view instanceof SkinObserver) {
            ((SkinObserver) view).onSkinChanged(resources);
        }
        if (view instanceof SkinListener) {
            ((SkinListener) view).onSkinChanged(resources);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                notifyViews(group.getChildAt(i), resources);
            }
        }
    }

    private View createSkinView(View parent, String name, Context context, AttributeSet attrs) {
        if ("fragment".equals(name)) {
            return null;
        }
        View view = getDelegate().createView(parent, name, context, attrs);
        if (view == null) {
            view = inflateByName(name, context, attrs);
        }
        if (view != null) {
            noteSkinAttrs(view, attrs);
        }
        return view;
    }

    private View inflateByName(String name, Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        try {
            if (name.indexOf('.') >= 0) {
                return inflater.createView(context, name, null, attrs);
            }
            for (String prefix : VIEW_PREFIXES) {
                try {
                    return inflater.createView(context, name, prefix, attrs);
                } catch (ClassNotFoundException ignored) {
                    // try the next package
                }
            }
        } catch (ClassNotFoundException ignored) {
            // left to the inflater
        }
        return null;
    }

    private void noteSkinAttrs(View view, AttributeSet attrs) {
        Resources res = getResources();
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String value = attrs.getAttributeValue(i);
            if (value == null || !value.startsWith("@")) {
                continue;
            }
            int id = attrs.getAttributeResourceValue(i, 0);
            if (id == 0) {
                continue;
            }
            try {
                String resName = res.getResourceEntryName(id);
                if (resName.startsWith("skin_")) {
                    skinAttrs.add(new SkinAttr(view, attrs.getAttributeName(i), resName));
                }
            } catch (Resources.NotFoundException ignored) {
                // not one of the app's resources
            }
        }
    }
}
