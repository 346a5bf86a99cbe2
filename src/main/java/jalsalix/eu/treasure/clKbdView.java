/*
 * Popup view that paints through App.thisClj.runPaint in mode 1 and turns touches into calls to
 * App.thisMain.tap for popup index pXi. The constructor sets App.thisClj.kbdFlg to 1 and release()
 * clears it and frees the popup through clc.releasePop, so each popup must be released once. Touch
 * state is static, so every instance shares it, and a new popup resets it.
 */
package jalsalix.eu.treasure;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/*
 * clKbdView: Is the Kbd-Popup Window
 *
 */
public class clKbdView extends View {
    static int viewHeight;
    static int docHeight;
    /**
     * Static fields, so creating a second popup overwrites the index and position of the first.
     */
    private static int pXi;
    private static int xPos;
    private static int yPos;

    private static int cancelUp;
    private static int didLongPress;

    public GestureDetector mDetector;

    public clKbdView(Context context, int pXi2) {
        super(context);
        mDetector = new GestureDetector(context, new GestureListener());
        didLongPress = 0;  // a long-press in progress
        cancelUp = 0;  // press the release is after a long-press => cancel
        pXi = pXi2;
        App.thisClj.kbdFlg = 1;
    }
    
    public void release() {
        App.thisClj.kbdFlg = 0;
        clc.releasePop(pXi);
    }
    /**
     * The stored x and y are passed unchanged as the last positional arguments of each tap call.
     */
    public void storePosition(int x, int y) {
    	xPos = x;
    	yPos = y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        App.thisClj.runPaint(canvas, 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onDown returns true, so down events count as handled; the branch below only sees events
        // the detector leaves unhandled.
        boolean ret = mDetector.onTouchEvent(event);
        Log.v("HH", "KBDVIEW onTouchEvent  lp: " + didLongPress + "  ret: " + ret);

        // After a long press, the next unhandled event, even a move, taps with didLongPress 1 and
        // arms cancelUp. The next release that reaches this branch is then swallowed, so it enters
        // no character.
        if (!ret && (event.getAction() == MotionEvent.ACTION_UP || didLongPress == 1)) {

            if (cancelUp == 1) {  // w/o doing this, there would be character-entry
                cancelUp = 0;
                return true;
            }
            int hitX = (int) event.getX();
            // Flips y to count up from the bottom: with docHeight 1000 and getY 200, hitY is 800.
            int hitY = docHeight - (int) event.getY();

            // A result of 1 posts runTap, so runTap(1) runs after this touch event has been
            // handled.
            if (App.thisMain.tap(hitX, hitY, pXi, xPos, yPos, didLongPress) == 1)
                post(runTap);

            if (didLongPress == 1) {
                didLongPress = 0;
                cancelUp = 1;
            }
            return true;
        }
        return ret;
    }

    Runnable runTap = new Runnable(){
        public void run(){
            App.thisMain.runTap(1);
        }
    };

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            didLongPress = 1;
            Log.v("HH", "KBDVIEW didLongPress");
        }

    }
}
