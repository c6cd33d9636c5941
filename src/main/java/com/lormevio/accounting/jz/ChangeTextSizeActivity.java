/*
 * Previews a text scale factor on this screen's own text. If the user changed the factor, closing
 * the screen saves it and restarts at MainActivity. onCreate records each TextView's original
 * pixel size, walking down from the root view, then applies the factor stored in UserPrefs. Each
 * later seek-bar change rescales from those recorded originals.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.ui.TextSizeSeekBar;
import com.lormevio.accounting.util.UserPrefs;

import java.util.HashMap;
import java.util.Map;

public class ChangeTextSizeActivity extends BaseActivity {

    /**
     * Original sizes in pixels, keyed by view, so each rescale multiplies the original instead of
     * compounding. A 14px label at factor 1.2 becomes 16.8px, and at 1.0 it returns to 14px.
     */
    private Map<TextView, Float> textViewSizes = new HashMap<>();

    /**
     * Set only by a user change on the seek bar; the stored factor applied in onCreate does not
     * count.
     */
    private boolean scaleChanged = false;

    private TextSizeSeekBar textSizeSeekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_text_size);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        recordTextSizes(findViewById(R.id.rootView));
        GradientBackgroundDrawable p1 = new GradientBackgroundDrawable(this,
                -238756, -30328);
        GradientBackgroundDrawable p2 = new GradientBackgroundDrawable(this,
                -32683, -20628);
        GradientBackgroundDrawable p3 = new GradientBackgroundDrawable(this,
                -1530628, -3841308);

        findViewById(R.id.card_p1).setBackgroundDrawable(p1);
        findViewById(R.id.card_p2).setBackgroundDrawable(p2);
        findViewById(R.id.card_p3).setBackgroundDrawable(p3);

        textSizeSeekBar = (TextSizeSeekBar) findViewById(R.id.size_seek_bar);

        float scale = UserPrefs.getFloat(this, "SP_SCALE_TEXT_FACTOR", 1.0F);
        textSizeSeekBar.setCurrentTextScale(scale);
        // At factor 1.0 the recorded sizes already match, so no rescale is needed.
        if (scale != 1.0F) {
            applyTextScale(textSizeSeekBar.getCurrentTextScale());
        }

        textSizeSeekBar.setOnScaleChangedListener(new Runnable() {
            @Override
            public void run() {
                scaleChanged = true;
                applyTextScale(textSizeSeekBar.getCurrentTextScale());
            }
        });
    }

    @Override
    protected boolean isTextScaleEnabled() {
        return false;
    }

    private void recordTextSizes(View view) {
        // Only views that exist under rootView at this point are recorded; views added later keep
        // their own size.
        if (view instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) view;
            int childCount = vp.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View subView = vp.getChildAt(i);
                recordTextSizes(subView);
            }
        } else if (view instanceof TextView) {
            TextView tv = (TextView) view;
            textViewSizes.put(tv, tv.getTextSize());
        }
    }

    private void applyTextScale(float scale) {
        for (Map.Entry<TextView, Float> entry : textViewSizes.entrySet()) {
            entry.getKey().setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    scale * entry.getValue());
        }
    }

    @Override
    public void finish() {
        // Every close that goes through finish, including the default back behaviour, saves a
        // changed scale.
        if (scaleChanged) {
            saveScaleAndRestart();
        }
        super.finish();
    }

    private void saveScaleAndRestart() {

        UserPrefs.putFloat(this, "SP_SCALE_TEXT_FACTOR",
                textSizeSeekBar.getCurrentTextScale());

        // Finishes every other activity on the stack before starting MainActivity, so the app
        // reopens from MainActivity.
        for (Activity a : getActivityStack()) {
            if (a != this) {
                a.finish();
            }
        }
        startActivity(new Intent(asContext(), MainActivity.class));
    }
}
