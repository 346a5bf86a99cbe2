package jalsalix.eu.treasure;

/**
 * JNI entry points: the native library must be loaded before any call, or the call throws
 * UnsatisfiedLinkError.
 */
public class clc {

    public static native int initSYS (
            int memSize, int split, float widthFactor, float fontFactor,
            int screenX, int screenY, int flg);

    public static native int ccall (
            int func, int flg);

    public static native int changeSYS (
            int func, int carg, int flg);

    public static native int quDateChanged ();

    public native static int query (
            long lpGraphic, int mode, long debug);

    public static native long removeView ();

    public static native int releasePop (
            int pXi);

    public static native int jBACKmeasureString (float[] retVal);

}
