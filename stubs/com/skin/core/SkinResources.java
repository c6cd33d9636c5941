// Stand-in for the skin engine's resources (com.skin.core.SkinResources; the obfuscated
// com.g.a.c_2 / com.f.a.c_2 / com.e.a.c_2). Looks skin values up by resource name.
package com.skin.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import java.util.Collections;
import java.util.Map;

/**
 * The values of one skin, by name. A loaded skin answers only the names it holds; the default
 * skin is the app's own resources of that name. A missing colour is -1, a missing drawable null.
 */
public class SkinResources {
    private final Context context;
    private final Map<String, String> entries;

    /** The app's own resources. */
    SkinResources(Context context) {
        this(context, null);
    }

    /** A loaded skin: its entries only (null means the app's own resources). */
    SkinResources(Context context, Map<String, String> entries) {
        this.context = context;
        this.entries = entries == null ? null : Collections.unmodifiableMap(entries);
    }

    boolean isExternal() {
        return entries != null;
    }

    public int getColor(String name) {
        if (entries != null) {
            String value = entries.get(name);
            if (value == null) {
                return -1;
            }
            if (value.startsWith("@")) {
                return appColor(value.substring(1));
            }
            try {
                return Color.parseColor(value.trim());
            } catch (IllegalArgumentException e) {
                return -1;
            }
        }
        return appColor(name);
    }

    public Drawable getDrawable(String name) {
        if (entries != null) {
            String value = entries.get(name);
            if (value == null) {
                return null;
            }
            if (value.startsWith("@")) {
                return appDrawable(value.substring(1));
            }
            try {
                return new ColorDrawable(Color.parseColor(value.trim()));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return appDrawable(name);
    }

    public boolean getBoolean(String name) {
        if (entries != null) {
            return Boolean.parseBoolean(entries.get(name));
        }
        int id = id(name, "bool");
        return id != 0 && context.getResources().getBoolean(id);
    }

    public String getString(String name) {
        if (entries != null) {
            return entries.get(name);
        }
        int id = id(name, "string");
        return id == 0 ? null : context.getString(id);
    }

    private int appColor(String name) {
        int id = id(name, "color");
        return id == 0 ? -1 : ContextCompat.getColor(context, id);
    }

    private Drawable appDrawable(String name) {
        int id = id(name, "drawable");
        if (id == 0) {
            id = id(name, "color");
        }
        return id == 0 ? null : ContextCompat.getDrawable(context, id);
    }

    private int id(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
