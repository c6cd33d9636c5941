package com.lormevio.accounting.ui;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages move out to the left as usual; the page coming from the right fades in and grows from
 * 75% as if it rose from below.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();
        // Pages beyond one page width on either side are hidden.
        if (position < -1 || position > 1) {
            page.setAlpha(0f);
        } else if (position <= 0) {
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            page.setAlpha(1 - position);
            // This cancels the pager's own slide, so the incoming page stays in place behind the
            // outgoing one while it fades in.
            page.setTranslationX(pageWidth * -position);
            // At position 0.5 the alpha is 0.5 and the scale is 0.75 + 0.25 × 0.5 = 0.875.
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
