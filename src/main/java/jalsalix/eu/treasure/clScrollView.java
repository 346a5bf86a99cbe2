/*
 * ScrollView that snaps to a whole page after a fling, but only while App.canPage is set and
 * clc.ccall(1, 0) returns non-zero. fling() records the velocity and the next scroll change uses
 * it up.
 */
package jalsalix.eu.treasure;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class clScrollView extends ScrollView {

    public clScrollView(Context context, AttributeSet as) {
        super(context, as);
    }

    private int fling = 0;
    private long flingTime = 0;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.setBackgroundColor(App.backgroundColor);
    }

    @Override
    public void fling (int velocityY) {
        super.fling(velocityY);
        long timeNow = System.currentTimeMillis();
        long diff = timeNow - flingTime;
        flingTime = timeNow;
        // A fling within 400 ms of the one before is dropped. A second fling 300 ms after the
        // first sets fling to 0.
        fling = (diff <= 400) ? 0 : velocityY;
    }

    @Override
    protected void onScrollChanged (int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (fling != 0) {
            if (App.canPage && clc.ccall(1, 0) != 0) {
                int y = getScrollY();
                // Rounds to the nearest page before stepping one page in the fling direction. With
                // screenY 1000, y 1500 stays on page 1 and y 1600 rounds to page 2.
                int cp = y / App.screenY;
                if (y - (cp * App.screenY) > App.screenY / 2)
                    cp++;
                cp = (fling > 0) ? (cp + 1) : (cp - 1);
                App.onPage = (cp < 0) ? 0 : cp;
                smoothScrollTo(0, (App.onPage * App.screenY));
            }
            // Cleared so the scroll changes from smoothScrollTo do not trigger another snap.
            fling = 0;
        }
    }
}
