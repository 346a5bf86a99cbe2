/*
 * Calls clj's and MainActivity's entry points directly on a launched activity, with the arguments
 * packed as the engine packs them, and checks what results. The checks cover pixels drawn by the
 * view, text measurements, preferences, queries, started intents, view state, playback through
 * ShadowMediaPlayer, and files copied or deleted. Drawing is checked by drawing App.ClView() into
 * a bitmap. File changes are checked through the list painted into buffer 0 and through the files
 * dir.
 */
package jalsalix.eu.treasure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** The engine's calls into the Java side, made as the engine makes them on a launched app. */
public class EngineCallsTest extends AppRun {

    /**
     * Each int becomes two chars, low 16 bits first: 300 gives 300 and 0, and Color.RED
     * (0xffff0000) gives 0 and 0xffff.
     */
    private static void put(StringBuilder b, int... values) {
        for (int v : values) b.append((char) v).append((char) (v >>> 16));
    }

    private static boolean has(Bitmap bm, Rect r, int color) {
        for (int x = r.left; x < r.right; x++)
            for (int y = r.top; y < r.bottom; y++)
                if (bm.getPixel(x, y) == color) return true;
        return false;
    }

    @Test
    public void aPageIsDrawnFromTheCommandsTheEngineSends() throws Exception {
        launch();
        Bitmap png = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        png.eraseColor(0xffff8800);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        // 20 << 8 | 0x10 is 5136. The measurements below use the same form with a low byte of 0.
        int font = 20 << 8 | 0x10; // the bundled font, 20 high
        // scale 2/1 and a document 300 pixels high: 150 units, y counted from the bottom
        StringBuilder b = new StringBuilder().append((char) 0x8214).append((char) 0);
        put(b, 2, 1, 300, 0);
        b.append((char) 0x821e);
        put(b, Color.RED, 0, 150, 20, 10);
        b.append((char) 0x821f).append((char) 0);
        put(b, Color.BLUE, 0, Color.GREEN, 0, 0, 30, 150, 20, 10);
        b.append((char) 0x8215).append((char) 0);
        put(b, font, Color.BLACK, 0, 110);
        b.append((char) 2).append("WW");
        b.append((char) 0x8215).append((char) 90);
        put(b, font, Color.BLACK, 95, 90);
        b.append((char) 1).append("W");
        b.append((char) 0x8216).append((char) 0);
        put(b, font, Color.GREEN, 0, 70);
        b.append((char) 2).append("II").append((char) 10).append((char) 50);
        b.append((char) 0x8220).append((char) 2);
        put(b, Color.CYAN, 0, 2, 0, 60, 40, 60); // a line, 2 wide
        put(b, Color.MAGENTA, 1, 1, 50, 50, 20, 10); // a frame, 1 wide, its lower edge at 50
        b.append((char) 0x8228).append((char) 0);
        put(b, 0, 0, 0, 0, 0, 0, 20, 20, 0, bytes.size()); // a 2:1 image in a square box
        b.append((char) 0x8228).append((char) 0);
        // Bytes that fail to decode are expected not to stop the paint; their box is checked below
        // for 0xffffffdd.
        put(b, 0, 0, 0, 0, 30, 0, 20, 20, 0, 3); // bytes that do not decode
        assertEquals(222, clj.jPaintNow(b.toString().toCharArray(), b.length(), bytes.toByteArray(), 0, 0));

        // 300 rows, to match the document height sent with the scale.
        Bitmap bm = Bitmap.createBitmap(App.screenX, 300, Bitmap.Config.ARGB_8888);
        App.ClView().draw(new Canvas(bm));
        assertEquals(Color.RED, bm.getPixel(5, 33)); // 10 units and 8 more, scaled by 2
        assertEquals(0, bm.getPixel(5, 37));
        // The loose thresholds allow for blending: the second fill is expected to be mostly blue
        // near x 61 and mostly green near x 99.
        assertTrue(Color.blue(bm.getPixel(61, 5)) > 200 && Color.green(bm.getPixel(61, 5)) < 60);
        assertTrue(Color.green(bm.getPixel(99, 5)) > 200 && Color.blue(bm.getPixel(99, 5)) < 60);
        assertTrue(has(bm, new Rect(0, 50, 80, 82), Color.BLACK));
        assertTrue(has(bm, new Rect(145, 75, 190, 121), Color.BLACK)); // upward, left of x 190
        assertFalse(has(bm, new Rect(190, 0, 240, 300), Color.BLACK));
        assertTrue(has(bm, new Rect(98, 125, 116, 162), Color.GREEN)); // the second char at 50
        assertFalse(has(bm, new Rect(40, 125, 95, 162), Color.GREEN));
        assertEquals(Color.CYAN, bm.getPixel(40, 180));
        assertEquals(Color.MAGENTA, bm.getPixel(100, 190));
        assertEquals(0, bm.getPixel(120, 190)); // a frame, not filled
        assertEquals(0xffff8800, bm.getPixel(20, 280)); // the image fills the width, centred
        // A 2:1 image that fills a 40-pixel square box is 20 high, which leaves 10 clear rows
        // above and below it: row 280 is inside the image, and rows 268 and 292 are in the clear
        // rows.
        assertEquals(0, bm.getPixel(20, 268));
        assertEquals(0, bm.getPixel(20, 292));
        assertEquals(0xffffffdd, bm.getPixel(80, 280));
        // The RGB bits are inverted, so 0x123456 becomes 0xedcba9, while alpha 0x80 comes back as
        // 0xff.
        assertEquals(0xffedcba9, clj.invertColor(0x80123456));
    }

