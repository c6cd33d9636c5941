package com.lormevio.accounting.util;

import com.lormevio.accounting.jz.JZApp;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

/**
 * Small caches kept in the app's preferences: sets of message ids already seen, per key.
 */
public class CacheHelper {
    private static final CacheHelper INSTANCE = new CacheHelper();

    public static CacheHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The ids stored under key (empty when none), read when subscribed. The set is a copy the
     * caller may change.
     */
    public Observable<Set<String>> loadMessages(final String key) {
        return Observable.fromCallable(new Callable<Set<String>>() {
            @Override
            public Set<String> call() {
                Set<String> stored = UserPrefs.getStringSet(JZApp.getAppContext(), key);
                return stored == null ? new HashSet<String>() : new HashSet<>(stored);
            }
        });
    }

    /**
     * Adds the ids to those stored under key.
     */
    public void saveMessages(String key, Collection<String> ids) {
        Set<String> stored = UserPrefs.getStringSet(JZApp.getAppContext(), key);
        Set<String> merged = stored == null ? new HashSet<String>() : new HashSet<>(stored);
        merged.addAll(ids);
        UserPrefs.putStringSet(JZApp.getAppContext(), key, merged);
    }
}
