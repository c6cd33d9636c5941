/*
 * Masks password fields by presenting a live view of the typed text in which every character reads
 * as '*'.
 */
package com.lormevio.accounting.util;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Hides a password as a row of '*'.
 */
public class PasswordMaskTransformation extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(final CharSequence source, View view) {
        // The view wraps the source rather than copying it, so its length follows later edits.
        return new CharSequence() {
            @Override
            public int length() {
                return source.length();
            }

            @Override
            public char charAt(int index) {
                return '*';
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                // The range [start, end) becomes as many '*' characters, whatever the text holds.
                StringBuilder sb = new StringBuilder();
                for (int i = start; i < end; i++) {
                    sb.append('*');
                }
                return sb;
            }

            @Override
            public String toString() {
                return subSequence(0, length()).toString();
            }
        };
    }
}
