/*
 * Hosts the app's only screen and links Java to the native library cl-lib. onCreate puts screen
 * metrics into App and creates the storage folders. It then hands native code the files directory
 * and a '*'-separated list of its files, and shows either the normal start view or a file opened
 * through a VIEW intent. Native code pulls file data in through nloadAsset or loadInput, which
 * pass it block by block to jBACKcopyBuffer. Two timer ticks run on the UI thread: one reloads the
 * boot view when clc reports a date change, the other polls player state to redraw the command
 * view.
 */
package jalsalix.eu.treasure;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
    private Timer timer = new Timer();
    /**
     * Looks up the platform's status_bar_height dimension by name. When the lookup returns id 0
     * the result is 0, and screenY is then the full display height.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * With -1 the orientation is read from the current configuration; 0 or 1, as passed by
     * onConfigurationChanged, is used as given. Any open command or keyboard view is closed first.
     */
    public void setSysInfo(int landscape) {
        clj.removeCmdView();
        clj.removeKbdView();

        if (landscape == -1) {
            int rot = getResources().getConfiguration().orientation;
            landscape = (rot == Configuration.ORIENTATION_LANDSCAPE) ? 1 :0;
                       Log.v("HH", "initSys setSysInfo rot: "+rot);
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        App.screenX = displayMetrics.widthPixels;
        // screenY is the usable height, e.g. 2340 - 63 = 2277 for a 63-pixel status bar.
        App.screenY = displayMetrics.heightPixels - getStatusBarHeight();
        App.screenXdpi = displayMetrics.xdpi;
        App.screenYdpi = displayMetrics.ydpi;
        App.isLandscape = landscape;
        App.backgroundColor = -1;
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer at a time: the command view, then the keyboard view, then whatever
        // clc.removeView drops. Only when removeView returns 0 does the activity handle back as
        // usual. Otherwise the main view is redrawn without the removed layer.
        if (clj.removeCmdView()) return;
        if (clj.removeKbdView()) return;
        if (clc.removeView() == 0) {
            super.onBackPressed();
            return;
        }
        App.ClView().invalidate();
    }

    static {
        // Runs once when the class loads; every native method below binds to this library, so none
        // can be called before it.
        System.loadLibrary("cl-lib");
    }


    public native int tap(int x, int y,
                                 int pXi, int xPos, int yPos, int flg);
    public native int runTap(int flg);
    public native int displayPlayerState(long playing);
    public native int displayProgress(long progress);
    public native int loadCommandView(int width, int ivX, int x, int y);
    public native int loadViewZero();
    public native int reloadBoot(int flg);
    public native int loadBoot();
    public native int loadKeyboardView(int width, int style);
    public native int loadCLSYS();
    public native int loadIntentView();
    public native int jBACKcopyBuffer(int bufSize, int idx, byte[] buffer);
    public static native int storePath(String path, int flg);
    /**
     * Builds up the file list in readDirectoryContents; each entry ends with '*'.
     */
    static String allFiles;
    /**
     * Highest number found in a path starting with Praylist during the last scan, or 0 if there is
     * none.
     */
    static int praylistHigh;
    /**
     * Runs on the UI thread every 50 s once loadBoot succeeds. A nonzero clc.quDateChanged reloads
     * the boot data, then rebuilds and redraws view zero.
     */
    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            if (clc.quDateChanged() != 0) {
                reloadBoot(1);
                loadViewZero();
                App.ClView().invalidate();
            }
        }
    };
    /**
     * Runs on the UI thread every 2 s; a nonzero displayPlayerState(0) redraws the command view if
     * one is open.
     */
    private Runnable PlayTimer_Tick = new Runnable() {
        public void run() {
            if (displayPlayerState(0) != 0) {
                if(clj.cmdView != null)
                   clj.cmdView.invalidate();
            }
        }
    };
    /**
     * Walks the tree depth first and lists files only, not directories. For a Praylist path, every
     * non-digit is stripped and the rest parsed, so 'Praylist/list12' gives 12 and no digits gives
     * 0. An IOException ends the scan but keeps what was already gathered.
     */
    public static void readDirectoryContents(File dir, int dLen) {
        try{
        for (File child : dir.listFiles()) {
            if (child.isDirectory()) {
                readDirectoryContents(child, dLen);
            } else {
                String file = child.getCanonicalPath();
                // dLen is the root path length plus one for the separator, so 'root/Praylist/a3'
                // becomes 'Praylist/a3'.
                file = file.substring(dLen, file.length());
                allFiles = allFiles + file + "*";
                if(file.startsWith("Praylist")) {
                    file = file.replaceAll("[\\D]", "");
                    int idx = 0;
                    if (file.length() > 0) idx = Integer.parseInt(file);
                    if (idx > praylistHigh) praylistHigh = idx;
                }
            }
        }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the list from scratch and sends it to native code with flag 1. The trailing '*'
     * marks the end, so two files give 'a*b**' and an empty folder gives '*'. allFiles is then
     * cleared so the static string does not keep the list. Called at start-up and after each
     * download.
     */
    public void remakeFilesDir() {
        praylistHigh = 0;
        allFiles = "";
        String dirName = getFilesDir().getPath();
        File entry = new File(dirName);
        try {
            // the names are cut at the canonical path, which readDirectoryContents reads
            readDirectoryContents(entry, entry.getCanonicalPath().length() + 1);
        } catch (IOException e) { e.printStackTrace(); }
        allFiles = allFiles + "*";
        storePath(allFiles, 1);
        System.out.println(allFiles);
        allFiles = "";
    }

    /**
     * Creates the folder under the files directory, along with any missing parents; a folder that
     * already exists is left alone.
     */
    public void createDirectory(String dirName) {
        String path = getFilesDir().getAbsolutePath() + "/" + dirName;
        File f = new File(path);
        if (!f.exists()) f.mkdirs();
    }

    private Timer playTimer = new Timer();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // Both folders exist before the first scan; loadIntent copies shared content into
        // Collection.
        createDirectory("Praylist");
        createDirectory("Collection");
        // initSYS below reads these metrics from App, so they must be set first.
        setSysInfo(-1);
        App.canPage = true;
        App.onPage = 0;
        // clCmdView and clDownload reach the activity and layout through App, so these handles
        // must be set before any view or download runs.
        App.thisMain = this;
        App.thisClj = new clj();
        App.thisContext = getBaseContext();
        App.thisAsset = getAssets();
        App.thisLayout = findViewById(R.id.layout);
        String localeLanguageISO = Locale.getDefault().getLanguage();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                TimerMethod();
            }
        };
        TimerTask playTimerTask = new TimerTask() {
            @Override
            public void run() {   PlayTimerMethod(); }
        };
        // Bit 0 of the initSYS result marks a phone. The first two letters of the locale's
        // language go in as separate chars.
        App.isPhone = (clc.initSYS( App.screenX, App.screenY, App.screenXdpi, App.screenYdpi, App.isLandscape, localeLanguageISO.charAt(0), localeLanguageISO.charAt(1) ) & 1) != 0;
        App.cmdViewX = Math.min(App.screenX, App.screenY);
        // On a phone the width is 5/6 of the shorter side, otherwise half of it, e.g. 1080*5/6 =
        // 900 or 1080/2 = 540. Multiplying first keeps integer division from losing precision.
        App.cmdViewX = App.isPhone? App.cmdViewX * 5/6 : App.cmdViewX / 2 ;
        String s = getFilesDir().getPath()+"/";
        // Flag 0 sends the files directory path, ending in '/'; the file list follows with flag 1.
        storePath(s, 0);
        remakeFilesDir();
        // When loadCLSYS returns 0, the rest of start-up is skipped, timers included.
        if( loadCLSYS() == 0 ) return;

        // A file-scheme VIEW intent that loads shows the intent view; anything else, including
        // content copied into Collection, shows view zero.
        if( loadIntent() == 0 ) {
            loadViewZero();
        }
        else {
            loadIntentView();
        }
        reloadBoot(1);
        loadViewZero();

        // Timers start only if loadBoot succeeds. The date check runs after 50 s and then every 50
        // s; the player poll runs after 1 s and then every 2 s.
        if( loadBoot() != 0){
            timer.schedule(timerTask, 50000L, 50000L);
            timer.schedule(playTimerTask, 1000L, 2000L);
        }
    }
    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks from posting to a destroyed activity.
        timer.cancel();
        playTimer.cancel();
        super.onDestroy();
    }
    /**
     * Timer tasks run on the Timer's own thread; these hand the ticks to the UI thread because the
     * ticks touch views.
     */
    private void TimerMethod() { this.runOnUiThread(Timer_Tick); }
    private void PlayTimerMethod() { this.runOnUiThread(PlayTimer_Tick); }

    //  Override Android onConfigurationChanged method
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
             // Only landscape and portrait are handled; any other value leaves the metrics as they
             // were. clc receives the size after setSysInfo has refreshed App.
             if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                 setSysInfo(1); clc.changeSYS(App.screenX, App.screenY, App.isLandscape); }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                 setSysInfo(0); clc.changeSYS(App.screenX, App.screenY, App.isLandscape); }
    }

    /**
     * Returns 1 if the item exists and 0 if not. A nonzero flg checks a path in public external
     * storage; 0 checks the APK assets by opening and closing the asset.
     */
    public int ncheckAsset(int flg, String pathInAsset) {
        if( flg != 0 ) {
            File f = Environment.getExternalStoragePublicDirectory(pathInAsset);
            f = new File(f, "");
            if (!f.exists()) return 0;
        } else {
            try {
                AssetManager assMan = getAssets();
                assMan.open(pathInAsset).close();
            } catch( IOException e) { return 0; }
        }
        return 1;
    }

    /**
     * Uses the same two sources as ncheckAsset, but streams the content into native memory and
     * returns loadInput's result. It returns 0 for a missing file or an IOException on open.
     */
    public int nloadAsset(int flg, String pathInAsset) {
        try {
            InputStream inputStream;
            if( flg != 0 ) {
                File f = Environment.getExternalStoragePublicDirectory(pathInAsset);
                f = new File(f, "");
                if (!f.exists()) {
                    return 0;
                }
                inputStream = new FileInputStream(f);
            } else inputStream = getAssets().open(pathInAsset);
             return loadInput(inputStream);
        } catch (IOException e) {
            Log.e(pathInAsset, e.getMessage()); return 0;
        }
    }

    /**
     * Sends a stream to native code in numbered 1024-byte blocks, counting from 0. The first four
     * bytes of block 0 give the payload size, which is turned into a buffer size sent with every
     * block. Returns that size, or 0 if a read fails or jBACKcopyBuffer rejects a block. The
     * stream is closed on every path.
     */
    public int loadInput(InputStream inputStream) {
        int allSize = 0, NbBlocks = 0;
        int numRead;
        int bufSize = 1024;
        byte[] buffer = new byte[bufSize];
        try {
            while ((numRead = inputStream.read(buffer)) != -1) {
                while (numRead < bufSize) { // a short read is filled up, so each block is whole
                    int more = inputStream.read(buffer, numRead, bufSize - numRead);
                    // At end of stream the last block is passed on partly filled; the bytes after
                    // numRead are left over from the previous read.
                    if (more == -1) break;
                    numRead += more;
                }
                if(NbBlocks == 0) {
                    // total size is stored little-endian in the first four bytes
                    allSize = (buffer[0]&0xFF)
                            | ((buffer[1]&0xff)<<8)
                            | ((buffer[2]&0xff)<<16)
                            | ((buffer[3]&0xff)<<24);
                    // Rounds down to whole blocks and adds two, e.g. 3000 gives (2 + 2) * 1024 =
                    // 4096, enough for the partial last block.
                    allSize = ((allSize/bufSize) + 2) * bufSize;
                }
                // numRead now holds the native result; a result of zero stops the load.
                numRead = jBACKcopyBuffer(allSize, NbBlocks, buffer);
                if(numRead == 0) return 0;
                NbBlocks++;
            }
        } catch (IOException e) { return 0;
        } finally {
            try { inputStream.close(); } catch (IOException e) { }
        }
        return allSize;
    }

    /**
     * Handles only ACTION_VIEW intents. A content URI is copied into Collection under its display
     * name and returns 0, so onCreate shows view zero. A file URI is loaded into native memory and
     * returns the buffer size; nonzero makes onCreate show the intent view. Any other scheme, or a
     * stream that cannot open, gives 0.
     */
    public int loadIntent() {
        Intent intent = getIntent();
        // Get intent, action and scheme
        String action = intent.getAction();
        String scheme = intent.getScheme();
        Log.v("HH", "LOADINTENT action:" + action + " STR:" + intent.getDataString() );
        if(action.compareTo( Intent.ACTION_VIEW ) != 0) return 0;
        InputStream inputStream;
        ContentResolver contentResolver = getContentResolver();
        Uri path = intent.getData();
        try { inputStream = contentResolver.openInputStream(path);
        } catch (FileNotFoundException e) { return 0; }
        if(scheme.compareTo("content") == 0 ) {
            String name = getContentName(contentResolver, path);
            // Only the last path part is kept, so 'a/b.txt' is stored as Collection/b.txt.
            if (name != null) name = new File(name).getName();
            copyInput(inputStream, getFilesDir().getPath() + "/Collection/" + name );
            return 0;
        }
        if(scheme.compareTo("file") == 0 ) return loadInput(inputStream);
        return 0;
    }

    /**
     * Queries the provider for the URI's row and returns its DISPLAY_NAME, or null if that column
     * is absent. The cursor is closed either way.
     */
    private String getContentName(ContentResolver resolver, Uri uri){
        Cursor cursor = resolver.query(uri, null, null, null, null);
        try {
        cursor.moveToFirst();
        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (nameIndex >= 0) { return cursor.getString(nameIndex);
        } else return null;
        } finally { cursor.close(); }
    }

    /**
     * Copies in 1 KB chunks, with try-with-resources closing both streams. On any failure the
     * partly written file is deleted so no truncated copy stays in the folder.
     */
    private void copyInput( InputStream inputStream, String outpath) {
        try (inputStream; OutputStream outputStream = new FileOutputStream(new File(outpath))) {

            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) != -1) { outputStream.write(buf, 0, len); }
        }
        catch (Exception e) { Log.e("HH", "copyInput: " + e.getMessage() ); new File(outpath).delete(); }
    }

    /**
     * appUrl holds a number as text, such as the download result '0', '4' or an HTTP status. It is
     * parsed on the UI thread and passed to clc.ccall with code 4.
     */
    public void runClcThread(String appUrl) {
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() { clc.ccall(4, Integer.parseInt(appUrl) );}
                      });
    }

    /**
     * Lets a background thread update the progress display by posting the call to the UI thread.
     */
    public void runProgressThread(long prog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v("PR", "PROGRESS in MAIN:" + prog);
                displayProgress( prog );
            }
        });
    }

}
