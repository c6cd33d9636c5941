package com.lormevio.accounting.ui;

import android.graphics.Paint;

/**
 * Shared settings of the stars a {@link StarView} draws: the area they are spread over and the
 * paint they use.
 */
public class Star {

    static int areaWidth;
    static int areaHeight;
    static Paint paint;

    /**
     * The fields are static, so one call sets the area and paint for every star.
     */
    public static void init(int width, int height, Paint starPaint) {
        areaWidth = width;
        areaHeight = height;
        paint = starPaint;
    }
}
