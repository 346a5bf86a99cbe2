/*
 * Drives MainActivity as a person would: by intents, touches, back keys, rotation and the timer
 * tick, or by the engine commands that such steps lead to. Each test then checks the paint
 * buffers, the popup and keyboard views held in clj, App's state, and the files dir. The views are
 * reached through the App and clj statics that launch sets up.
 */
package jalsalix.eu.treasure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import jalsalix.eu.treasure.databinding.MainActivityBinding;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The jobs that a person starts on the screen, through MainActivity and the engine stand-in. */
public class ScreenTest extends AppRun {

    @Test
    public void launchPaintsTheFileListOfTheFilesFolder() throws Exception {
        // Written before launch, so the startup list must show it. Praylist, in contrast, is
        // created by launch.
        document(files("Collection/a.rab"), "A\n");
        launch();
        assertTrue(files("Praylist").isDirectory());
        assertTrue(App.ClView() instanceof clView);
        assertTrue(App.ClScrollView() instanceof clScrollView);
        assertTrue(App.isPhone); // the engine was told a 2-inch screen
        assertTrue(painted(0).contains("Collection/a.rab"));
    }

    @Test
    public void aFileIntentIsReadInBlocksAndShown() throws Exception {
        launch(longDocument(60));
        assertTrue(painted(0).contains("line 0 of"));
        assertTrue(painted(0).contains("line 59 of")); // past the first 1024-byte block
        // 8 × 2 + 60 × 24 = 1456 pixels.
        assertEquals(TOP * 2 + 60 * LH, App.ClView().getHeight()); // the view follows the document
    }

