/*
 * Builds shareable images from on-screen list content and saves them as JPEG files. The two
 * capture methods create a fresh view for each adapter item, measure it at the list's width and
 * stack the items into one bitmap, shrunk so its pixels use at most 30% of the maximum heap.
 * drawReportCard and drawCalendarCard each compose a card around such a captured bitmap, adding a
 * background, user details, titles, a QR code image and a caption. Both card methods read the
 * static scale field, and every loadScaledResource call rewrites that field, so the order of those
 * calls decides which sizes come out. saveBitmapToGallery writes the result to the external cache
 * directory and registers it with the media store.
 */
package com.lormevio.accounting.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Holds only static helpers. The capture and card methods read view widths and heights, so callers
 * must pass views that have already been laid out. A width or height of 0 makes
 * Bitmap.createBitmap throw.
 */
public class ShareImageUtils {

    /**
     * Renders adapter positions from the header count up to getCount() - 1 into one bitmap, in
     * adapter order. It does not reuse the rows currently on screen. The context argument is not
     * read.
     */
    public static Bitmap captureListView(ListView listView, Context context) {
        ListAdapter adapter = listView.getAdapter();
        int itemCount = adapter.getCount();
        int listWidth = listView.getWidth();
        int listHeight = 0;

        int headerCount = listView.getHeaderViewsCount();
        List<View> listItems = new ArrayList<View>(itemCount);
        // Each view is created with a null convertView. It is measured at exactly the list width
        // with an unspecified height, so it takes its natural height, and the heights are summed
        // into listHeight.
        for (int i = headerCount; i < itemCount; ++i) {
            View view = adapter.getView(i, null, listView);
            view.measure(View.MeasureSpec.makeMeasureSpec(listWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            listHeight += view.getMeasuredHeight();
            listItems.add(view);
        }
        // canvas不能超过最大内存的30%
        float maxOccupy = (float) (Runtime.getRuntime().maxMemory() * 0.3);
        float scale = 1.0f;
        // The product is computed as a long so large lists do not overflow int; ARGB_8888 uses 4
        // bytes per pixel. Example: 1080 x 20000 gives 86,400,000 bytes. With a 256 MiB heap the
        // limit is about 80,530,637, so the ratio is about 1.073 and scale is about 1.036, which
        // gives a 1042 x 19308 bitmap.
        long bitmapSize = (long) listWidth * listHeight * 4;
        if (bitmapSize > maxOccupy) {
            // The square root is taken because memory grows with the area. Dividing both sides by
            // sqrt(ratio) divides the pixel count by the full ratio.
            scale = (float) Math.sqrt(bitmapSize / maxOccupy);
        }

        Bitmap bitmap = Bitmap.createBitmap((int) (listWidth / scale), (int) (listHeight / scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.save();
        Matrix matrix = new Matrix();
        // Items are laid out and drawn at full list coordinates, and this matrix shrinks them by
        // 1/scale so they fit the reduced bitmap. The outer save and restore bracket this matrix
        // change.
        matrix.postScale(1 / scale, 1 / scale);
        canvas.setMatrix(matrix);

        int listItemTop = 0;
        for (int i = 0; i < listItems.size(); ++i) {
            View listItem = listItems.get(i);
            int listItemHeight = listItem.getMeasuredHeight();
            // Render list item when it comes to release-measure-layout queue.
            listItem.layout(0, 0, listWidth, listItemHeight);
            // Draw item at canvas
            canvas.save();
            // Each item is shifted down by the summed heights of the items before it. Because the
            // order and heights match the measuring pass, the last item ends exactly at
            // listHeight.
            canvas.translate(0, listItemTop);
            listItem.draw(canvas);
            canvas.restore();
            listItemTop += listItemHeight;
        }
        canvas.restore();

        return bitmap;
    }

    /**
     * Works like captureListView, except the caller supplies how many leading adapter positions to
     * skip. Each position gets a new ViewHolder from createViewHolder rather than from the
     * RecyclerView's pool.
     */
    public static Bitmap captureRecyclerView(RecyclerView recyclerView, int headerViewsCount) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int itemCount = adapter.getItemCount();
        int viewWidth = recyclerView.getWidth();
        int viewHeight = 0;

        List<RecyclerView.ViewHolder> listItems = new ArrayList<RecyclerView.ViewHolder>();
        for (int i = headerViewsCount; i < itemCount; ++i) {
            RecyclerView.ViewHolder viewHolder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(i));
            listItems.add(viewHolder);
            // This first bind fills the holder so that measuring reflects its real content and
            // height.
            adapter.bindViewHolder(viewHolder, i);
            viewHolder.itemView.measure(View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            viewHeight += viewHolder.itemView.getMeasuredHeight();
        }

        // canvas不能超过最大内存的30%
        float maxOccupy = (float) (Runtime.getRuntime().maxMemory() * 0.3);
        float scale = 1.0f;
        long bitmapSize = (long) viewWidth * viewHeight * 4;
        if (bitmapSize > maxOccupy) {
            scale = (float) Math.sqrt(bitmapSize / maxOccupy);
        }

        Bitmap bitmap = Bitmap.createBitmap((int) (viewWidth / scale), (int) (viewHeight / scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.save();
        Matrix matrix = new Matrix();
        matrix.postScale(1 / scale, 1 / scale);
        canvas.setMatrix(matrix);

        int listItemTop = 0;
        for (int i = headerViewsCount; i < itemCount; ++i) {
            // The list stores holders starting at position headerViewsCount, so position i maps to
            // index i - headerViewsCount.
            RecyclerView.ViewHolder viewHolder = listItems.get(i - headerViewsCount);
            // The holder is bound again before it is drawn. Layout still uses the height measured
            // after the first bind.
            adapter.bindViewHolder(viewHolder, i);
            int listItemHeight = viewHolder.itemView.getMeasuredHeight();
            // Render list item when it comes to release-measure-layout queue.
            viewHolder.itemView.layout(0, 0, viewWidth, listItemHeight);
            // Draw item at canvas
            canvas.save();
            canvas.translate(0, listItemTop);
            viewHolder.itemView.draw(canvas);
            canvas.restore();
            listItemTop += listItemHeight;
        }
        canvas.restore();

        return bitmap;
    }

    /**
     * Lays the view out at the given size and returns the view's own drawing-cache bitmap, not a
     * separate copy.
     */
    private static Bitmap captureView(View view, int width, int height) {
        view.layout(0, 0, width, height);
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    /**
     * Ratio between output pixels and on-screen pixels, multiplied into every dp size while a card
     * is drawn. drawReportCard sets it from the header width. loadScaledResource sets it to 1 or
     * to targetWidth / imageWidth.
     */
    private static float scale;

    /**
     * Draws from top to bottom: an info band with the avatar and name, a date or title band, the
     * header view, the captured bitmap with dateHeader drawn over it, a blank gap, the QR code and
     * a caption. The card's width equals the captured bitmap's width.
     */
    public static Bitmap drawReportCard(BaseActivity context, Bitmap bitmap, View header, View dateHeader, int currentPage, boolean shareVisible, int[] time, String title) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Path trianglePath = new Path();
        Bitmap userIcon = null;
        String username = "";
        User user = JZApp.getCurrentUser();
        // Only registered users get their name and remote avatar. If the user is not registered,
        // or the avatar load returns null, the bundled default icon is used.
        if (user.isUserRegistered()) {
            username = user.getRealName();
            if (TextUtils.isEmpty(username)) {
                username = "";
            }
            userIcon = loadAvatar(user.getIcon(), context);
        }
        if (userIcon == null) {
            userIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_touxiang);
        }

        int reportWidth = bitmap.getWidth();
        int headerHeight = header.getHeight();
        // For example, a 540-wide bitmap captured from a 1080-wide header gives 0.5, which halves
        // each dp size computed on the next lines.
        scale = reportWidth / (float) header.getWidth();
        int headerInfoHeight = (int) (AppUtils.dpToPx(context, 80) * scale);
        int dateHeaderHeight = (int) (AppUtils.dpToPx(context, 35) * scale);
        int blankHeight = (int) (AppUtils.dpToPx(context, 50) * scale);
        int qrCodeMarginTop = (int) (AppUtils.dpToPx(context, 87) * scale);
        int qrCodeHeight = 0;
        Bitmap qrCodeBitmap;
        // The QR image keeps its resource pixel size, so its height is added to the card as it is,
        // not scaled to the report width.
        qrCodeBitmap = loadScaledResource(context, 0, R.drawable.qr_code_only);
        qrCodeHeight = qrCodeBitmap.getHeight();
        // loadScaledResource has reset scale to 1 at this point
        int headerNewHeight = (int) (headerHeight * scale);
        // Sets the total card height. qrCodeMarginTop is never used as a drawing offset; it only
        // adds space at the bottom, where the caption sits 10dp below the QR code.
        int reportHeight = qrCodeMarginTop + dateHeaderHeight + headerNewHeight + headerInfoHeight + bitmap.getHeight() + blankHeight + qrCodeHeight;

        Bitmap card = Bitmap.createBitmap(reportWidth, reportHeight, Bitmap.Config.ARGB_8888);//建立对应 bitmap
        Canvas canvas = new Canvas(card);//建立对应 bitmap 的画布

        // 设置面板背景
        Drawable background = context.getBackgroundDrawable();
        // An intrinsic width of -1 marks a drawable with no bitmap size, such as a plain color,
        // and the card is then filled with white. Any other background is assumed to be a
        // BitmapDrawable.
        if (background.getIntrinsicWidth() != -1) {
            Bitmap backgroundImage = ((BitmapDrawable) background).getBitmap();
            Matrix matrix = new Matrix();
            if (scale != 1.0f) {
                matrix.postScale(scale, scale);
                backgroundImage = Bitmap.createBitmap(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), matrix, false);
            }else if (backgroundImage.getWidth() != reportWidth) {
                float backgroundScale = reportWidth / (float)backgroundImage.getWidth();
                matrix.postScale(backgroundScale, backgroundScale);
                backgroundImage = Bitmap.createBitmap(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), matrix, false);
            }
            canvas.drawBitmap(backgroundImage, 0, 0, null);
            // The image's bottom-right pixel color fills the area from the image's bottom edge to
            // the end of the card, so a tall card shows no gap below a short background.
            int pixel = backgroundImage.getPixel(backgroundImage.getWidth() - 1, backgroundImage.getHeight() - 1);
            paint.setColor(pixel);
            canvas.drawRect(0, backgroundImage.getHeight(), backgroundImage.getWidth(), reportHeight, paint);
        }else {
            canvas.drawColor(0xffffffff);
        }

        int colorPrimary = 0;
        int colorSecond = 0;
        int dividerColor = 0;
        int colorSelect = 0;
        int colorBgWhite = 0;
        SkinResources resources = SkinManager.getInstance().getSkinResources();
        colorPrimary = resources.getColor("skin_color_text_primary");
        colorSecond = resources.getColor("skin_color_text_second");
        dividerColor = resources.getColor("skin_color_divider");
        colorSelect = resources.getColor("skin_color_form_month_pick_view_text_sel");
        colorBgWhite = resources.getColor("skin_color_bg_white");
        // A skin lookup that returns -1 is treated as a missing color and replaced by the app's
        // own color resource of the same name.
        if (colorPrimary == -1) {
            colorPrimary = ContextCompat.getColor(context, R.color.skin_color_text_primary);
        }
        if (colorSecond == -1) {
            colorSecond = ContextCompat.getColor(context, R.color.skin_color_text_second);
        }
        if (dividerColor == -1) {
            dividerColor = ContextCompat.getColor(context, R.color.skin_color_divider);
        }
        if (colorSelect == -1) {
            colorSelect = ContextCompat.getColor(context, R.color.skin_color_form_month_pick_view_text_sel);
        }
        if (colorBgWhite == -1) {
            colorBgWhite = ContextCompat.getColor(context, R.color.skin_color_bg_white);
        }

        paint.setColor(colorBgWhite);
        // Fills the info band and the date band behind the text with the skin's white background
        // color.
        canvas.drawRect(new RectF(0, 0, reportWidth, headerInfoHeight + dateHeaderHeight), paint);

        float userIconMarginLeft = AppUtils.dpToPx(context, 40.3f) * scale;
        float userIconMarginTop = AppUtils.dpToPx(context, 20.5f) * scale;
        float userIconSize = AppUtils.dpToPx(context, 39.5f) * scale;
        // The shader's local matrix scales the icon to userIconSize, using its width, and moves it
        // to the avatar position, so the texture lines up with the round rect. A corner radius of
        // half the size turns that rect into a circle. CLAMP repeats edge pixels if the icon is
        // taller than it is wide.
        BitmapShader bitmapShader = new BitmapShader(userIcon, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        float iconScale = userIconSize / userIcon.getWidth();
        matrix.postScale(iconScale, iconScale);
        matrix.postTranslate(userIconMarginLeft, userIconMarginTop);
        bitmapShader.setLocalMatrix(matrix);
        paint.setColor(dividerColor);
        paint.setShader(bitmapShader);
        canvas.drawRoundRect(new RectF(userIconMarginLeft, userIconMarginTop, userIconMarginLeft + userIconSize, userIconMarginTop + userIconSize), userIconSize / 2, userIconSize / 2, paint);
        // The shader is cleared so the 1px outline is drawn in the divider color set before the
        // fill; while the shader was set, it replaced that color.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        canvas.drawCircle(userIconSize / 2 + userIconMarginLeft, userIconSize / 2 + userIconMarginTop, userIconSize / 2, paint);
        paint.setStyle(Paint.Style.FILL);

        paint.setTextSize(AppUtils.dpToPx(context, 14) * scale);
        paint.setColor(colorPrimary);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float usernameTextMarginLeft = userIconMarginLeft + userIconSize + AppUtils.dpToPx(context, 14.3f) * scale;
        // Puts the name's baseline one line-height (|ascent| + descent) below the icon's top,
        // multiplied by scale.
        float usernameTextMarginTop = userIconMarginTop + (Math.abs(fontMetrics.ascent) + fontMetrics.descent) * scale;
        canvas.drawText(username, usernameTextMarginLeft, usernameTextMarginTop , paint);

        paint.setTextSize(AppUtils.dpToPx(context, 12) * scale);
        paint.setColor(colorSecond);
        // Uses the fontMetrics read at the 14dp size, because they are not read again after the
        // size changes to 12dp.
        float descTextMarginTop = AppUtils.dpToPx(context, 3) * scale + (Math.abs(fontMetrics.ascent) + fontMetrics.descent) * scale + usernameTextMarginTop;
        canvas.drawText("有鱼记账报表分享", usernameTextMarginLeft, descTextMarginTop, paint);

        canvas.save();
        // The divider is drawn at the top edge of the date band.
        canvas.translate(0,headerInfoHeight);
        paint.setColor(dividerColor);
        canvas.drawLine(0, 0, reportWidth, 0, paint);
        if (shareVisible) {
            paint.setColor(colorPrimary);
            paint.setTextSize(AppUtils.dpToPx(context, 13) * scale);
            Paint.FontMetrics shareFontMetrics = paint.getFontMetrics();
            float shareTextWidth = paint.measureText(title);
            // Adding (|ascent| - descent) / 2 to half the band height centers the text vertically.
            // For example, ascent -20 and descent 5 move the baseline 7.5px below the middle. The
            // measured width is multiplied by scale to center it horizontally.
            canvas.drawText(title, reportWidth / 2 - shareTextWidth * scale / 2, (Math.abs(shareFontMetrics.ascent) - shareFontMetrics.descent) / 2 + dateHeaderHeight / 2f, paint);
        }else {
            String dateTitle;
            // A time[0] of -1 selects the total label. Otherwise a time[1] of 0 labels time[0] as
            // a year, and any other time[1] labels it as a month; for example, time[1] = 5 gives 5
            // followed by the month character.
            if (time[0] == -1) {
                // 当前是合计
                dateTitle = "合计";
            }else if (time[1] == 0) {
                // 当前是年
                dateTitle = time[0] + "年";
            }else {
                // 当前是月
                dateTitle = time[1] + "月";
            }
            int triangleHeight = (int) (AppUtils.dpToPx(context, 5) * scale);
            trianglePath.reset();
            // The triangle points up, with its base on the bottom edge of the band centered on the
            // card, a base width of 2 × triangleHeight and its apex triangleHeight above the edge.
            trianglePath.moveTo(reportWidth / 2, dateHeaderHeight);
            trianglePath.lineTo(reportWidth / 2 + triangleHeight, dateHeaderHeight);
            trianglePath.lineTo(reportWidth / 2, dateHeaderHeight - triangleHeight);
            trianglePath.lineTo(reportWidth / 2 - triangleHeight, dateHeaderHeight);
            trianglePath.close();
            paint.setColor(colorSelect);
            canvas.drawPath(trianglePath, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            // Draws a 2px vertical line from 1px below the apex up another triangleHeight, so it
            // overlaps the triangle and joins it without a gap.
            canvas.drawLine(reportWidth / 2, dateHeaderHeight - triangleHeight + 1, reportWidth / 2, dateHeaderHeight - triangleHeight - triangleHeight, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(AppUtils.dpToPx(context, 12) * scale);
            // The label's baseline sits 2dp above the top of that line.
            canvas.drawText(dateTitle, reportWidth / 2 - paint.measureText(dateTitle) * scale / 2, (dateHeaderHeight - triangleHeight * 2 - AppUtils.dpToPx(context, 2) * scale), paint);
        }
        canvas.restore();


        canvas.save();
        canvas.translate(0, headerInfoHeight + dateHeaderHeight);
        paint.setColor(dividerColor);
        // The header view draws at its own on-screen pixel size, because the canvas is not scaled.
        // The divider is drawn afterwards so it stays on top of the header's first row.
        header.draw(canvas);
        canvas.drawLine(0, 0, reportWidth, 0, paint);
        canvas.restore();

        canvas.save();
        canvas.translate(0,headerInfoHeight + dateHeaderHeight + headerNewHeight);
        canvas.drawBitmap(bitmap, 0, 0, null);
        // Page 1 or 2 shifts dateHeader right by one or two thirds of the card width; any other
        // page leaves it at the left. It is drawn after the bitmap, so it covers the bitmap's top.
        if (currentPage == 1) {
            canvas.translate(reportWidth * 1.0f / 3, 0);
        }else if (currentPage == 2) {
            canvas.translate(reportWidth * 2.0f / 3, 0);
        }
        dateHeader.draw(canvas);
        canvas.restore();

        canvas.save();
        canvas.translate(0,headerInfoHeight + dateHeaderHeight + headerNewHeight + bitmap.getHeight() + blankHeight);
        // Centered horizontally using integer division, so an odd difference in width loses half a
        // pixel.
        canvas.drawBitmap(qrCodeBitmap, (reportWidth - qrCodeBitmap.getWidth()) / 2, 0, null);
        canvas.restore();

        canvas.save();
        canvas.translate(0,headerInfoHeight + dateHeaderHeight + headerNewHeight + bitmap.getHeight() + blankHeight + qrCodeBitmap.getHeight() + AppUtils.dpToPx(context, 10) * scale);
        paint.setTextSize(AppUtils.dpToPx(context, 14) * scale);
        fontMetrics = paint.getFontMetrics();
        paint.setColor(colorPrimary);
        float textWidth = paint.measureText("有鱼记账，帮你打理好你的小家");
        canvas.drawText("有鱼记账，帮你打理好你的小家", reportWidth / 2 - textWidth * scale / 2, (Math.abs(fontMetrics.ascent) + fontMetrics.descent) / 2, paint);
        canvas.restore();

        return card;
    }

    /**
     * Paths that do not start with http are prefixed with the image host. Picasso's get() blocks
     * until the image loads. Any exception is caught and returns null, including a null path, a
     * network failure, or a call on the main thread, where Picasso refuses get(). In every such
     * case the caller uses the default icon.
     */
    private static Bitmap loadAvatar(String path, Context context) {
        Bitmap bitmap = null;
        try {
            if (!path.startsWith("http")) {
                path = AppConfig.getImageHost() + path;
            }
            bitmap = Picasso.with(context).load(path).get();
        }catch (Exception e) {
            // 加载失败时使用默认头像
        }
        return bitmap;
    }

    /**
     * Returns null unless exactly three titles are given. The passed bitmap is recycled once it
     * has been drawn, so the caller must not use it afterwards.
     */
    public static Bitmap drawCalendarCard(BaseActivity context, Bitmap bitmap, Calendar calendar, List<String> titles, int recordCount) {
        if (titles == null || titles.size() != 3) {
            return null;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int reportWidth = bitmap.getWidth();
        int[] headerImages = {R.drawable.riqi_pic_02, R.drawable.riqi_pic_03, R.drawable.riqi_pic_01};
        // nextInt(3) gives 0 to 2, all of which are valid indexes into the three images, so the
        // fallback branch runs only if the array gets shorter.
        int randomIndex = new Random().nextInt(3);
        int sourceId;
        if (randomIndex < headerImages.length) {
            sourceId = headerImages[randomIndex];
        }else {
            sourceId = headerImages[0];
        }
        // Scales the chosen header image to the card width. This sets scale to cardWidth /
        // imageWidth, but the QR load on the next line resets it.
        Bitmap headerBitmap = loadScaledResource(context, reportWidth, sourceId);
        int headerHeight = headerBitmap.getHeight();
        int qrCodeHeight;
        Bitmap qrCodeBitmap = loadScaledResource(context, 0, R.drawable.qr_code_only);
        qrCodeHeight = qrCodeBitmap.getHeight();
        // loadScaledResource has reset scale to 1 at this point
        float titleHeight = AppUtils.dpToPx(context, 129) * scale;
        float qrCodeMarginTop = AppUtils.dpToPx(context, 29) * scale;
        float logoHeight = AppUtils.dpToPx(context, 39) * scale;

        // logoHeight only adds space at the bottom, which holds the hint text below the QR code.
        int cardHeight = (int) (logoHeight + (headerHeight + titleHeight + bitmap.getHeight() + qrCodeHeight + qrCodeMarginTop));

        Bitmap card = Bitmap.createBitmap(reportWidth, cardHeight, Bitmap.Config.ARGB_8888);//建立对应 bitmap
        Canvas canvas = new Canvas(card);//建立对应 bitmap 的画布

        // 设置面板背景
        Drawable background = context.getBackgroundDrawable();
        if (background.getIntrinsicWidth() != -1) {
            Bitmap backgroundImage = ((BitmapDrawable) background).getBitmap();
            Matrix matrix = new Matrix();
            if (scale != 1.0f) {
                matrix.postScale(scale, scale);
                backgroundImage = Bitmap.createBitmap(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), matrix, false);
            }else if (backgroundImage.getWidth() != reportWidth) {
                float backgroundScale = reportWidth / (float)backgroundImage.getWidth();
                matrix.postScale(backgroundScale, backgroundScale);
                backgroundImage = Bitmap.createBitmap(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), matrix, false);
            }
            canvas.drawBitmap(backgroundImage, 0, 0, null);
            int pixel = backgroundImage.getPixel(backgroundImage.getWidth() - 1, backgroundImage.getHeight() - 1);
            paint.setColor(pixel);
            canvas.drawRect(0, backgroundImage.getHeight(), backgroundImage.getWidth(), cardHeight, paint);
        }else {
            canvas.drawColor(0xffffffff);
        }
        // The header image is drawn over the background at the top. After the translate that
        // follows, text positions are measured from the bottom of the header.
        canvas.drawBitmap(headerBitmap, 0, 0, null);

        canvas.save();
        canvas.translate(0, headerHeight);

        int colorPrimary = 0;
        int colorSecond = 0;
        int dividerColor = 0;
        int colorBgDialog = 0;
        SkinResources resources = SkinManager.getInstance().getSkinResources();
        colorPrimary = resources.getColor("skin_color_text_primary");
        colorSecond = resources.getColor("skin_color_text_second");
        dividerColor = resources.getColor("skin_color_divider");
        colorBgDialog = resources.getColor("skin_color_bg_dialog");
        if (colorPrimary == -1) {
            colorPrimary = ContextCompat.getColor(context, R.color.skin_color_text_primary);
        }
        if (colorSecond == -1) {
            colorSecond = ContextCompat.getColor(context, R.color.skin_color_text_second);
        }
        if (dividerColor == -1) {
            dividerColor = ContextCompat.getColor(context, R.color.skin_color_divider);
        }
        if (colorBgDialog == -1) {
            colorBgDialog = ContextCompat.getColor(context, R.color.skin_color_bg_dialog);
        }

        paint.setColor(colorSecond);
        paint.setTextSize(AppUtils.dpToPx(context, 12) * scale);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float usernameTextMarginLeft = AppUtils.dpToPx(context, 15) * scale;
        String username = JZApp.getCurrentUser().getRealName();
        if (TextUtils.isEmpty(username)) {
            username = "";
        }
        float usernameTextMarginTop = AppUtils.dpToPx(context, 10) * scale + (Math.abs(fontMetrics.ascent) + fontMetrics.descent);
        // Right-aligned: x is the card width minus the text width minus the 15dp margin. Unlike
        // the report card, the line height here is not multiplied by scale.
        canvas.drawText(username, reportWidth - paint.measureText(username) - usernameTextMarginLeft, usernameTextMarginTop, paint);
        float descTextMarginTop = AppUtils.dpToPx(context, 3.6f) * scale + (Math.abs(fontMetrics.ascent) + fontMetrics.descent) + usernameTextMarginTop;
        String recordText = "共记录" + recordCount + "条流水";
        canvas.drawText(recordText, reportWidth - paint.measureText(recordText) - usernameTextMarginLeft, descTextMarginTop, paint);

        paint.setColor(colorPrimary);
        paint.setTextSize(AppUtils.dpToPx(context, 16) * scale);
        paint.setFakeBoldText(true);
        fontMetrics = paint.getFontMetrics();
        float titleTextMarginTop = AppUtils.dpToPx(context, 22.4f) * scale + Math.abs(fontMetrics.ascent);
        float titlesY = titleTextMarginTop + fontMetrics.descent + descTextMarginTop;
        // titles.get(1) goes on the left, titles.get(0) in the center and titles.get(2) on the
        // right. The three tags drawn below use the same three positions.
        canvas.drawText(titles.get(1), usernameTextMarginLeft, titlesY, paint);
        canvas.drawText(titles.get(0), reportWidth / 2 - paint.measureText(titles.get(0)) / 2, titlesY, paint);
        canvas.drawText(titles.get(2), reportWidth - usernameTextMarginLeft - paint.measureText(titles.get(2)), titlesY, paint);

        paint.setColor(colorSecond);
        paint.setTextSize(AppUtils.dpToPx(context, 12) * scale);
        paint.setFakeBoldText(false);
        fontMetrics = paint.getFontMetrics();
        float tagTextMarginTop = AppUtils.dpToPx(context, 3.6f) * scale + Math.abs(fontMetrics.ascent);
        float tagsY = tagTextMarginTop + fontMetrics.descent + titlesY;
        canvas.drawText("支出", usernameTextMarginLeft, tagsY, paint);
        canvas.drawText("收入", reportWidth / 2 - paint.measureText("收入") / 2, tagsY, paint);
        canvas.drawText("结余", reportWidth  - usernameTextMarginLeft - paint.measureText("结余"), tagsY, paint);
        canvas.restore();

        canvas.save();
        float calendarIconSize = AppUtils.dpToPx(context, 100) * scale;
        float calendarMaginLeft = AppUtils.dpToPx(context, 15) * scale;
        // The tile's top is half its scaled size above the header's bottom edge, so the tile
        // straddles the edge. For example, at scale 1 and density 3, a 300px tile starts 150px
        // above that edge.
        float calendarMaginTop = headerHeight - calendarIconSize * scale / 2;
        canvas.translate(0, calendarMaginTop);
        // The shadow layer applies only to the tile's rectangle and is cleared before the text is
        // drawn.
        paint.setShadowLayer(AppUtils.dpToPx(context, 3) * scale, 0, 0, dividerColor);
        paint.setColor(colorBgDialog);
        canvas.drawRect(calendarMaginLeft, 0, calendarMaginLeft + calendarIconSize,  calendarIconSize, paint);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH starts at 0, so 1 is added. Months and days below 10 get a leading zero;
        // for example, month 3 becomes year + ".03".
        int month = calendar.get(Calendar.MONTH) + 1;
        int dayInWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int dayInMonth = calendar.get(Calendar.DAY_OF_MONTH);
        String monthDesc = year + "." + (month > 9 ? String.valueOf(month) : "0" + month);
        String dayInWeekDesc = getWeekdayName(dayInWeek);
        String dayInMonthDesc = dayInMonth > 9 ? String.valueOf(dayInMonth) : "0" + dayInMonth;

        paint.setShadowLayer(0, 0, 0, 0);
        paint.setColor(colorPrimary);
        paint.setTextSize(AppUtils.dpToPx(context, 16) * scale);
        fontMetrics = paint.getFontMetrics();
        // Three rows are centered in the tile: the year and month at 9dp from its top, the bold
        // 30dp-tall day number at 30dp, and the weekday at 69dp.
        tagTextMarginTop = AppUtils.dpToPx(context, 9) * scale + Math.abs(fontMetrics.ascent);
        float monthY = tagTextMarginTop + fontMetrics.descent;
        canvas.drawText(monthDesc, calendarMaginLeft + calendarIconSize / 2 - paint.measureText(monthDesc) / 2, monthY, paint);

        tagTextMarginTop = AppUtils.dpToPx(context, 69) * scale + Math.abs(fontMetrics.ascent);
        monthY = tagTextMarginTop + fontMetrics.descent;
        canvas.drawText(dayInWeekDesc, calendarMaginLeft + calendarIconSize / 2 - paint.measureText(dayInWeekDesc) / 2, monthY, paint);

        paint.setTextSize(AppUtils.dpToPx(context, 30) * scale);
        paint.setFakeBoldText(true);
        fontMetrics = paint.getFontMetrics();
        tagTextMarginTop = AppUtils.dpToPx(context, 30) * scale + Math.abs(fontMetrics.ascent);
        monthY = tagTextMarginTop + fontMetrics.descent;
        canvas.drawText(dayInMonthDesc, calendarMaginLeft + calendarIconSize / 2 - paint.measureText(dayInMonthDesc) / 2, monthY, paint);

        paint.setFakeBoldText(false);
        canvas.restore();

        canvas.save();
        int reportTop = (int) (headerHeight + titleHeight);
        canvas.translate(0, reportTop);
        canvas.drawBitmap(bitmap, 0, 0, null);
        paint.setColor(dividerColor);
        canvas.drawLine(0, 0, reportWidth, 0, paint);
        canvas.restore();

        canvas.save();
        // The QR code's position is read from the content bitmap's height before that bitmap is
        // recycled. The content has already been drawn onto the card by this point.
        int qrCodeTop = (int) (reportTop + (bitmap.getHeight() + qrCodeMarginTop));
        bitmap.recycle();
        canvas.translate(0, qrCodeTop);
        canvas.drawBitmap(qrCodeBitmap, (reportWidth - qrCodeBitmap.getWidth()) / 2, 0, null);
        canvas.restore();

        canvas.save();
        canvas.translate(0,(int)(qrCodeTop + (qrCodeBitmap.getHeight() + AppUtils.dpToPx(context, 10) * scale)));
        paint.setColor(colorSecond);
        paint.setTextSize(AppUtils.dpToPx(context, 12) * scale);
        fontMetrics = paint.getFontMetrics();
        // The baseline is |ascent| - descent below the translated origin, which is 10dp under the
        // QR code.
        float qrHintY = Math.abs(fontMetrics.ascent) - fontMetrics.descent;
        float qrHintWidth = paint.measureText("长按识别图中二维码,下载有鱼记账");
        canvas.drawText("长按识别图中二维码,下载有鱼记账", reportWidth / 2 - qrHintWidth / 2 , qrHintY, paint);
        canvas.restore();

        return card;
    }

    /**
     * Maps a Calendar.DAY_OF_WEEK value to a Chinese weekday name. A value outside SUNDAY to
     * SATURDAY returns an empty string.
     */
    private static String getWeekdayName(int dayOfWeek) {
        String week = "";
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                week = "星期天";
                break;
            case Calendar.MONDAY:
                week = "星期一";
                break;
            case Calendar.TUESDAY:
                week ="星期二";
                break;
            case Calendar.WEDNESDAY:
                week = "星期三";
                break;
            case Calendar.THURSDAY:
                week ="星期四";
                break;
            case Calendar.FRIDAY:
                week = "星期五";
                break;
            case Calendar.SATURDAY:
                week ="星期六";
                break;
        }
        return week;
    }

    /**
     * Takes the bitmap from the resource drawable. A targetWidth of 0 keeps the original size. As
     * a side effect it always rewrites the static scale. When scaling happens, a scaled copy is
     * returned and the drawable's shared bitmap is left untouched.
     */
    private static Bitmap loadScaledResource(Context context, int targetWidth, int sourceId) {
        // Resources come from the application context, and the drawable is assumed to be a
        // BitmapDrawable.
        Drawable normalDrawable = context.getApplicationContext().getResources().getDrawable(sourceId);
        Bitmap bitmap = ((BitmapDrawable)normalDrawable).getBitmap();
        int bitmapWidth = bitmap.getWidth();
        scale = 1.0f;
        // A target of 0, or one equal to the image width, leaves scale at 1 and returns the shared
        // bitmap itself. For example, a target of 1080 for a 720-wide image gives 1.5.
        if (targetWidth != 0 && targetWidth != bitmapWidth) {
            scale = targetWidth / (float)bitmapWidth;
        }
        if (bitmap.isRecycled()) {
            bitmap = null;
        }else if (scale != 1.0f) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }
        return bitmap;
    }

    /**
     * Returns a two-item list: the year, then the month and day as MM/dd (in the default locale),
     * three spaces and the weekday name, using the same mapping as getWeekdayName.
     */
    private static List<String> getDateLabels(Calendar calendar) {
        List<String> calendarLabels = new ArrayList<>();
        String month = new SimpleDateFormat("MM/dd").format(calendar.getTime());
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        String result = null;
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                result = "星期天";
                break;
            case Calendar.MONDAY:
                result = "星期一";
                break;
            case Calendar.TUESDAY:
                result ="星期二";
                break;
            case Calendar.WEDNESDAY:
                result = "星期三";
                break;
            case Calendar.THURSDAY:
                result ="星期四";
                break;
            case Calendar.FRIDAY:
                result = "星期五";
                break;
            case Calendar.SATURDAY:
                result ="星期六";
                break;
        }
        calendarLabels.add(year);
        calendarLabels.add(month + "   " + result);
        return calendarLabels;
    }

    /**
     * Saves with JPEG quality 90.
     */
    public static String saveBitmap(Context context, String name, Bitmap bm) {
        return saveBitmapToGallery(context, name, bm, 90);

    }

    /**
     * Writes the bitmap as a JPEG to the app's external cache directory under the given name,
     * replacing any existing file. It then inserts the file into the media store and asks the
     * scanner to index it.
     */
    public static String saveBitmapToGallery(Context context, String name, Bitmap bm, int quality) {
        File f = new File(context.getExternalCacheDir(), name);
        if (f.exists()) {
            f.delete();
        }
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }
        try {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(f);
                // A failed compress or write is only printed. The method still goes on to the
                // media store steps and returns the path.
                bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                AppUtils.closeQuietly(out);
            }
            // 保存的地址
            String path = f.getAbsolutePath();

            // 其次把文件插入到系统图库
            try {
                // insertImage adds a separate media store entry from this file. The URI string it
                // returns is not kept.
                MediaStore.Images.Media.insertImage(context.getContentResolver(),
                        path, name, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // 最后通知图库更新
            context.sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
                    + path)));
            // Returns the path of the cache file, not the media store entry.
            return path;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    /**
     * Rethrows any Throwable without declaring it, because the cast to T is erased at runtime.
     * Declaring a RuntimeException return type lets callers write "throw sneakyThrow(t)" so the
     * compiler sees the path end, even though the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }

}
