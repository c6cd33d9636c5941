package com.lormevio.accounting.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The database version in which a table or column was added.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface Version {
    // Read by reflection at run time (RUNTIME retention); a double, so a version like 2.1 fits.
    double version();
}
