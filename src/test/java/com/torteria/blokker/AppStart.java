/*
 * Follows the launch chain from the manifest's launcher intent. Each activity is built with the
 * intent that named it and set up, then the main looper is drained so its startup work runs, and
 * the next activity it started becomes the next step. The chain ends when a screen starts nothing.
 * The final screen's decor view is then given a fixed 480×800 size, drawn into a bitmap and
 * written out as a PNG; NATIVE graphics mode makes the drawing real pixels.
 */
package com.torteria.blokker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host (README: "Start the app"): the launcher intent of the manifest opens
 * StartActivity, each screen it opens is followed, and the last one is saved to
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the launcher activity for the app's own package. The loop needs at least one
        // screen, because the decor view below is read from the last one.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (intent != null) {
            System.out.println("Opening " + intent.getComponent().getClassName());
            // The class is loaded by its name from the intent; asSubclass throws a
            // ClassCastException if it is not an Activity. setup() takes it through create, start,
            // resume and visible.
            screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // Runs work the screen posted during setup, so a screen it starts from a handler is
            // recorded before the next read.
            shadowOf(Looper.getMainLooper()).idle();
            // Takes the oldest recorded start; if a screen starts two, only the first is followed.
            intent = shadowOf(screen).getNextStartedActivity();
        }
        View decor = screen.getWindow().getDecorView();
        int width = 480;
        int height = 800;
        // EXACTLY specs force 480×800 whatever the content wants, and layout places the view at
        // the origin, so draw paints at that size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        // ARGB_8888 uses 4 bytes per pixel: 480 × 800 × 4 = 1,536,000 bytes.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; the target directory must
        // already exist, or FileOutputStream throws FileNotFoundException.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reached " + screen.getClass().getSimpleName() + ", saved " + file.getAbsolutePath());
    }
}
