// Stand-in for Google flexbox-layout 1.0.0 (com.google.android.flexbox; the support-library build is not served on Maven Central).
package com.google.android.flexbox;

/** Whether items wrap onto new lines. */
public @interface FlexWrap {
    /**
     * The library also has WRAP_REVERSE (2), which is not defined here.
     */
    int NOWRAP = 0;
    int WRAP = 1;
}
