/*
 * Reuses objects: acquire takes the oldest pooled instance or asks the factory for a new one, and
 * release returns an instance. The pool holds at most thirty.
 */
package com.lormevio.accounting.util;

import java.util.LinkedList;
import java.util.List;

public class ObjectPool<T> {
    public interface Factory<T> {
        T create();
    }

    private List<T> pool = new LinkedList<>();
    private final int maxSize = 30;
    private Factory<T> factory;

    public ObjectPool(Factory<T> factory) {
        this.factory = factory;
    }

    public T acquire() {
        T object;
        if (pool.size() > 0) {
            object = pool.remove(0);
            // A pooled null is dropped, and a fresh object comes from the factory instead.
            if (object != null) {
                return object;
            }
        }
        object = factory.create();

        return object;
    }

    public boolean release(T object) {
        boolean result;
        // Rejects the object when thirty are already held or an equal object, by equals, is
        // pooled.
        if (pool.size() >= maxSize || pool.contains(object)) {
            result = false;
        } else {
            pool.add(object);
            result = true;
        }

        return result;
    }
}