    @Test
    public void textIsMeasuredForTheEngine() throws Exception {
        launch();
        // 260 slots: the char widths, expected for all 256 chars, then ascent and descent at 257
        // and 258.
        float[] w = new float[260];
        assertEquals(1, clj.jGetCharWidthW(16 << 8, 'a', 0, w));
        assertTrue(w[255] > 0); // all 256 chars
        assertTrue(w[257] > 0 && w[258] > 0); // ascent made positive, and descent
        // The string width is expected to equal the sum of the three char widths, rounded.
        assertEquals(Math.round(w[0] + w[1] + w[2]), clj.jMeasureString(16 << 8, "abc".toCharArray(), 3));
    }

    @Test
    public void preferencesOneToFourAreKept() throws Exception {
        launch();
        // The value comes first and the id second. Id 5 is written too, but it must read back as
        // 0.
        for (int id = 1; id <= 5; id++) clj.jPutPreference(id * 10, id);
        for (int id = 1; id <= 4; id++) assertEquals(id * 10, clj.jGetPreference(id));
        assertEquals(0, clj.jGetPreference(5));
    }

    @Test
    public void queriesTellDateScrollAndScreenHeight() throws Exception {
        // A long document lets the scroll view really reach 50; with a short one, ScrollView
        // clamps scrollTo.
        launch(longDocument(60));
        Calendar c = Calendar.getInstance();
        // The year sits in the high 16 bits and the day of the year in the low ones, so day 32
        // gives year × 65536 + 32.
        assertEquals((c.get(Calendar.YEAR) << 16) + c.get(Calendar.DAY_OF_YEAR), clj.jQueryInt(100));
        App.ClScrollView().scrollTo(0, 50);
        assertEquals(50, clj.jQueryInt(101));
        assertEquals(App.screenY, clj.jCommand(0, 41));
    }

