// Stand-in for the in-house skin engine's manager (com.skin.core.SkinManager; the obfuscated
// com.g.a.d_2 / com.f.a.d_2 / com.e.a.d_2; the same API is imported as com.skin.loader.SkinManager,
// com.skin.manager.SkinManager and com.theme.skin.SkinManager: callers import this one).
// A skin file here is a text file of "name=value" lines: "#RRGGBB"/"#AARRGGBB" colours (also
// usable as drawables), "true"/"false", "@name" for an app resource of that name, or plain text.
package com.skin.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.skin.core.attr.SkinAttrHandler;
import com.skin.core.base.SkinBaseActivity;
import com.skin.core.callback.SkinLoadListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the skin in use (the app's own resources, or one loaded from a skin file), remembers it
 * across starts, and tells the open activities when it changes.
 */
public class SkinManager {
    private static final String PREFS = "skin_engine";
    private static final String KEY_PATH = "skin_path";
    private static final SkinManager INSTANCE = new SkinManager();

    private Context context;
    private SkinResources inner;
    private volatile SkinResources current;
    private volatile String skinPath;
    private final List<SkinBaseActivity> activities = new CopyOnWriteArrayList<>();
    private final Map<String, SkinAttrHandler> attrHandlers = new HashMap<>();

    public static SkinManager getInstance() {
        return INSTANCE;
    }

    /**
     * Binds the engine to the app and puts back the skin used last time; later calls with the
     * same app do nothing.
     */
    public synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        if (this.context == app) {
            return;
        }
        this.context = app;
        skinPath = null;
        inner = new SkinResources(this.context);
        current = inner;
        String saved = prefs().getString(KEY_PATH, null);
        if (saved != null) {
            try {
                current = new SkinResources(this.context, readSkin(saved));
                skinPath = saved;
            } catch (IOException e) {
                prefs().edit().remove(KEY_PATH).apply();
            }
        }
    }

    public synchronized void addAttrHandlers(Map<String, SkinAttrHandler> handlers) {
        attrHandlers.putAll(handlers);
    }

    public synchronized SkinAttrHandler getAttrHandler(String attrName) {
        return attrHandlers.get(attrName);
    }

    /** The skin in use. */
    public SkinResources getSkinResources() {
        if (current == null) {
            throw new IllegalStateException("SkinManager.init was not called");
        }
        return current;
    }

    public SkinResources getResourceManager() {
        return getSkinResources();
    }

    public SkinResources getResources() {
        return getSkinResources();
    }

    /** The app's own resources, whatever skin is in use. */
    public SkinResources getInnerResources() {
        getSkinResources();
        return inner;
    }

    /** Whether a skin file is in use rather than the app's own look. */
    public boolean isExternalSkin() {
        return current != null && current.isExternal();
    }

    public boolean isSkinApplied() {
        return isExternalSkin();
    }

    public boolean isSkinEnabled() {
        return isExternalSkin();
    }

    public boolean hasSkin() {
        return isExternalSkin();
    }

    /** The file name of the skin in use, null for the app's own look. */
    public String getCurrentSkinName() {
        String path = skinPath;
        return path == null ? null : new File(path).getName();
    }

    /** Loads the skin file and makes it the one in use; the listener may be null. */
    public void loadSkin(String path, SkinLoadListener listener) {
        if (listener != null) {
            listener.onStart();
        }
        Map<String, String> entries;
        try {
            entries = readSkin(path);
        } catch (IOException e) {
            if (listener != null) {
                listener.onFailed(e);
            }
            return;
        }
        current = new SkinResources(context, entries);
        skinPath = path;
        prefs().edit().putString(KEY_PATH, path).apply();
        notifyChanged();
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /** Goes back to the app's own look. */
    public void restoreDefaultSkin() {
        current = inner;
        skinPath = null;
        prefs().edit().remove(KEY_PATH).apply();
        notifyChanged();
    }

    public void register(SkinBaseActivity activity) {
        activities.add(activity);
    }

    public void unregister(SkinBaseActivity activity) {
        activities.remove(activity);
    }

    private void notifyChanged() {
        Runnable notify = new Runnable() {
            @Override
            public void run() {
                for (SkinBaseActivity activity : activities) {
                    activity.onSkinChanged(false);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notify.run();
        } else {
            new Handler(Looper.getMainLooper()).post(notify);
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Map<String, String> readSkin(String path) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    entries.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        }
        return entries;
    }
}
