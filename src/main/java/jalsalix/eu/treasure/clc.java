/*
 * Static native methods with no Java bodies. The views call ccall, query and releasePop, and
 * clView uses query(0, 0, 0) as the document height.
 */
package jalsalix.eu.treasure;

public class clc {

    public static native int initSYS (
            int screenX, int screenY, float xdpi, float ydpi,
            int landscape, int language0, int language1);

    public static native int ccall (
            int func, int flg);

    public static native int changeSYS (
            int screenX, int screenY, int landscape);

    public static native int quDateChanged ();

    public native static int query (
            long lpGraphic, int mode, long debug);

    public static native long removeView ();

    public static native int releasePop (
            int pXi);

    public static native int jBACKmeasureString (float[] retVal);

}
