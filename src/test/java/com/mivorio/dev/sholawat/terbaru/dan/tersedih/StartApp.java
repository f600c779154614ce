/*
 * Launches the app through AppHost as its launcher would, optionally opens the home-screen row
 * given by the open property, and draws the shown window into an ARGB bitmap written as PNG to the
 * png property's path. There is no assertion, so it fails only when a step throws.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric from its launcher, as Android would, optionally opens the
 * playlist screen in row -Dopen=N of the home screen, and writes a PNG of the screen it shows to
 * -Dpng (target/screen.png): mvn -q test -Dtest=StartApp [-Dopen=0] [-Dpng=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Activity activity = host.launch().get();
        String open = System.getProperty("open");
        if (open != null) {
            // open must parse as an integer, or NumberFormatException ends the run.
            activity = host.open(activity, Integer.parseInt(open)).get();
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file is written to the png path, or to target/screen.png when png is unset. The PNG
        // format ignores the quality of 100.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
