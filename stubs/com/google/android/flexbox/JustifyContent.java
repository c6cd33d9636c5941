// Stand-in for Google flexbox-layout 1.0.0 (com.google.android.flexbox; the support-library build is not served on Maven Central).
package com.google.android.flexbox;

/** Placement of items along a line. */
public @interface JustifyContent {
    /**
     * Flexbox also defines SPACE_BETWEEN = 3 and SPACE_AROUND = 4, which this stub leaves out.
     */
    int FLEX_START = 0;
    int FLEX_END = 1;
    int CENTER = 2;
}