    @Test
    public void aMapPlaceAndAWebLinkAreOpened() throws Exception {
        launch();
        // 15 is the string's length. The name, latitude and longitude between the dollar signs are
        // expected to become a map intent.
        clj.jRunString("$Home$51.5$-0.1".toCharArray(), 15);
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("http://maps.google.com/maps?daddr=51.5,-0.1 (Home)", map.getDataString());
        clj.jRunString("https://example.org/a".toCharArray(), 21);
        assertEquals("https://example.org/a", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void viewCommandsRepaintColourRebuildRemoveZoomAndScroll() throws Exception {
        launch(longDocument(60));
        shadowOf(App.ClView()).clearWasInvalidated();
        // 0 is expected to invalidate the view. 5 sets the scroll view's background to the given
        // colour, which is checked after a draw.
        clj.jCommand(0, 0);
        assertTrue(shadowOf(App.ClView()).wasInvalidated());
        clj.jCommand(0xff336699, 5);
        App.ClScrollView().draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(0xff336699, ((ColorDrawable) App.ClScrollView().getBackground()).getColor());
        clj.jScaleCanvas(120, 2f, 3000f);
        assertEquals(120, App.ClScrollView().getScrollY());
        clj.jPaintHiLight(0, 0, 10, 10);
        clj.jScrollTo(40);
        assertEquals(40, App.ClScrollView().getScrollY());
        assertFalse(clj.hasImgView());

        document(files("Collection/new.rab"), "N\n");
        // The file is written after launch, so the list is expected to show it only after these
        // two commands.
        clj.jCommand(0, 20);
        clj.jCommand(0, 30); // back to page 0, which lists the new file
        assertTrue(painted(0).contains("Collection/new.rab"));
    }

    private static int play(String name, int par) {
        return clj.jPlayFile(name.toCharArray(), name.length(), par);
    }

    @Test
    public void soundsPlayPauseSeekAndReportTheirEnd() throws Exception {
        launch();
        // The transform names an asset descriptor by its offset, so media info can be keyed to the
        // bell asset, which "&/bell.&" is expected to open.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        long offset = main.getAssets().openFd("mp3/bell.mp3").getStartOffset();
        // MediaInfo takes the 100000 ms duration and a preparation delay of 0, so the player is
        // ready at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset at " + offset), new MediaInfo(100000, 0));
        String chime = main.getFilesDir().getPath() + "/sounds/chime.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chime), new MediaInfo(50000, 0));
        File path = files("Collection/talk.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path.getPath()), new MediaInfo(20000, 0));

        assertEquals(444, play("&/bell.&", 0));
        assertEquals(100000, play("", 7));
        idle(10000);
        // 10000 ms played plus 100000 / 25 = 4000 gives the 14000 read back below.
        assertEquals(333, play("", 8)); // 1/25 of the duration on
        idle(0);
        assertEquals(14000, play("", 6));
        // 9 is expected to step back by the same amount: 14000 − 4000 = 10000.
        assertEquals(333, play("", 9));
        idle(0);
        assertEquals(10000, play("", 6));
        assertEquals(3, play("", 2));
        assertEquals(0, play("", 4)); // paused already
        assertEquals(5, play("", 5));
        assertEquals(4, play("", 4));
        assertEquals(2, play("", 2));

        // "=/" is expected to resolve under files/sounds, where the chime's media info was
        // registered.
        assertEquals(444, play("=/chime.mp3", 0));
        assertEquals(50000, play("", 7));
        assertEquals(555, play(path.getPath(), 1));
        assertEquals(20000, play("", 7));
        // This runs past the 20000 ms duration, so the shadow player completes and the end is
        // reported.
        idle(20000);
        assertEquals(1, main.displayPlayerState(0)); // the end reached the engine

        document(path, "");
        // 20 is expected to delete the file, which was written with only its 4-byte header.
        play(path.getPath(), 20);
        assertFalse(path.exists());
    }

    @Test
    public void assetsAreCopiedIntoCollectionOrPraylistAndFilesDeleted() throws Exception {
        launch();
        byte[] asset;
        try (InputStream in = main.getAssets().open("books/psalm.rab")) { asset = in.readAllBytes(); }
        // The third argument picks the target: 1 copies into Collection and 2 into Praylist under
        // the next number, so the second copy is expected as 0002.
        clj.jFileCommand("books/psalm.rab".toCharArray(), 15, 1);
        assertArrayEquals(asset, Files.readAllBytes(files("Collection/psalm.rab").toPath()));
        clj.jFileCommand("books/psalm.rab".toCharArray(), 15, 2);
        clj.jFileCommand("books/psalm.rab".toCharArray(), 15, 2);
        assertArrayEquals(asset, Files.readAllBytes(files("Praylist/0002.rab").toPath()));
        assertTrue(painted(0).contains("Collection/psalm.rab"));
        assertTrue(painted(0).contains("Praylist/0002.rab"));

        // 10 deletes the named file and drops it from the painted list; 17 is the name's length.
        clj.jFileCommand("Praylist/0001.rab".toCharArray(), 17, 10);
        assertFalse(files("Praylist/0001.rab").exists());
        assertFalse(painted(0).contains("Praylist/0001.rab"));
        clj.jFileCommand("books/none.rab".toCharArray(), 14, 1);
        assertFalse(files("Collection/none.rab").exists());
    }

    @Test
    public void theEngineReadsItsAssets() throws Exception {
        launch();
        assertEquals(1, main.ncheckAsset(0, "books/psalm.rab"));
        assertEquals(0, main.ncheckAsset(0, "books/none.rab"));
        assertEquals(0, main.nloadAsset(0, "books/none.rab"));
        assertEquals(2048, main.nloadAsset(0, "books/psalm.rab")); // 37 bytes: room for two blocks
        // loadIntentView is expected to paint the asset that nloadAsset read.
        main.loadIntentView();
        assertTrue(painted(0).contains("The Lord is my shepherd"));
    }
}
