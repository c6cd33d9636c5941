/*
 * Holds the generic type a subclass supplies, read once when the subclass is built.
 */
package com.belnorex.yyad.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Captures a generic type: new TypeToken&lt;List&lt;Foo&gt;&gt;() {}.getType(). */
public abstract class TypeToken<T> {
    private final Type type;

    protected TypeToken() {
        // A raw subclass would throw ClassCastException here.
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
