package com.lormevio.accounting.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;
import com.skin.core.SkinManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Static helpers shared across the app: sizes, network state, streams, formatting, parsing,
 * drawables and intents.
 */
public class AppUtils {

    // ---- sizes ----

    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, int dp) {
        return dip2px(context, dp);
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    // ---- network ----

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // ---- streams ----

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * MD5 of the text's UTF-8 bytes as hex, upper case when asked.
     */
    public static String md5(String text, boolean upperCase) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(upperCase ? "%02X" : "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- bitmaps ----

    /**
     * A blurred copy of the bitmap: scaled down by {@code scale}, box-blurred with the given
     * radius (in pixels of the scaled copy).
     */
    public static Bitmap blurBitmap(Context context, Bitmap source, float scale, int radius) {
        int w = Math.max(1, Math.round(source.getWidth() * scale));
        int h = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] out = new int[w * h];
        boxBlur(pixels, out, w, h, radius, true);
        boxBlur(out, pixels, w, h, radius, false);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    int p = horizontal ? in[line * w + k] : in[k * w + line];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
                int idx = horizontal ? line * w + i : i * w + line;
                out[idx] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }

    // ---- more sizes ----

    public static int dpToPx(Context context, int dp) {
        return dpToPx(context, (float) dp);
    }

    public static int dip2px(Context context, int dp) {
        return dip2px(context, (float) dp);
    }

    /** dp to pixels, following the user's text size setting as sp does. */
    public static float dpToPxScaled(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density * getTextScaleFactor(context);
    }

    public static int pxtodp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The user's text size factor (1 when unchanged). */
    public static float getTextScaleFactor(Context context) {
        return UserPrefs.getFloat(context, "SP_SCALE_TEXT_FACTOR", 1.0f);
    }

    public static String getScreenResolution() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    /** Height of the screen part the app's window doesn't cover at the bottom (a navigation bar). */
    public static int getBottomOffset(Activity activity) {
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics usable = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
        activity.getWindowManager().getDefaultDisplay().getMetrics(usable);
        return Math.max(0, real.heightPixels - usable.heightPixels);
    }

    /** Width of the text counting a Chinese (or other wide) character as 2 and others as 1. */
    public static int getStringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += text.charAt(i) > 0xff ? 2 : 1;
        }
        return width;
    }

    // ---- money and numbers ----

    private static final DecimalFormat MONEY = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
    private static final DecimalFormat MONEY_GROUPED = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
    private static final DecimalFormat DECIMAL = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));

    static {
        MONEY.setRoundingMode(RoundingMode.HALF_UP);
        MONEY_GROUPED.setRoundingMode(RoundingMode.HALF_UP);
        DECIMAL.setRoundingMode(RoundingMode.HALF_UP);
    }

    /** Two decimals, no grouping: 1234.5 gives "1234.50". */
    public static String formatMoney(double money) {
        synchronized (MONEY) {
            return MONEY.format(money);
        }
    }

    public static String formatMoney(Double money) {
        return formatMoney(money == null ? 0d : money);
    }

    /** Two decimals, grouped by thousands when the user turned that on ("SP_THOUSANDS_SEPARATOR"). */
    public static String formatMoneyGrouped(double money) {
        if (!isThousandsSeparatorOn()) {
            return formatMoney(money);
        }
        synchronized (MONEY_GROUPED) {
            return MONEY_GROUPED.format(money);
        }
    }

    public static String formatMoneyGrouped(Double money) {
        return formatMoneyGrouped(money == null ? 0d : money);
    }

    private static boolean isThousandsSeparatorOn() {
        Context context = com.lormevio.accounting.jz.JZApp.getAppContext();
        return context != null && UserPrefs.getBoolean(context, "SP_THOUSANDS_SEPARATOR", false);
    }

    /**
     * Two decimals with a "+" before positive amounts when showPlus, and without a ".00"
     * (".X0" keeps one decimal) when trimZeros.
     */
    public static String formatMoneySigned(double money, boolean showPlus, boolean trimZeros) {
        return signed(formatMoney(money), money, showPlus, trimZeros);
    }

    /** As formatMoneySigned, grouped by thousands when the user turned that on. */
    public static String formatMoneySignedGrouped(double money, boolean showPlus, boolean trimZeros) {
        return signed(formatMoneyGrouped(money), money, showPlus, trimZeros);
    }

    public static String formatMoneySignedGrouped(Double money, boolean showPlus, boolean trimZeros) {
        return formatMoneySignedGrouped(money == null ? 0d : money, showPlus, trimZeros);
    }

    public static String formatMoney(double money, boolean showPlus, boolean trimZeros) {
        return formatMoneySignedGrouped(money, showPlus, trimZeros);
    }

    public static String formatMoneyText(double money, boolean showPlus, boolean trimZeros) {
        return formatMoneySignedGrouped(money, showPlus, trimZeros);
    }

    public static String formatMoneyWithOptions(Double money, boolean showPlus, boolean trimZeros) {
        return formatMoneySignedGrouped(money, showPlus, trimZeros);
    }

    public static String formatAmount(double money, boolean showPlus, boolean trimZeros) {
        return formatMoneySignedGrouped(money, showPlus, trimZeros);
    }

    public static String formatAmount(Double money, boolean showPlus, boolean trimZeros) {
        return formatMoneySignedGrouped(money, showPlus, trimZeros);
    }

    public static String formatAmount(double money) {
        return formatMoneyGrouped(money);
    }

    private static String signed(String text, double money, boolean showPlus, boolean trimZeros) {
        if (trimZeros && text.contains(".")) {
            text = text.replaceAll("0+$", "");
            if (text.endsWith(".")) {
                text = text.substring(0, text.length() - 1);
            }
        }
        return showPlus && money > 0 ? "+" + text : text;
    }

    /** Up to two decimals, no trailing zeros: 3.50 gives "3.5", 4.00 gives "4". */
    public static String formatNumber(double value) {
        synchronized (DECIMAL) {
            return DECIMAL.format(value);
        }
    }

    public static String formatNumber(Double value) {
        return formatNumber(value == null ? 0d : value);
    }

    public static String formatDecimal(double value) {
        return formatNumber(value);
    }

    /** The amount as typed in an edit box: up to two decimals, empty for 0. */
    public static String formatEditMoney(double money) {
        return money == 0 ? "" : formatNumber(money);
    }

    /** Bytes as "1.23MB" etc., the number written with the given DecimalFormat pattern. */
    public static String formatFileSize(long bytes, String pattern) {
        DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return format.format(bytes / 1024d) + "KB";
        } else if (bytes < 1024L * 1024 * 1024) {
            return format.format(bytes / (1024d * 1024)) + "MB";
        }
        return format.format(bytes / (1024d * 1024 * 1024)) + "GB";
    }

    /** Compares two versions such as "4.10.0" and "4.2.1" by their numeric parts, in order (a suffix after '_' is cut). */
    public static int compareVersion(String a, String b) {
        String[] x = a.split("_")[0].split("\\."), y = b.split("_")[0].split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? Long.parseLong(x[i]) : 0, i < y.length ? Long.parseLong(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** Half-up rounding to the given number of decimals. */
    public static double roundDouble(int scale, double value) {
        return new BigDecimal(Double.toString(value)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    /** Half-up rounding to the given number of decimals, without trailing zeros. */
    public static BigDecimal roundBigDecimal(int scale, BigDecimal value) {
        BigDecimal rounded = value.setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros();
        return rounded.scale() < 0 ? rounded.setScale(0) : rounded;
    }

    public static double round2(double value) {
        return roundDouble(2, value);
    }

    public static double round2(Double value) {
        return round2(value == null ? 0d : value);
    }

    public static double round(double value) {
        return round2(value);
    }

    public static double round(Double value) {
        return round2(value);
    }

    public static double roundMoney(double value) {
        return round2(value);
    }

    /** The typed amount, 0 when empty or not a number. */
    public static double parseAmountOrZero(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        try {
            return Double.parseDouble(text.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The typed amount; NumberFormatException when empty or not a number (the amount forms refuse it). */
    public static double parseMoney(String text) {
        return Double.parseDouble(text.trim().replace(",", ""));
    }

    public static int toInt(String text) {
        return (int) parseAmountOrZero(text);
    }

    /** The typed number, 0 (below any allowed value) when empty or not a number. */
    public static double parseDateOrMin(String text) {
        return parseAmountOrZero(text);
    }

    // ---- dates ----

    public static String formatDate(Date date) {
        return formatDateWithPattern(date, "yyyy-MM-dd");
    }

    public static String formatDateWithPattern(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static Date parseDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    /** "yyyy-MM" to the first day of that month. */
    public static Date parseMonth(String month) {
        return parseDate(month, "yyyy-MM");
    }

    public static Date toMonthDate(String month) {
        return parseMonth(month);
    }

    /** Sets the calendar to the start of its day. */
    public static void truncateToDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static void resetTime(Calendar calendar) {
        truncateToDay(calendar);
    }

    public static void initCalendar(Calendar calendar) {
        truncateToDay(calendar);
    }

    /** Milliseconds since the app was first installed. */
    public static long getInstallDuration(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return System.currentTimeMillis() - info.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    // ---- text ----

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isMobileNumber(String text) {
        return text != null && MOBILE.matcher(text).matches();
    }

    /** "13812345678" gives "138****5678"; other text is returned as is. */
    public static String maskPhoneNumber(String phone) {
        if (phone == null || phone.length() < 11) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    /** The text without characters a name can't hold (control characters and line breaks). */
    public static String removeInvalidChars(String text) {
        return text == null ? null : text.replaceAll("[\\p{Cntrl}\\r\\n]", "");
    }

    /** The format filled with the arguments, each argument shown in the highlight colour. */
    public static SpannableString highlightArgs(Context context, String format, Object... args) {
        return highlightSpans(format, args, new ForegroundColorSpanMaker(getHighlightColor(context)));
    }

    public static SpannableString highlightDefault(Context context, String format, String arg) {
        return highlightArgs(context, format, arg);
    }

    public static SpannableString formatColorText(Context context, String format, String arg) {
        return highlightArgs(context, format, arg);
    }

    public static SpannableString spanWithColor(Context context, String format, String arg) {
        return highlightArgs(context, format, arg);
    }

    /** The format filled with the argument, the argument shown in the given colour. */
    public static SpannableString highlightText(Context context, String format, String arg, int color) {
        return highlightSpans(format, new Object[]{arg}, new ForegroundColorSpanMaker(color));
    }

    /** The format filled with the argument, the argument drawn at the given size in pixels. */
    public static SpannableString highlightTextSize(String format, String arg, int sizePx) {
        return highlightSpans(format, new Object[]{arg}, new SizeSpanMaker(sizePx));
    }

    /** The text's "%s" filled with the extra, the extra drawn at the given size in pixels. */
    public static SpannableString spanWithSize(String text, String extra, int sizePx) {
        return highlightTextSize(text, extra, sizePx);
    }

    private interface SpanMaker {
        Object make();
    }

    private static final class ForegroundColorSpanMaker implements SpanMaker {
        private final int color;

        ForegroundColorSpanMaker(int color) {
            this.color = color;
        }

        @Override
        public Object make() {
            return new ForegroundColorSpan(color);
        }
    }

    private static final class SizeSpanMaker implements SpanMaker {
        private final int size;

        SizeSpanMaker(int size) {
            this.size = size;
        }

        @Override
        public Object make() {
            return new AbsoluteSizeSpan(size);
        }
    }

    private static SpannableString highlightSpans(String format, Object[] args, SpanMaker maker) {
        StringBuilder text = new StringBuilder();
        List<int[]> ranges = new ArrayList<>();
        int argIndex = 0;
        int i = 0;
        while (i < format.length()) {
            if (format.startsWith("%s", i) && argIndex < args.length) {
                String value = String.valueOf(args[argIndex++]);
                ranges.add(new int[]{text.length(), text.length() + value.length()});
                text.append(value);
                i += 2;
            } else {
                text.append(format.charAt(i++));
            }
        }
        SpannableString span = new SpannableString(text);
        for (int[] range : ranges) {
            span.setSpan(maker.make(), range[0], range[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    private static int getHighlightColor(Context context) {
        return getColorRes(context, R.color.skin_color_text_third);
    }

    // ---- colours and drawables (skin aware) ----

    /** The colour of the resource's name in the skin in use, else the app's own. */
    public static int getColorRes(Context context, int colorRes) {
        int color = SkinManager.getInstance().getSkinResources().getColor(context.getResources().getResourceEntryName(colorRes));
        return color != -1 ? color : ContextCompat.getColor(context, colorRes);
    }

    public static int getColor(Context context, int colorRes) {
        return getColorRes(context, colorRes);
    }

    public static int getSkinColor(Context context, int colorRes) {
        return getColorRes(context, colorRes);
    }

    /** The drawable of the resource's name in the skin in use, else the app's own. */
    public static Drawable getDrawableRes(Context context, int drawableRes) {
        Drawable drawable = SkinManager.getInstance().getSkinResources().getDrawable(context.getResources().getResourceEntryName(drawableRes));
        return drawable != null ? drawable : ContextCompat.getDrawable(context, drawableRes);
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        return getDrawableRes(context, drawableRes);
    }

    public static Drawable getSkinDrawable(Context context, int drawableRes) {
        return getDrawableRes(context, drawableRes);
    }

    /** The app's drawable of that name, null when there is none. */
    public static Drawable getDrawableByName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? null : ContextCompat.getDrawable(context, id);
    }

    /** "#rrggbb", "#aarrggbb" or "rrggbb"; black when not a colour. */
    public static int parseColor(String color) {
        if (color == null) {
            return Color.BLACK;
        }
        String c = color.trim();
        if (!c.startsWith("#")) {
            c = "#" + c;
        }
        try {
            return Color.parseColor(c);
        } catch (IllegalArgumentException e) {
            return Color.BLACK;
        }
    }

    public static int parseColorSafe(String color) {
        return parseColor(color);
    }

    /** A comma separated list of colours (at least two for a gradient; one is used twice). */
    public static int[] parseGradientColors(String colors) {
        String[] parts = colors == null ? new String[0] : colors.split(",");
        if (parts.length == 0) {
            return new int[]{Color.BLACK, Color.BLACK};
        }
        if (parts.length == 1) {
            int c = parseColor(parts[0]);
            return new int[]{c, c};
        }
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = parseColor(parts[i]);
        }
        return result;
    }

    public static int[] parseBookColors(String colors) {
        return parseGradientColors(colors);
    }

    /** The colour the given share of the way from one colour to the other. */
    public static int blendColor(int from, int to, float ratio) {
        float inverse = 1 - ratio;
        int a = (int) (Color.alpha(from) * inverse + Color.alpha(to) * ratio);
        int r = (int) (Color.red(from) * inverse + Color.red(to) * ratio);
        int g = (int) (Color.green(from) * inverse + Color.green(to) * ratio);
        int b = (int) (Color.blue(from) * inverse + Color.blue(to) * ratio);
        return Color.argb(a, r, g, b);
    }

    /** Whether the bitmap is light on average (dark text reads on it); null counts as light. */
    public static boolean isLightBitmap(Bitmap bitmap) {
        return bitmap == null || averageLuminance(bitmap) >= 128;
    }

    public static boolean isDarkImage(Bitmap bitmap) {
        return !isLightBitmap(bitmap);
    }

    private static double averageLuminance(Bitmap bitmap) {
        Bitmap small = Bitmap.createScaledBitmap(bitmap, 16, 16, true);
        double sum = 0;
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                int p = small.getPixel(x, y);
                sum += 0.299 * Color.red(p) + 0.587 * Color.green(p) + 0.114 * Color.blue(p);
            }
        }
        return sum / 256;
    }

    /** A rectangle filled with the (skin) colour, corners rounded by the radius in dp. */
    public static GradientDrawable roundRectDrawable(Context context, int colorRes, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getColorRes(context, colorRes));
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        return drawable;
    }

    public static GradientDrawable createBackground(Context context, int colorRes, int radiusDp) {
        return roundRectDrawable(context, colorRes, radiusDp);
    }

    public static GradientDrawable createSkinDrawable(Context context, int colorRes, int radiusDp) {
        return roundRectDrawable(context, colorRes, radiusDp);
    }

    /** An outline in the (skin) colour, the stroke width in dp. */
    public static GradientDrawable strokeDrawable(Context context, int colorRes, int radiusDp, float strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke(Math.max(1, dpToPx(context, strokeDp)), getColorRes(context, colorRes));
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        return drawable;
    }

    public static GradientDrawable createStrokeDrawable(Context context, int colorRes, int radiusDp, float strokeDp) {
        return strokeDrawable(context, colorRes, radiusDp, strokeDp);
    }

    /** Filled with the first colour, outlined 1dp in the second. */
    public static GradientDrawable strokeRoundRectDrawable(Context context, int fillColorRes, int strokeColorRes, int radiusDp) {
        GradientDrawable drawable = roundRectDrawable(context, fillColorRes, radiusDp);
        drawable.setStroke(Math.max(1, dpToPx(context, 1f)), getColorRes(context, strokeColorRes));
        return drawable;
    }

    /** Rounds only the left corners. */
    public static final int SIDE_LEFT = 16;
    /** Rounds only the right corners. */
    public static final int SIDE_RIGHT = 17;

    /** A filled rectangle with the corners of one side (SIDE_LEFT, SIDE_RIGHT) rounded. */
    public static GradientDrawable partialRoundRectDrawable(Context context, int colorRes, int radiusDp, int side) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getColorRes(context, colorRes));
        drawable.setCornerRadii(sideRadii(dpToPx(context, radiusDp), side));
        return drawable;
    }

    public static GradientDrawable strokePartialRoundRectDrawable(Context context, int colorRes, int radiusDp, int strokeDp, int side) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke(Math.max(1, dpToPx(context, strokeDp)), getColorRes(context, colorRes));
        drawable.setCornerRadii(sideRadii(dpToPx(context, radiusDp), side));
        return drawable;
    }

    private static float[] sideRadii(float r, int side) {
        return side == SIDE_LEFT ? new float[]{r, r, 0, 0, 0, 0, r, r} : new float[]{0, 0, r, r, r, r, 0, 0};
    }

    // ---- views and input ----

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideSoftInput(Context context, View view) {
        hideKeyboard(view);
    }

    public static void showKeyboard(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Cuts the typed text to at most {@code decimals} decimals, keeping the cursor at the end. */
    public static void limitDecimalInput(EditText editText, CharSequence s, int decimals) {
        String text = s.toString();
        int dot = text.indexOf('.');
        if (dot >= 0 && text.length() - dot - 1 > decimals) {
            text = text.substring(0, dot + decimals + 1);
            editText.setText(text);
            editText.setSelection(text.length());
        } else if (text.startsWith(".")) {
            text = "0" + text;
            editText.setText(text);
            editText.setSelection(text.length());
        }
    }

    /** Keeps the amount typed to two decimals. */
    public static void addDecimalWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                limitDecimalInput(editText, s, 2);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /** A decimal amount with at most two decimals. */
    public static void limitMoneyInput(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        addDecimalWatcher(editText);
    }

    public static void setupMoneyEditText(EditText editText) {
        limitMoneyInput(editText);
    }

    public static void setupNumberInput(EditText editText) {
        limitMoneyInput(editText);
    }

    /** At most maxLength characters. */
    public static void limitInputLength(Context context, EditText editText, int maxLength) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public static void limitTextLength(Context context, EditText editText, int maxLength) {
        limitInputLength(context, editText, maxLength);
    }

    /** A memo: at most 50 characters on one line. */
    public static void setupMemoEditText(Context context, EditText editText) {
        editText.setSingleLine(true);
        limitInputLength(context, editText, 50);
    }

    /** Takes the view out of its parent, so it can be added elsewhere. */
    public static View detachView(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    /** Detaches the view and gives it list layout params, for a ListView header. */
    public static View setAbsListLayoutParams(View view) {
        detachView(view);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /** Detaches the view and gives it RecyclerView layout params, for an adapter header. */
    public static View setRecyclerLayoutParams(View view) {
        detachView(view);
        view.setLayoutParams(new android.support.v7.widget.RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /** Draws the view into a PNG file of that name in the pictures folder and tells the gallery. */
    public static void saveViewAsImage(Context context, View view, String fileName) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        File file = new File(dir, fileName);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            ToastUtil.makeText(context, "已保存到" + file.getAbsolutePath(), android.widget.Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            ToastUtil.makeText(context, "保存失败", android.widget.Toast.LENGTH_SHORT).show();
        } finally {
            closeQuietly(out);
        }
    }

    // ---- files and uris ----

    public static boolean copyFile(File source, String targetPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File target = new File(targetPath);
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static boolean copyFile(String sourcePath, String targetPath) {
        return copyFile(new File(sourcePath), targetPath);
    }

    /** android.resource://package/id of one of the app's resources. */
    public static Uri getResourceUri(Context context, int resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resId);
    }

    public static Uri getDrawableUri(Context context, int resId) {
        return getResourceUri(context, resId);
    }

    public static Uri getFileUri(Context context, File file) {
        return Uri.fromFile(file);
    }

    /**
     * This device's id: Android's per-device, per-signing-key ANDROID_ID.
     */
    public static String getAndroidId(Context context) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * The client source code sent with user data; this app is the Android client, code 1.
     */
    public static String getSourceString(Context context) {
        return "1";
    }

    /**
     * A server path (such as an image or banner link) made absolute on the API server; a full
     * http(s) url and an empty value are kept.
     */
    public static String prependApiHost(String url) {
        if (TextUtils.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return AppConfig.getBaseUrl() + (url.startsWith("/") ? url : "/" + url);
    }

    /** A web page path made absolute on the server that hosts the app's pages (the API server here). */
    public static String prependWebHost(String url) {
        return prependApiHost(url);
    }

    /** Opens a web page in the app's web screen, with the title shown in its bar. */
    public static void openWebPage(Context context, String title, String url) {
        Intent intent = new Intent().setClassName(context, "com.lormevio.accounting.jz.WebActivity");
        intent.putExtra("WEBPAGE_URL", url);
        intent.putExtra("WEBPAGE_TITLE", title);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The screen an in-app link opens: an intent: uri as given but kept in this app (no selector
     * to resolve elsewhere, no uri grants), a jump link by parseJumpIntent.
     */
    public static Intent parseIntent(Context context, Uri uri) throws java.net.URISyntaxException {
        if ("intent".equals(uri.getScheme())) {
            Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            intent.setSelector(null);
            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            intent.setPackage(context.getPackageName());
            return intent;
        }
        return parseJumpIntent(context, uri);
    }

    public static boolean isTelLink(String url) {
        return url != null && url.startsWith("tel:");
    }

    public static void dialPhone(Context context, String telUrl) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(telUrl));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Hands a url the web screen cannot show (another scheme) to the app that handles it; false when none does. */
    public static boolean openBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Where this install comes from: the client source code and the channel named in the manifest. */
    public static class SourceInfo {
        public final int source;
        public final String umengChannel;

        SourceInfo(int source, String umengChannel) {
            this.source = source;
            this.umengChannel = umengChannel;
        }

        public int getSource() {
            return source;
        }

        public String getChannel() {
            return umengChannel;
        }
    }

    /** The source code (1, the Android client) and the UMENG_CHANNEL meta-data of the manifest, if any. */
    public static SourceInfo getSourceInfo(Context context) {
        String channel = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                channel = info.metaData.getString("UMENG_CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return new SourceInfo(Integer.parseInt(getSourceString(context)), channel);
    }

    // ---- the app's own jump links: jz://<package>/<activity class>?extra=value ----

    private static final String JUMP_SCHEME = "jz";
    private static final String JUMP_HOST = "com.lormevio.accounting.savemoney";

    /** A link that opens the activity with the values as string extras. */
    public static Uri buildJumpUri(Class<?> activityClass, Map<String, String> extras) {
        Uri.Builder builder = new Uri.Builder().scheme(JUMP_SCHEME).authority(JUMP_HOST)
                .path("/" + activityClass.getCanonicalName());
        if (extras != null) {
            for (Map.Entry<String, String> e : extras.entrySet()) {
                builder.appendQueryParameter(e.getKey(), e.getValue());
            }
        }
        return builder.build();
    }

    public static Uri buildActivityUri(Class<?> activityClass, Map<String, String> extras) {
        return buildJumpUri(activityClass, extras);
    }

    public static Uri getActivityUri(Class<?> activityClass, Map<String, String> extras) {
        return buildJumpUri(activityClass, extras);
    }

    /** The intent a jump link stands for: the activity named by its path, its query as extras. */
    public static Intent parseJumpIntent(Context context, Uri uri) {
        String path = uri.getPath();
        String className = path == null ? "" : path.startsWith("/") ? path.substring(1) : path;
        Intent intent = new Intent();
        intent.setClassName(context, className);
        for (String name : uri.getQueryParameterNames()) {
            intent.putExtra(name, uri.getQueryParameter(name));
        }
        return intent;
    }

    public static void openWebPage(Context context, String title, String url, boolean shareEnabled) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.lormevio.accounting.jz.WebActivity");
        intent.putExtra("WEBPAGE_TITLE", title);
        intent.putExtra("WEBPAGE_URL", url);
        intent.putExtra("WEBPAGE_SHARE", shareEnabled);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // ---- server addresses ----

    public static String toImageUrl(String url) {
        return prependHost(AppConfig.getImageHost(), url);
    }

    public static String fixUrl(String url) {
        return toImageUrl(url);
    }

    public static String toWebUrl(String url) {
        return prependHost(AppConfig.getWebpageUrl(), url);
    }

    private static String prependHost(String host, String url) {
        if (url == null || url.isEmpty() || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        if (url.startsWith("//")) {
            return "http:" + url;
        }
        return url.startsWith("/") ? host + url : host + "/" + url;
    }

    // ---- the build's source and channel ----

    public static SourceInfo getChannelInfo(Context context) {
        return getSourceInfo(context);
    }

    public static String getSource(Context context) {
        return getSourceString(context);
    }

    public static String getSpString(Context context, String key) {
        return UserPrefs.getString(context, key);
    }

    public static void setSpString(Context context, String key, String value) {
        UserPrefs.putString(context, key, value);
    }

    public static int getSpInt(Context context, String key, int def) {
        return UserPrefs.getInt(context, key, def);
    }

    // ---- device ----

    public static String getImei(Context context) {
        return getAndroidId(context);
    }

    public static boolean isMiuiRom(Context context) {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Whether voice records keep their audio file (needs Android 5+ for the recorder used). */
    public static boolean canSaveAudio() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Whether an invitation can go out as a WeChat mini program (WeChat installed). */
    public static boolean canShareMiniProgram() {
        Context context = com.lormevio.accounting.jz.JZApp.getAppContext();
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens QQ on the group with the key; a toast when QQ isn't there. */
    public static void joinQqGroup(Context context, String key) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        if (!startQuietly(context, intent)) {
            ToastUtil.makeText(context, "未安装手机QQ或安装的版本不支持", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    public static void openAppSettings(Context context) {
        startQuietly(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName())));
    }

    /** Opens the customer service chat, with the given client values when not null. */
    public static void openContactService(Context context, java.util.HashMap<String, String> clientInfo) {
        MQIntentBuilder builder = new MQIntentBuilder(context);
        if (clientInfo != null) {
            builder.setClientInfo(clientInfo);
        }
        startQuietly(context, builder.build());
    }

    public static void installApk(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(ImageUtils.getFileUri(context, apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startQuietly(context, intent);
    }

    private static boolean startQuietly(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private static final String NOTIFICATION_CHANNEL = "jz_default";

    /** A notification with the app's icon; tapping it fires the intent (may be null). */
    public static Notification buildNotification(Context context, PendingIntent intent, String title, String content) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
                manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build();
    }

    // ---- more date and input helpers ----

    public static void clearTime(Calendar calendar) {
        truncateToDay(calendar);
    }

    public static void clearTimeOfDay(Calendar calendar) {
        truncateToDay(calendar);
    }

    public static String formatDate(Date date, String pattern) {
        return formatDateWithPattern(date, pattern);
    }

    public static String formatDay(Date date) {
        return formatDateWithPattern(date, "dd");
    }

    public static void limitMemoInput(Context context, EditText editText) {
        setupMemoEditText(context, editText);
    }

    public static void setupMoneyInput(EditText editText) {
        limitMoneyInput(editText);
    }
}
