// Stand-in for Google flexbox-layout 1.0.0 (com.google.android.flexbox; the support-library build is not served on Maven Central).
package com.google.android.flexbox;

/** Main axis of the flex lines. */
public @interface FlexDirection {
    /**
     * Only the row directions exist here, while the library also has COLUMN (2) and COLUMN_REVERSE
     * (3).
     */
    int ROW = 0;
    int ROW_REVERSE = 1;
}
