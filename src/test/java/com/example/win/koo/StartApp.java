/*
 * Renders the screen the app lands on into a bitmap, saves it as a PNG named after that activity's
 * class and prints where the file went.
 */
package com.example.win.koo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app under Robolectric, its host, from the launcher to
 * the screen it lands on, and writes a PNG of that screen under target/screens/. Not named *Test,
 * so the normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = Launcher.launch();
        View decor = activity.getWindow().getDecorView();
        // setup has laid out the decor view, so its size is the window size; createBitmap rejects
        // a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // The class's NATIVE graphics mode is what lets this draw produce real pixels.
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Landing on the same activity again overwrites its previous PNG.
        File png = new File(dir, activity.getClass().getSimpleName() + ".png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Landed on " + activity.getClass().getName());
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
