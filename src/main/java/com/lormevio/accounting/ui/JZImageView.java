/*
 * Shows a drawable looked up by its resource name, optionally tinted, over a translucent round
 * fill and inside a circular ring. Name-to-id lookups go through a static cache shared by every
 * instance, and 0 means "no colour" in every colour field. A view can hold an ImageState;
 * refreshState copies its name and colours into the view's fields for the current selected flag,
 * and setSelected calls it again whenever the flag changes. The fill and ring are painted in
 * onDraw before the image, so the icon sits on top of them.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

/**
 * Image view for the app's named icons (category, account and bank icons are stored by drawable
 * name). The icon can be tinted, laid on a round fill and ringed by a stroke; an {@link ImageState}
 * sets all of these at once, with an optional second image/colour for the selected state.
 */
public class JZImageView extends AppCompatImageView {

    /**
     * Because 0 means "none", a colour that parses to 0 (fully transparent black) is also treated
     * as no colour: no tint, no fill, and the ring falls back to the image colour.
     */
    private static final int NO_COLOR = 0;
    /** The fill is a light wash of its colour so that an icon tinted the same colour stays visible. */
    private static final int FILL_ALPHA = 0x33;

    /** Drawable ids by name; 0 marks a name that is not a drawable. */
    private static final Map<String, Integer> ID_CACHE = new HashMap<>();

    /**
     * Both paints are reused on every draw, and onDraw sets their colours each time.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int imageColor = NO_COLOR;
    private int fillColor = NO_COLOR;
    private int strokeColor = NO_COLOR;
    private boolean strokeEnabled;
    private String imageName;
    /**
     * When non-null, every refreshState rewrites the name, tint, fill and ring from this state,
     * replacing values set directly on the view.
     */
    private ImageState state;

    public JZImageView(Context context) {
        this(context, null);
    }

    public JZImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JZImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The ring is one dp wide but never thinner than one pixel; for example, density 0.75
        // gives 1 px and density 3 gives 3 px.
        strokePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    /**
     * Clears the lookups shared by all instances, so the next setImageName resolves each name
     * through getIdentifier again.
     */
    public static void clearMemoryCache() {
        synchronized (ID_CACHE) {
            ID_CACHE.clear();
        }
    }

    /**
     * Holds the shared map's lock for the whole check-then-put, so two views resolving the same
     * name cannot interleave.
     */
    private int drawableId(String name) {
        synchronized (ID_CACHE) {
            Integer id = ID_CACHE.get(name);
            if (id == null) {
                // getIdentifier returns 0 for a name with no drawable, and that 0 is cached too,
                // so an unknown name is only resolved once until clearMemoryCache.
                id = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
                ID_CACHE.put(name, id);
            }
            return id;
        }
    }

    /** Shows the drawable of that name; an unknown name leaves the view empty. */
    public void setImageName(String name) {
        imageName = name;
        // A null or empty name skips the lookup and is treated like an unknown name.
        int id = TextUtils.isEmpty(name) ? 0 : drawableId(name);
        if (id == 0) {
            setImageDrawable(null);
        } else {
            setImageResource(id);
        }
        // Applies the current tint again after the image changes; with no tint this clears the
        // filter.
        applyImageColor();
    }

    /**
     * The image is set first and the colour second, so the given colour ends up as the tint.
     */
    public void setImageName(String name, int color) {
        setImageName(name);
        setImageColor(color);
    }

