/*
 * Mutable int level with constants 0 and 1; the source-only Kind annotation lists no values, so
 * any int is accepted.
 */
package com.lormevio.accounting.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Level {
    @Retention(RetentionPolicy.SOURCE)
    public @interface Kind {
    }

    public static final int LEVEL_LOW = 0;
    public static final int LEVEL_HIGH = 1;
    public int level;

    public Level(@Kind int kind) {
        this.level = kind;
    }
}
