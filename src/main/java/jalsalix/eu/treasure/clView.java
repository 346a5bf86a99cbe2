/*
 * Document view inside the scroll view, painted by runPaint in mode 0 and sized from clc.query(0,
 * 0, 0). On release it first swallows the end of a long press. Next it closes an open command view
 * or keyboard view. Only if neither was open does it tap, using a y counted from the bottom. A
 * double tap toggles App.canPage and records the current page, and a long press posts the command
 * view at the press position.
 */
package jalsalix.eu.treasure;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class clView extends View {
    /**
     * Set in onMeasure and used to flip touch y; until the first measure it is 0.
     */
    private static int docHeight;
    private static boolean didLongPress;
    private static int evX; // for invokeCmdView
    private static int evY; // for invokeCmdView
    private static int evYH; // for invokeCmdView

    public GestureDetector mDetector;

    public clView(Context context) {
        super(context);
        init(context);
    }

    public clView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mDetector = new GestureDetector(context, new GestureListener());
        didLongPress = false;  // a long-press in progress
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        App.thisClj.runPaint(canvas, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        docHeight = clc.query(0, 0, 0);

        // the view is at least one screen high
        setMeasuredDimension(App.screenX, docHeight < App.screenY ? App.screenY : docHeight);
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged (w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = mDetector.onTouchEvent(event);

        if (!ret) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // This release ends a long press that already posted the command view, so no tap
                // runs.
                if (didLongPress) {
                    didLongPress = false;
                    return true;
                }
                // Only one popup closes per tap, command view first. A tap that closes one does
                // nothing else.
                if (App.thisClj.removeCmdView()) return true;
                if (App.thisClj.removeKbdView()) return true;

                int hitX = (int) event.getX();
                int hitY = docHeight - (int) event.getY();

                // The main view passes popup index 0 and zero position and long-press values.
                if (App.thisMain.tap(hitX, hitY, 0, 0, 0, 0) == 1) {
                    post(runTap);

                } else {
                    App.thisClj.removeImgView();
                }
                ret = true;
                Log.v("HH", "VIEW onTouchEvent:  hitX: " + hitX + "  Y: " + hitY + " docHeight:" + docHeight);

            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            }
        }
        return ret;
    }

    Runnable invokeCommandView = new Runnable() {
        @Override
        public void run() {
            App.thisClj.invokeCmdView(evX, evY, evYH, 0);
        }
    };

    Runnable runTap = new Runnable(){
        public void run(){
            // When runTap(1) returns 0 and an image view is shown, it is removed 800 ms later, not
            // at once.
            if (App.thisMain.runTap(1) == 0)
                if (App.thisClj.hasImgView()) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            App.thisClj.removeImgView();
                        }
                    }, 800);
                }
        }
    };

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
         @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // When paging is turned on, onPage takes the nearest page: with scroll 2600 and
            // screenY 1000, cp is 2, and the remainder 600 exceeds 500, so it becomes 3.
            App.canPage = !App.canPage;
            if (App.canPage) {
                int sy = App.ClScrollView().getScrollY();
                int cp = sy / App.screenY;

                if ((sy - (cp * App.screenY)) > (App.screenY / 2))
                    cp++;
                App.onPage = cp;
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            didLongPress = true;

            int y = App.ClScrollView().getScrollY();

            evX = (int) event.getX();
            // evY is relative to the visible screen, and evYH counts from the document bottom.
            // With scroll 1000 and getY 1300, evY is 300.
            evY = ((int) event.getY()) - y;
            evYH = docHeight - ((int) event.getY());
            post(invokeCommandView);
        }
    }
}
