/*
 * Downloads one URL in the background into the app's files directory, then reports the result to
 * native code. jStartReceive builds the URL from host and link, signals clc with code 4 and 200,
 * and starts the task. doInBackground streams the body to the destination and posts progress to
 * the UI thread. It returns '0' on success, the status for a non-200 reply, or '4' on any
 * exception. onPostExecute rebuilds the file list and passes the result on through runClcThread.
 */
package jalsalix.eu.treasure;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class clDownload extends AsyncTask<String, Integer, String> {
    private Context context;
    private PowerManager.WakeLock mWakeLock;
    public clDownload(Context context) {
        Log.v("BB", "clDownload CREATED");
        this.context = context; }

    @Override
    protected String doInBackground(String... sUrl) {
        String ret = "0";
        Log.v("BB", "clDownload background STARTED" );
        InputStream input = null;
        HttpURLConnection connection = null;
        FileOutputStream output = null;
        try {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            int responseC = connection.getResponseCode();
            Log.v("BB", "clDownload Server returned HTTP: " + responseC
                    + " " + connection.getResponseMessage());
            if (responseC == HttpURLConnection.HTTP_OK) {
                int fileLength = connection.getContentLength();
                input = connection.getInputStream();
                Log.v("BB", "clDownload Input " + input + " fileLength:" + fileLength);

                Log.v("BB", "clDownload DESTINATION dst:" + sUrl[1]);
                // The destination is split at '/': 'Praylist/p3' saves p3 in the Praylist folder,
                // and a name without '/' goes straight into the files directory. Only the first
                // two parts are used.
                String ss[] = sUrl[1].split("/");
                Log.v("BB", "clDownload ss[] length:" + ss.length+" ss0: "+ss[0]+" ss1: "+((ss.length > 1)?ss[1]:""));

                String folderName = (ss.length > 1)? ss[0]:"";
                String fileName = (ss.length > 1)?ss[1]:ss[0];

                if( folderName.length() <= 0 ) {
                    // MODE_PRIVATE creates the file in the files directory, or overwrites it if it
                    // exists.
                    output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                } else {
                    String folderPath = null;
                    try {
                        folderPath = context.getFilesDir().getAbsolutePath() + File.separator + folderName;
                        File dir = new File(folderPath);
                        if (!dir.exists()) dir.mkdirs();
                        output = new FileOutputStream(new File(dir, fileName));
                    } catch (IOException e) {
                        Log.e("ERROR", e.toString());
                    }

                    Log.v("BB", "clDownload folder:" + folderPath + " file: "+ folderName + "/" + fileName);
                }

                // Progress is scaled to 0..256 and posted only when it changes, so the UI thread
                // gets at most 257 posts. For example, 524288 of 1048576 bytes gives 128. total is
                // a long, so total*256 cannot overflow int.
                byte data[] = new byte[4096];
                long total = 0L;
                int count, statprog, statprog0 = -1;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    if ( fileLength > 0) {// only if total length is known
                        statprog = (int) (total * 256 / fileLength);
                        if(statprog != statprog0) {
                            statprog0 = statprog;
                            Log.v("BB", "clDownload LOOP "+total+"  "+fileName);
                            Handler handler = new Handler(Looper.getMainLooper());
                            // The runnable needs an effectively final copy of the current value.
                            final int inc = statprog;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    App.thisMain.displayProgress(inc);
                                    App.ClView().invalidate();
                                }
                            });

                        }
                    }
                    output.write(data, 0, count);
                }
            }
            else {
                // A non-200 reply writes nothing and returns the status as text, e.g. '404'.
                ret = String.valueOf(responseC);
            }
        } catch (Exception e) {
            Log.v("BB", "clDownload ERROR: " + e.toString());
            ret = "4";
        } finally {
            // Streams and connection are closed on every path, success or failure.
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException ignored) { }
            if (connection != null) connection.disconnect();
        }
        return ret;
    }


    @Override
    protected void onPostExecute(String ret) {
        Log.v("BB", "clDownload CONNECTION done ret: "+ret);
        String fileLists[] = context.fileList();
        for(int i = 0; i < fileLists.length; ++i) {
            Log.v("BB", "clDownloaded FILES: "+fileLists[i]);
             }
        App.thisMain.remakeFilesDir();
        MainActivity thisMain = new MainActivity();
        thisMain.runClcThread(ret);
    }

    public static void jStartReceive(byte[] jhost, int sLen1, byte[] jlink, int sLen2,
                                     byte[] jabout, int sLen3) {
        // Each array is decoded whole with the platform's default charset.
        String sHost = new String(jhost);
        String sLink = new String(jlink);
        String sAbout = new String(jabout);
        // The URL is the host text followed by the link text, with no separator added.
        sHost = sHost + sLink;
        Log.v("HH", "jStartReceive JAVA srv: " + sHost
                + "  lnk: " + sLink + "  dst: " + sAbout );
        Log.v("HH", "clDownload JAVA source: " + sHost );
        clc.ccall(4, 200);

        clDownload download = new clDownload(App.thisContext);
        // The URL becomes sUrl[0] and the destination sUrl[1] in doInBackground.
        download.execute(sHost, sAbout);
    }

}