    public void setImageName(String name, String color) {
        setImageName(name, parseColor(color));
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageColor(int color) {
        imageColor = color;
        applyImageColor();
    }

    public void setImageColor(String color) {
        setImageColor(parseColor(color));
    }

    public void resetImageColor() {
        setImageColor(NO_COLOR);
    }

    public void setFill(int color) {
        fillColor = color;
        invalidate();
    }

    /**
     * Setting a ring colour also turns the ring on. The fill needs no flag, because a fill colour
     * of 0 alone means no fill.
     */
    public void setStroke(int color) {
        strokeColor = color;
        strokeEnabled = true;
        invalidate();
    }

    public void setStroke(String color) {
        setStroke(parseColor(color));
    }

    /**
     * Turns the ring on without giving it a colour, so onDraw paints it in the image's tint
     * colour.
     */
    public void enableStroke() {
        strokeEnabled = true;
        invalidate();
    }

    /**
     * The state is applied at once and again on each change of the selected flag. Passing null
     * keeps the current look, because refreshState then returns early.
     */
    public void setImageState(ImageState state) {
        this.state = state;
        refreshState();
    }

    /** Drops the state and every colour; the image shown stays. */
    public void resetImageState() {
        // With the state dropped, later selection changes no longer restyle the view.
        state = null;
        fillColor = NO_COLOR;
        strokeColor = NO_COLOR;
        strokeEnabled = false;
        resetImageColor();
        invalidate();
    }

    /** Applies the state for the current selected flag. */
    public void refreshState() {
        if (state == null) {
            return;
        }
        boolean selected = isSelected();
        // The selected image replaces the normal one only while the view is selected and a
        // selected image is set. If neither name is available, the image already shown stays.
        String name = selected && state.selectedImage != null ? state.selectedImage : state.imageName;
        if (name != null) {
            setImageName(name);
        }
        // A selected colour of 0 falls back to the normal image colour, so a state without a
        // selected colour keeps one tint in both states.
        imageColor = selected && state.selectedColor != NO_COLOR ? state.selectedColor : state.imageColor;
        fillColor = state.fillColor;
        strokeColor = state.strokeColor;
        // The ring follows the state alone: a state without a stroke colour turns off a ring that
        // enableStroke had turned on.
        strokeEnabled = state.strokeColor != NO_COLOR;
        applyImageColor();
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        // The change must be read before super.setSelected, because after that call isSelected
        // already returns the new value. Without a change there is no restyling.
        boolean changed = selected != isSelected();
        super.setSelected(selected);
        if (changed) {
            refreshState();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyImageColor();
    }

    private void applyImageColor() {
        // SRC_IN keeps the icon's alpha but replaces its colours with the tint, so the icon
        // becomes a flat silhouette in imageColor.
        if (imageColor == NO_COLOR) {
            clearColorFilter();
        } else {
            setColorFilter(imageColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius comes from the shorter side, so the circle fits inside a view that is not
        // square.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        if (fillColor != NO_COLOR) {
            fillPaint.setColor(fillColor);
            // The fill's own alpha is scaled down to a fifth. For example, an opaque colour (alpha
            // 255) gives 255 * 0x33 / 0xFF = 51, and alpha 128 gives 25.
            fillPaint.setAlpha(Color.alpha(fillColor) * FILL_ALPHA / 0xFF);
            canvas.drawCircle(cx, cy, radius, fillPaint);
        }
        if (strokeEnabled) {
            strokePaint.setColor(strokeColor != NO_COLOR ? strokeColor : imageColor);
            // The circle is shrunk by half the stroke width so the outer edge of the ring stays
            // inside the view. For example, at radius 50 with a 2 px stroke, the circle has radius
            // 49 and the ring covers 48 to 50.
            canvas.drawCircle(cx, cy, radius - strokePaint.getStrokeWidth() / 2f, strokePaint);
        }
        // The image is drawn last, above the fill and the ring.
        super.onDraw(canvas);
    }

    /** Parses "#rrggbb", "#aarrggbb" or the same without '#'; anything else is no colour. */
    public static int parseColor(String color) {
        if (TextUtils.isEmpty(color)) {
            return NO_COLOR;
        }
        String value = color.trim();
        if (!value.startsWith("#")) {
            // A value without the prefix gets one. For example, "ff0000" becomes "#ff0000", and "
            // #80ff0000 " is first trimmed to "#80ff0000".
            value = "#" + value;
        }
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            // Color.parseColor rejects anything it cannot read, such as "#12345" or "zz", and the
            // result is then no colour.
            return NO_COLOR;
        }
    }

    /**
     * What an icon shows: image name and colour, fill, stroke, and the selected image/colour.
     * Setters return this for chaining.
     */
    public static class ImageState {
        /**
         * Package-private fields that refreshState reads directly. A null name or a colour of 0
         * means the setting is unset.
         */
        String imageName;
        String selectedImage;
        int imageColor = NO_COLOR;
        int selectedColor = NO_COLOR;
        int fillColor = NO_COLOR;
        int strokeColor = NO_COLOR;

        /**
         * ImageState's own setters cover only the name, the colour and the border. The selected
         * image, the selected colour and the fill can be set only through ImageStateBuilder.
         */
        public ImageState setImageName(String name) {
            imageName = name;
            return this;
        }

        public ImageState setImageColor(int color) {
            imageColor = color;
            return this;
        }

        public ImageState setImageColor(String color) {
            return setImageColor(parseColor(color));
        }

        public ImageState setBorderColor(int color) {
            strokeColor = color;
            return this;
        }

        public ImageState setBorderColor(String color) {
            return setBorderColor(parseColor(color));
        }
    }

    /**
     * Builder form of {@link ImageState}. Callers name the same settings in several ways, so each
     * setting has its aliases: image name, image colour, fill colour, stroke colour, selected.
     */
    public static class ImageStateBuilder extends ImageState {

        // image name
        @Override
        public ImageStateBuilder setImageName(String name) {
            // These overrides return the builder type, so a chain can go on to the builder-only
            // setters.
            imageName = name;
            return this;
        }

        public ImageStateBuilder imageName(String name) {
            return setImageName(name);
        }

        public ImageStateBuilder setIcon(String name) {
            return setImageName(name);
        }

        public ImageStateBuilder icon(String name) {
            return setImageName(name);
        }

        public ImageStateBuilder image(String name) {
            return setImageName(name);
        }

        public ImageStateBuilder iconName(String name) {
            return setImageName(name);
        }

        public ImageStateBuilder name(String name) {
            return setImageName(name);
        }

        public ImageStateBuilder setName(String name) {
            return setImageName(name);
        }

        public ImageStateBuilder setImage(String name) {
            return setImageName(name);
        }

        public ImageStateBuilder normalImage(String name) {
            return setImageName(name);
        }

        /**
         * Shown instead of the normal image while the view is selected.
         */
        public ImageStateBuilder selectedImage(String name) {
            selectedImage = name;
            return this;
        }

        // image colour
        @Override
        public ImageStateBuilder setImageColor(int color) {
            imageColor = color;
            return this;
        }

        @Override
        public ImageStateBuilder setImageColor(String color) {
            return setImageColor(parseColor(color));
        }

        public ImageStateBuilder imageColor(int color) {
            return setImageColor(color);
        }

        public ImageStateBuilder imageColor(String color) {
            return setImageColor(color);
        }

        public ImageStateBuilder imageColorValue(int color) {
            return setImageColor(color);
        }

        public ImageStateBuilder setColor(int color) {
            return setImageColor(color);
        }

        public ImageStateBuilder setColor(String color) {
            return setImageColor(color);
        }

        public ImageStateBuilder color(int color) {
            return setImageColor(color);
        }

        public ImageStateBuilder color(String color) {
            return setImageColor(color);
        }

        public ImageStateBuilder colorInt(int color) {
            return setImageColor(color);
        }

        public ImageStateBuilder withColor(int color) {
            return setImageColor(color);
        }

        public ImageStateBuilder iconColor(int color) {
            return setImageColor(color);
        }

        public ImageStateBuilder iconColor(String color) {
            return setImageColor(color);
        }

        public ImageStateBuilder setIconColor(int color) {
            return setImageColor(color);
        }

        public ImageStateBuilder setIconColor(String color) {
            return setImageColor(color);
        }

        public ImageStateBuilder setColorString(String color) {
            return setImageColor(color);
        }

        public ImageStateBuilder setTint(int color) {
            return setImageColor(color);
        }

        public ImageStateBuilder setTint(String color) {
            return setImageColor(color);
        }

        public ImageStateBuilder normalColor(int color) {
            return setImageColor(color);
        }

        public ImageStateBuilder normalColor(String color) {
            return setImageColor(color);
        }

        public ImageStateBuilder selectedColor(int color) {
            // Tints the image while the view is selected. A value of 0 keeps the normal colour.
            selectedColor = color;
            return this;
        }

        public ImageStateBuilder selectedColor(String color) {
            return selectedColor(parseColor(color));
        }

        // fill colour
        public ImageStateBuilder setBgColor(int color) {
            // This colour is drawn as the round fill, with its alpha reduced in onDraw.
            fillColor = color;
            return this;
        }

        public ImageStateBuilder setBgColor(String color) {
            return setBgColor(parseColor(color));
        }

        public ImageStateBuilder bgColor(int color) {
            return setBgColor(color);
        }

        public ImageStateBuilder bgColor(String color) {
            return setBgColor(color);
        }

        public ImageStateBuilder backgroundColor(int color) {
            return setBgColor(color);
        }

        public ImageStateBuilder backgroundColor(String color) {
            return setBgColor(color);
        }

        public ImageStateBuilder fillColor(int color) {
            return setBgColor(color);
        }

        public ImageStateBuilder fillColor(String color) {
            return setBgColor(color);
        }

        public ImageStateBuilder setFillColor(int color) {
            return setBgColor(color);
        }

        public ImageStateBuilder setFillColor(String color) {
            return setBgColor(color);
        }

        public ImageStateBuilder accentColor(int color) {
            return setBgColor(color);
        }

        public ImageStateBuilder accentColor(String color) {
            return setBgColor(color);
        }

        // stroke colour
        @Override
        public ImageStateBuilder setBorderColor(int color) {
            // A non-zero value turns the ring on when the state is applied.
            strokeColor = color;
            return this;
        }

        @Override
        public ImageStateBuilder setBorderColor(String color) {
            return setBorderColor(parseColor(color));
        }

        public ImageStateBuilder borderColor(int color) {
            return setBorderColor(color);
        }

        public ImageStateBuilder borderColor(String color) {
            return setBorderColor(color);
        }

        public ImageStateBuilder strokeColor(int color) {
            return setBorderColor(color);
        }

        public ImageStateBuilder strokeColor(String color) {
            return setBorderColor(color);
        }

        public ImageStateBuilder setStroke(int color) {
            return setBorderColor(color);
        }

        public ImageStateBuilder setStroke(String color) {
            return setBorderColor(color);
        }

        public ImageStateBuilder setFrameColor(int color) {
            return setBorderColor(color);
        }

        public ImageStateBuilder setFrameColor(String color) {
            return setBorderColor(color);
        }
    }
}
