package com.lormevio.accounting.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

/**
 * Checks on strings and spans for coloured or clickable parts of a text.
 */
public class StringUtils {

    /**
     * Null counts as empty, so callers need no separate null check.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Whether the text is empty or only white space. */
    public static boolean isBlank(String s) {
        // trim() drops every char up to a space, so tabs and newlines alone also count as blank.
        return s == null || s.trim().length() == 0;
    }

    /** Whether the text is a plain decimal number ("12", "3.5"). */
    public static boolean isNumeric(String s) {
        // The whole string must match: "-3" and "3.5" pass; "+3", ".5", "5." and "1e3" do not.
        return s != null && s.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * The text in baseColor with the highlight (appended when the text doesn't hold it) in the
     * colour resource.
     */
    public static SpannableString highlightText(Context context, String text, String highlight, int highlightColorRes, int baseColor) {
        // An appended highlight sits at the end of the text.
        String full = text.contains(highlight) ? text : text + highlight;
        SpannableString span = new SpannableString(full);
        // Set before the highlight span so the highlight, added later, draws over the base colour.
        span.setSpan(new ForegroundColorSpan(baseColor), 0, full.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Only the first occurrence of the highlight is coloured.
        int start = full.indexOf(highlight);
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, highlightColorRes)),
                start, start + highlight.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Makes start..end of the text clickable, drawn in the colour resource, underlined when asked.
     */
    public static SpannableStringBuilder highlightSpan(final View.OnClickListener listener, SpannableStringBuilder text,
                                                       int start, int end, int colorRes, Context context, final boolean underline) {
        final int color = ContextCompat.getColor(context, colorRes);
        // Taps reach this span only when the TextView has a movement method such as
        // LinkMovementMethod. EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the
        // span.
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                listener.onClick(widget);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                // Replaces the default link colour and underline.
                paint.setColor(color);
                paint.setUnderlineText(underline);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * Same as highlightSpan.
     */
    public static SpannableStringBuilder makeClickableText(View.OnClickListener listener, SpannableStringBuilder text,
                                                           int start, int end, int colorRes, Context context, boolean underline) {
        return highlightSpan(listener, text, start, end, colorRes, context, underline);
    }
}
