/*
 * Base for the Robolectric tests. launch builds MainActivity through an ActivityController, which
 * is kept for later lifecycle steps, and cancels the activity's timer by reflection so that only
 * the test advances time. The helpers act as the user does: they touch, tap and idle on the paused
 * main looper. They also write documents in the size-prefixed form the app reads, and read clj's
 * static paint buffers by reflection.
 */
package jalsalix.eu.treasure;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Timer;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launches MainActivity as its user does, and reads what the engine hands the views. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    static final int LH = 24, TOP = 8; // the engine stand-in's line height and top margin
    ActivityController<MainActivity> controller;
    MainActivity main;

    /** Its 50 s and 2 s timer is stopped, so that ticks come from the test alone. */
    MainActivity launch(Intent intent) throws Exception {
        // setup() runs create, start and resume and makes the activity visible, so startup work is
        // done before the timer is cancelled.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        ((Timer) field(MainActivity.class, "timer").get(main)).cancel();
        return main;
    }

    MainActivity launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * getDeclaredField sees only fields declared on c itself, private ones included; static fields
     * are then read with get(null).
     */
    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The chars of paint buffer 0 (the page) or 1 (a popup), with the text they carry. */
    static String painted(int tar) throws Exception {
        // Any tar but 0 reads buffer 1. Only the first pntCnt chars count, so leftovers from an
        // earlier, longer paint stay out of the string.
        char[] buf = (char[]) field(clj.class, tar == 0 ? "pntBuf0" : "pntBuf1").get(null);
        return new String(buf, 0, field(clj.class, tar == 0 ? "pntCnt0" : "pntCnt1").getInt(null));
    }

    /** A document as the engine reads it: total size, little-endian, then text lines. */
    static File document(File f, String text) throws IOException {
        // ISO-8859-1 gives one byte per char, so a char above 255 turns into '?'. The size
        // includes its own 4 bytes: "A\n" gives 6.
        byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
        int size = t.length + 4;
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Lowest byte first: the 60-line long document makes 1734, written C6 06 00 00.
            out.write(new byte[] {(byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)});
            out.write(t);
        }
        return f;
    }

    /** A VIEW intent for a document of n lines, taller than the screen. */
    static Intent longDocument(int n) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < n; i++) text.append("line ").append(i).append(" of the long document\n");
        File doc = new File(RuntimeEnvironment.getApplication().getCacheDir(), "long.rab");
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(document(doc, text.toString())));
    }

    static File files(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        idle(0);
    }

    /** The y of the middle of line n of an engine page or popup, from its top. */
    static float line(int n) {
        // For example, line(2) is 8 + 48 + 12 = 68.
        return TOP + n * LH + LH / 2f;
    }
}