    /**
     * Robolectric registers this provider under the other.app authority. Only query and openFile
     * are used: they serve the cache file under a display name that has a folder part.
     */
    public static class Sender extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            // The folder part must be dropped, since the copy is expected as Collection/sent.rab.
            c.addRow(new Object[] {"inbox/sent.rab"});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "sent.rab"),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aContentIntentIsCopiedIntoCollectionUnderItsDisplayName() throws Exception {
        File sent = document(new File(RuntimeEnvironment.getApplication().getCacheDir(), "sent.rab"), "Sent\n");
        Robolectric.setupContentProvider(Sender.class, "other.app");
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("content://other.app/42")));
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(files("Collection/sent.rab").toPath()));
    }

    @Test
    public void aTapHighlightsTheLineAndOpensTheFile() throws Exception {
        document(files("Collection/a.rab"), "Opened page\nsecond line\n");
        launch();
        tap(App.ClView(), 20, line(2)); // the file's line, under the typed and the status line
        assertFalse(clj.hasImgView()); // runTap opened the file, and its paint took the bar away
        assertTrue(painted(0).contains("Opened page"));

        tap(App.ClView(), 20, line(1));
        assertTrue(clj.hasImgView());
        // TOP + LH is 32, the top of row 1.
        assertEquals(TOP + LH, clj.jr.top); // y counted from the page's bottom reached line 1
        // The bar is expected to go away on its own within 900 ms.
        idle(900);
        assertFalse(clj.hasImgView());
    }

    @Test
    public void aLongPressOpensTheCommandPopupWhoseDeleteRemovesTheFile() throws Exception {
        document(files("Collection/a.rab"), "A\n");
        launch();
        touch(App.ClView(), MotionEvent.ACTION_DOWN, 20, line(2));
        // Holding past the long-press timeout opens the popup. The up that follows must not count
        // as a tap.
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        touch(App.ClView(), MotionEvent.ACTION_UP, 20, line(2)); // swallowed
        idle(0);
        assertTrue(clj.hasCmdView());
        // The popup paints into buffer 1, not buffer 0.
        assertTrue(painted(1).contains("Open") && painted(1).contains("Delete"));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) clj.cmdView.getLayoutParams();
        // (screenX − cmdViewX) / 2 centres it: a 720-pixel screen and a 600-pixel popup give 60.
        assertEquals((App.screenX - App.cmdViewX) / 2, lp.leftMargin); // centred

        // Row 1 of the popup is expected to run Delete.
        tap(clj.cmdView, 20, line(1));
        assertFalse(files("Collection/a.rab").exists());
        assertFalse(painted(0).contains("Collection/a.rab"));
        assertFalse(clj.hasCmdView());

        document(files("Collection/b.rab"), "B\n");
        clj.jCommand(0, 20);
        clj.jCommand(1, 10); // the popup for file 1, asked by the engine
        assertTrue(clj.hasCmdView());
        clj.jCommand(0, 15);
        assertFalse(clj.hasCmdView());
        // Asked for a y 10 pixels above the bottom, the popup is expected to be pulled up so that
        // its bottom sits 40 pixels above the screen's.
        clj.invokeCmdView(0, App.screenY - 10, 0, 1); // kept on screen, 40 pixels above the bottom
        lp = (RelativeLayout.LayoutParams) clj.cmdView.getLayoutParams();
        assertEquals(App.screenY - lp.height - 40, lp.topMargin);
        tap(App.ClView(), 20, 300); // a tap outside closes it
        assertFalse(clj.hasCmdView());
    }

    @Test
    public void theKeyboardTypesKeysAndALongPressOnceInUpperCase() throws Exception {
        launch();
        clj.jCommand(0, 11);
        assertTrue(clj.hasKbdView());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) clj.kbdView.getLayoutParams();
        assertEquals(App.screenY - lp.height, lp.topMargin);
        assertEquals(App.screenX, lp.width);
        // Keys are a tenth of the width, so key × 6.5 is the middle of column 6, and line(n) is
        // the middle of keyboard row n.
        float key = App.screenX / 10f;
        tap(clj.kbdView, key * 6.5f, line(1)); // q
        touch(clj.kbdView, MotionEvent.ACTION_DOWN, key * 3.5f, line(2)); // x
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        // A move after the long press must not cancel it. Only X comes out in upper case; the a
        // after it does not.
        touch(clj.kbdView, MotionEvent.ACTION_MOVE, key * 3.5f, line(2));
        touch(clj.kbdView, MotionEvent.ACTION_UP, key * 3.5f, line(2));
        tap(clj.kbdView, key * 0.5f, line(0)); // a
        assertTrue(painted(0).contains("qXa"));
        clj.jCommand(0, 12);
        clj.jCommand(0, 13);
        assertFalse(clj.hasKbdView());
    }

    @Test
    public void aDoubleTapSnapsToTheNearestPageAndAFlingTurnsOne() throws Exception {
        launch(longDocument(80));
        // Half a screen plus 10 is past the midpoint between pages 0 and 1, so snapping picks page
        // 1.
        App.ClScrollView().scrollTo(0, App.screenY / 2 + 10);
        // Taps 100 ms apart form a double tap, and the 400 ms gaps keep the pairs apart. The first
        // pair turns paging off and the second turns it on.
        for (int i = 0; i < 4; i++) { // off, then on again
            tap(App.ClView(), 20, 700);
            idle(i % 2 == 0 ? 100 : 400);
        }
        assertTrue(App.canPage);
        assertEquals(1, App.onPage);

        App.ClScrollView().scrollTo(0, 0);
        // The fling turns one page, and the small scroll after it must not move onPage back to 0.
        App.ClScrollView().fling(3000);
        App.ClScrollView().scrollTo(0, 30);
        assertEquals(1, App.onPage);
    }

    private void back() {
        // Both down and up are sent, as a real key press sends them.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backClosesCommandPopupThenKeyboardThenPageThenTheActivity() throws Exception {
        document(files("Collection/a.rab"), "Opened page\n");
        launch();
        clj.jCommand(0, 11);
        clj.jCommand(1, 10);
        back();
        assertFalse(clj.hasCmdView());
        assertTrue(clj.hasKbdView());
        back();
        assertFalse(clj.hasKbdView());
        tap(App.ClView(), 20, line(2));
        assertTrue(painted(0).contains("Opened page"));
        back();
        assertTrue(painted(0).contains("Collection/a.rab"));
        // With nothing left to close, only the fourth back finishes the activity.
        assertFalse(main.isFinishing());
        back();
        assertTrue(main.isFinishing());
        Timer timer = new Timer(); // a running one, as launch() stopped the activity's own
        // schedule on a cancelled Timer throws IllegalStateException, so the assertion proves that
        // destroy cancelled the timer now in the field.
        field(MainActivity.class, "timer").set(main, timer);
        controller.destroy();
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override public void run() { }
        }, 1)); // cancelled
    }

    @Test
    public void rotatingRereadsTheScreenAndTellsTheEngine() throws Exception {
        // With the typed line and the status line, 12 files make 14 lines.
        for (int i = 0; i < 12; i++) document(files("Collection/" + i + ".rab"), "x\n");
        launch();
        assertEquals(0, clc.ccall(1, 0)); // 14 lines fit the portrait screen
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange hands the new landscape configuration to the activity, which is
        // expected to reread the screen size.
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertEquals(1, App.isLandscape);
        assertTrue(App.screenX > App.screenY);
        assertEquals(1, clc.ccall(1, 0)); // not the landscape one

        clj.jCommand(0, 14); // the keyboard takes the right half
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) clj.kbdView.getLayoutParams();
        // For an odd width such as 801, the margin is 801 − 400 = 401.
        assertEquals(App.screenX - App.screenX / 2, lp.leftMargin);
    }

    @Test
    public void aNewDayReloadsTheBootAndRepaints() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            // GMT−12 and GMT+14 are 26 hours apart, so the local date differs whatever the time of
            // day.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
            launch();
            // The old buffer object is kept so that a new paint can be told from it after the
            // tick. The tick is run directly because launch cancelled the timer.
            Object page = field(clj.class, "pntBuf0").get(null);
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00")); // always another date
            ((Runnable) field(MainActivity.class, "Timer_Tick").get(main)).run();
            assertEquals(0, clc.quDateChanged());
            assertNotSame(page, field(clj.class, "pntBuf0").get(null));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theBindingBindsTheLayoutsViews() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        MainActivityBinding binding = MainActivityBinding.inflate(inflater);
        assertSame(binding.clView, binding.getRoot().findViewById(R.id.clView));
        assertSame(binding.clScrollView, binding.clView.getParent());
        assertSame(binding.getRoot(), binding.layout);
        // bind on a layout without the views fails at the first missing id, clScrollView, with a
        // NullPointerException that names it.
        NullPointerException e = assertThrows(NullPointerException.class,
                () -> MainActivityBinding.bind(new RelativeLayout(RuntimeEnvironment.getApplication())));
        assertTrue(e.getMessage().endsWith("id/clScrollView"));
    }
}
