/*
 * A pop-up view whose drawing and taps are handled natively. onDraw hands off to clj.runPaint, and
 * a finished tap goes to MainActivity.tap with the pop-up index pXi and the stored position. If
 * tap returns 1, runTap is posted to carry out the chosen action. Creating the view sets
 * clj.cmdFlg to 1; release sets it back to 0 and releases the pop-up in clc.
 */
package jalsalix.eu.treasure;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class clCmdView extends View
{
    public GestureDetector mDetector;
    static int docHeight = 0;
    static int viewHeight = 0;
    public clCmdView (Context context, int pXi2) {
        super(context);
        mDetector = new GestureDetector(context, new GestureListener());
        pXi = pXi2;
        Log.v("HH", "CMDVIEW new pXi " + pXi);
        clj.cmdFlg = 1;
    }

    /**
     * These are static, so every instance shares them and each new view overwrites them.
     */
    static private int pXi, xPos, yPos;
    public void release()  {
        clj.cmdFlg = 0;
        clc.releasePop(pXi);
    }

    public void storePosition(int x, int y) { xPos = x; yPos = y; }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        clj.runPaint(canvas, 1);
    }

    @Override protected void onMeasure(int screenWidth, int screenHeight) {
        Log.v("HH", "onMEASURE docHeight: " + docHeight + "  viewHeight: " + viewHeight);
        // Width is App.cmdViewX and height is the static viewHeight; the parent's measure specs
        // are ignored.
        setMeasuredDimension( App.cmdViewX, viewHeight );
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean gEvent = mDetector.onTouchEvent(event);
        if(!gEvent) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int X = (int) event.getX();
                // Y is measured up from docHeight, e.g. docHeight 600 and a touch at y=100 give
                // 500.
                int Y = docHeight - (int) event.getY();
                 Log.v("HH", "onTOUCH pXi: "+pXi);
                int runFlg = App.thisMain.tap(X, Y, pXi, xPos, yPos, 0);
                if (runFlg == 1) this.post(runTap);
                return true;
            }
        }
        return gEvent;
    }

    Runnable runTap = new Runnable() {
        @Override public void run() {
            int runFlg ;
            // A result of 0 closes the command view and 2 redraws it. Any nonzero result also
            // removes an open image view after 400 ms.
            runFlg = App.thisMain.runTap(1);
            if (runFlg == 0) { clj.removeCmdView(); }
            else {
                if( runFlg == 2 ) invalidate();
                if( clj.hasImgView() )
                    new Handler().postDelayed( new Runnable() {
                        @Override public void run() { clj.removeImgView(); }
                        }, 400 );
            }
        } };

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) { return true; }
        @Override
        public void onLongPress(MotionEvent e) { clj.invokeCmdView((int) e.getX(), (int) e.getY(), 0, 0); }
    }

}
