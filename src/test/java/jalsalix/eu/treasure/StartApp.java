/*
 * Builds a MAIN intent, or a VIEW intent for the file named by the view system property, and
 * starts MainActivity with it. It then lets the main looper run for a second, draws the decor view
 * into a bitmap and saves that bitmap as a PNG.
 */
package jalsalix.eu.treasure;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, kept out of the test run: launches MainActivity as the launcher does, or with
 * -Dview=FILE as another app opens that file, lets the main looper run, and writes what the window
 * shows to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String view = System.getProperty("view");
        // The path is made absolute so that it does not depend on the working directory when the
        // intent is read.
        Intent intent = view == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(view).getAbsoluteFile()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs main-looper work that falls due within one second of looper time, such as posted
        // paints, before the shot is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View window = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // The target folder must exist, or the stream fails to open.
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("What the window shows: " + png);
    }
}
