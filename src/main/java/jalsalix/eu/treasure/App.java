/*
 * Holds static state shared by the activity, views and download task: screen size and density,
 * orientation, paging flags, and handles to the activity, context, assets and root layout.
 * ClScrollView and ClView search thisLayout, so MainActivity.onCreate must set it before they are
 * used.
 */
package jalsalix.eu.treasure;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class App {
    public static boolean isPhone;
    public static boolean canPage;
    public static MainActivity thisMain;
    public static int screenX, screenY, backgroundColor;
    public static int isLandscape;
    public static int onPage;
    public static Context thisContext;
    public static AssetManager thisAsset;
    public static clj thisClj;
    public static RelativeLayout thisLayout;
    public static ScrollView ClScrollView()
        { return thisLayout.findViewById(R.id.clScrollView); }
    public static View ClView() { return thisLayout.findViewById(R.id.clView); }

    public static float screenXdpi, screenYdpi;
    /**
     * Width given to the command view, worked out in onCreate from the shorter screen side.
     */
    public static int cmdViewX;

}
