/*
 * Runs one launch through AppHost, idles, draws the decor view into a bitmap and saves it as a
 * PNG. The qualifiers fix a 411 by 731 dp screen at xxhdpi, and native graphics mode renders real
 * pixels.
 */
package com.prisanex.ultrapix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the app as its launcher would and writes the window to target/screenshot.png. Not a
 * test: the README's start command runs it (mvn test -Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Activity activity = AppHost.launch().get();
        // Runs what the launch posted, so the drawn frame includes it.
        shadowOf(getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        // Sizes are in pixels: at xxhdpi's 3x density, 411 dp wide gives 1233 pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getLocalClassName() + "; wrote target/screenshot.png");
    }
}
