package com.lormevio.accounting.jz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.rules.ExternalResource;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The screens a test opens, destroyed after it, so that their subscriptions to the app's event
 * bus (a static one) do not outlive the test. With -Djz.screens=DIR (and native drawing), each
 * screen is drawn as it stands at the test's end to DIR/TEST-N-SCREEN.png, to be looked at.
 */
public class Screens extends ExternalResource {
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private String test = "test";

    public <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @Override
    public Statement apply(Statement base, Description description) {
        // Names the image files after the running test.
        test = description.getTestClass().getSimpleName() + "." + description.getMethodName();
        return super.apply(base, description);
    }

    @Override
    protected void after() {
        String dir = System.getProperty("jz.screens");
        // Screens close in reverse order, the latest first; i in the file name is the order in
        // which they were opened.
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (dir != null) {
                draw(opened.get(i).get(), new File(dir, test + "-" + i + "-" + opened.get(i).get().getClass().getSimpleName() + ".png"));
            }
            opened.get(i).close();
        }
    }

    private static void draw(Activity activity, File png) {
        // Runs pending main-thread work so the picture shows the screen's final state.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // A width of 0 means the screen was never laid out, and a bitmap cannot be made from it.
        if (root.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // An unwritable file fails the test rather than passing silently.
            throw new IllegalStateException(e);
        }
    }
}
