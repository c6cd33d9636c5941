/*
 * Holds two Picasso transformations that redraw a loaded bitmap through a BitmapShader onto a new
 * ARGB_8888 bitmap. One cuts a centred circle and the other rounds the corners. Each recycles its
 * input, and each gives Picasso a key that names the shape.
 */
package com.lormevio.accounting.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformations for avatars and pictures.
 */
public class ImageTransforms {

    /** Cuts the largest centred circle out of the picture. */
    public static class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // Crops the centred square of the shorter side. A 200×120 picture gives size 120, x 40
            // and y 0.
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
            Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            float r = size / 2f;
            new Canvas(result).drawCircle(r, r, r, paint);
            // For a picture that is already square, createBitmap may hand back the source itself,
            // so the crop is recycled only when it is a separate bitmap.
            if (squared != source) {
                squared.recycle();
            }
            // Picasso expects the input to be recycled when a new bitmap is returned.
            source.recycle();
            return result;
        }

        @Override
        public String key() {
            return "circle";
        }
    }

    /** Rounds the picture's corners by the radius in pixels. */
    public static class CornerTransform implements Transformation {
        private final float radius;

        public CornerTransform(float radius) {
            this.radius = radius;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            new Canvas(result).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
            source.recycle();
            return result;
        }

        @Override
        public String key() {
            // The key includes the radius, so Picasso caches each radius apart.
            return "corner(" + radius + ")";
        }
    }
}
