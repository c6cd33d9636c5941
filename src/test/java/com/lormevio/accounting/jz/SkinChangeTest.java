/*
 * Checks that loading a skin file repaints a screen that is already open, and that restoring the
 * default skin drops it. The skin file is a temporary text file of name=value lines holding one
 * color and one flag. The test reads the color back from the screen's root background. It reads
 * the flag, and a name the file lacks, through the skin's resources.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.skin.core.SkinManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class SkinChangeTest {

    /**
     * Takes the decor view's first child, then that view's first child. The test relies on this
     * nesting holding the screen's content root.
     */
    private static View activityRoot(BaseActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        ViewGroup swipeBack = (ViewGroup) decor.getChildAt(0);
        return swipeBack.getChildAt(0);
    }

    @Test
    public void loadedSkinRepaintsOpenScreensAndIsForgottenOnRestore() throws Exception {
        File skin = File.createTempFile("green", ".skin");
        try (FileWriter writer = new FileWriter(skin)) {
            writer.write("skin_bg_activity=#ff00aa00\nskin_statusbar_dark=true\n");
        }
        try (ActivityController<LockPwdActivity> controller =
                     Robolectric.buildActivity(LockPwdActivity.class).setup()) {
            BaseActivity activity = controller.get();
            // No skin may be applied when the test starts; otherwise the checks after loading
            // would prove nothing.
            assertFalse(SkinManager.getInstance().isSkinApplied());

            SkinManager.getInstance().loadSkin(skin.getAbsolutePath(), null);

            assertTrue(SkinManager.getInstance().isSkinApplied());
            Drawable background = activityRoot(activity).getBackground();
            // The cast throws if the root's background is not a plain color, so this also checks
            // the kind of drawable the skin sets.
            assertEquals(0xff00aa00, ((ColorDrawable) background).getColor());
            assertTrue(SkinManager.getInstance().getSkinResources().getBoolean("skin_statusbar_dark"));
            // A name the skin doesn't hold is "not provided", not the app's own value.
            assertEquals(-1, SkinManager.getInstance().getSkinResources().getColor("skin_color_text_primary"));

            SkinManager.getInstance().restoreDefaultSkin();
            assertFalse(SkinManager.getInstance().isSkinApplied());
            // After the restore, the root background must be either not a color drawable or a
            // color other than the skin's green.
            assertFalse(activityRoot(activity).getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) activityRoot(activity).getBackground()).getColor() == 0xff00aa00);
        }
    }
}
