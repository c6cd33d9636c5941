/*
 * Formats a message, appends the stack trace of an optional trailing Throwable and prints the
 * result through Log.println under the instance's tag. Every level method funnels into print.
 */
package com.lormevio.accounting.util;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Writes to the Android log under one tag. A message with arguments is a String.format pattern;
 * a Throwable given last is written with its stack trace.
 */
public class Logger {
    private static final String DEFAULT_TAG = "JZApp";
    private final String tag;

    public Logger() {
        this(DEFAULT_TAG);
    }

    public Logger(String tag) {
        // A null tag falls back to "JZApp".
        this.tag = tag == null ? DEFAULT_TAG : tag;
    }

    public void d(String message, Object... args) {
        print(Log.DEBUG, message, args);
    }

    public void debug(String message, Object... args) {
        print(Log.DEBUG, message, args);
    }

    public void log(String message, Object... args) {
        print(Log.DEBUG, message, args);
    }

    public void i(String message, Object... args) {
        print(Log.INFO, message, args);
    }

    public void info(String message, Object... args) {
        print(Log.INFO, message, args);
    }

    public void warn(String message, Object... args) {
        print(Log.WARN, message, args);
    }

    public void error(String message, Object... args) {
        print(Log.ERROR, message, args);
    }

    private void print(int priority, String message, Object[] args) {
        Throwable error = null;
        // A Throwable in the last argument is taken out before formatting. error("x %d", 5, e)
        // formats "x 5" and then adds e's trace.
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            error = (Throwable) args[args.length - 1];
            args = Arrays.copyOf(args, args.length - 1);
        }
        String text = String.valueOf(message);
        // With no arguments left, the message is not formatted, so a literal '%' prints as it is.
        if (args.length > 0) {
            try {
                text = String.format(Locale.US, text, args);
            } catch (IllegalFormatException e) {
                // On a pattern that doesn't fit its arguments, the raw message is kept and the
                // arguments are appended. d("a %d", "b") gives "a %d [b]".
                text = text + " " + Arrays.toString(args);
            }
        }
        if (error != null) {
            text = text + '\n' + Log.getStackTraceString(error);
        }
        Log.println(priority, tag, text);
    }
}
