/*
 * Bridges static entry points to Android views, media and storage. Paint command buffers given to
 * jPaintNow are kept per target and later replayed onto a Canvas by runPaint, which turns document
 * coordinates counted from the bottom into pixel rows using the shared docHeight and viewscale.
 * Those two values are set by jScaleCanvas or by a scale command inside a buffer. PNT is created
 * only by the constructor, so an instance must exist before setTypeFace, runPaint or the measuring
 * calls run. Overlay views are added to App.thisLayout and tracked by static flags, beside
 * preferences, URL launching, one shared MediaPlayer and asset copying.
 */
package jalsalix.eu.treasure;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class clj {

    /**
     * Nonzero cmdFlg or kbdFlg makes the matching remove method release and detach its view; jflg
     * equal to 3 marks the highlight bar as shown; playFlg becomes 1 once the MediaPlayer has been
     * created.
     */
    public static int jflg, cmdFlg, kbdFlg, playFlg;
    private static MediaPlayer player;

    public static Rect jr;
    public static ImageView imgView;

    /**
     * Shared by every drawing and measuring method, so its typeface, size, color, style and stroke
     * width carry over from one call to the next unless reset.
     */
    static Paint PNT;
    public static clCmdView cmdView;
    public static clKbdView kbdView;
    /**
     * Command buffers and their used lengths for target 0 and target 1; only references are
     * stored, so the caller's arrays are read later when runPaint runs.
     */
    private static char[] pntBuf0, pntBuf1;
    private static int pntCnt0, pntCnt1;
    private static int docHeight;
    /**
     * Image bytes that image commands address by offset and length; replaced only when target 0 is
     * painted.
     */
    private static byte[] bmBuf;
    /**
     * Pixels per document unit, applied by scale().
     */
    private static float viewscale = 1.0f;
    /**
     * Last font reference applied to PNT; -1 makes the next setTypeFace call apply its font
     * whatever it is.
     */
    private static int lastFntRef = -1;

    public clj() {
        PNT = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public static boolean hasCmdView() {
        return (cmdFlg != 0);
    }

    public static boolean hasKbdView() {
        return (kbdFlg != 0);
    }

    /**
     * Returns false without touching the layout when no command view is flagged; release runs
     * before the view leaves the layout.
     */
    public static boolean removeCmdView() {
        if (cmdFlg == 0)
            return (false);
        cmdView.release();
        App.thisLayout.removeView(cmdView);
        return (true);
    }

    public static boolean removeKbdView() {
        if (kbdFlg == 0)
            return (false);
        kbdView.release();
        App.thisLayout.removeView(kbdView);
        return (true);
    }

    /**
     * Any open command view is dropped first, and loadCommandView must return a nonzero handle or
     * nothing is shown. The panel is centred on the shorter screen side: with a 1080x1920 screen
     * and cmdViewX 800, x = (1080 - 800) / 2 = 140.
     */
    public static void invokeCmdView(int pressX, int y, int height, int ivX) {
        int width, heightOfView;
        removeCmdView();
        int pXi = App.thisMain.loadCommandView(App.cmdViewX, ivX, pressX, height);
        if (pXi == 0)
            return;
        Log.v("HH", "invokeCMDVIEW pXi: " + pXi + " ivX: " + ivX);
        cmdView = new clCmdView(App.thisContext, pXi);
        cmdView.setAlpha(0.9f);
        // Document and view heights are read through clc.ccall right after the handle is obtained,
        // and the view height decides the panel's size below.
        docHeight = clc.ccall(2, 0);
        cmdView.docHeight = docHeight;
        cmdView.viewHeight = heightOfView = clc.ccall(3, 0);
        
        // width becomes the shorter screen side and height the longer one, whichever way the
        // device is turned.
        width = App.screenX < App.screenY ? App.screenX : App.screenY;
        height = App.screenX < App.screenY ? App.screenY : App.screenX;
        int x = (width - App.cmdViewX) / 2;
        // in portrait the longer side is the limit
        if (App.isLandscape == 0) width = height;
        // Keeps the panel on screen: with the 1920 limit, a 600-high view and y 1500, 2100 exceeds
        // 1920, so y becomes 1920 - 600 - 40 = 1280.
        if (heightOfView + y > width) {
        	y = width - heightOfView - 40;
        }
        Rect r = new Rect(x, y, x + App.cmdViewX, y + heightOfView);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(r.width(), r.height());
        lp.leftMargin = r.left;
        lp.topMargin = r.top;
        cmdView.storePosition(r.left, r.top);
        App.thisLayout.addView(cmdView, lp);
    }

    /**
     * Closes both panels before opening the keyboard. In portrait it spans the full width; in
     * landscape it takes half and sits on the right, so on a 1920-wide screen it is 960 wide and
     * starts at x 960. Its top is screenY minus its view height, so it rests on the bottom edge.
     */
    public static void invokeKbdView(int style, int y) {
    	int ivX, width, screenY;
    	removeCmdView();
    	removeKbdView();
    	ivX = 0;
    	width = (App.isLandscape == 0) ? App.screenX : App.screenX/2;
    	screenY = App.screenY;
    	int pXi = App.thisMain.loadKeyboardView(width, style);
    	if (pXi == 0)
    		return;
    	
    	kbdView = new clKbdView(App.thisContext, pXi);
    	kbdView.setAlpha(1.0f);
        docHeight = clc.ccall(2, 0);
        kbdView.docHeight = docHeight;
        kbdView.viewHeight =  clc.ccall(3, 0);
        if (App.isLandscape != 0) ivX = App.screenX-width;
        Rect r = new Rect(ivX, screenY-kbdView.viewHeight,
        		ivX+width, screenY);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(r.width(), r.height());
        lp.leftMargin = r.left;
        lp.topMargin = r.top;
        kbdView.storePosition(r.left, r.top);
        App.thisLayout.addView(kbdView, lp);
   	}

    /**
     * Truncates toward zero: 10 units at viewscale 1.5 give 15 pixels, 7 units give 10.
     */
    public static int scale(float d0) { return ((int) (d0 * clj.viewscale)); }
    
    /**
     * fntRef packs the text height above bit 8 and style bits in the low byte: 0x10 picks the
     * bundled asset font, bit 1 bold, bit 2 italic. The typeface is rebuilt only when the low byte
     * changes, while the size is set on every change. Example: 0x1203 gives height 18 in bold
     * italic, 36 pixels when scaled at viewscale 2.
     */
    public static void setTypeFace(int fntRef, boolean scale) {
    	int fntHeight, fntStyle;
    	String fntFace = "sans-serif-light";

    	if (lastFntRef == fntRef) return;
    	fntHeight = fntRef >> 8;
    	if ((lastFntRef & 0xff) != (fntRef & 0xff)) {
    		if((fntRef & 0x10) != 0) {
    			Typeface tf = Typeface.createFromAsset(App.thisAsset, "fonts/JALSALIX.ttf");
    			PNT.setTypeface(tf);
    			PNT.setStyle(Paint.Style.FILL);
    		} else {
    			if ((fntRef & 3) == 3) fntStyle = Typeface.BOLD_ITALIC;
    			else if ((fntRef & 1) != 0) fntStyle = Typeface.BOLD;
    			else if ((fntRef & 2) != 0) fntStyle = Typeface.ITALIC;
    			else fntStyle = Typeface.NORMAL;
    			PNT.setTypeface(Typeface.create(fntFace, fntStyle));
    		}
    	}
    	PNT.setTextSize((scale) ? scale(fntHeight) : fntHeight);
    	lastFntRef = fntRef;
    }
    
    /**
     * Reads commands in order, each a code followed by its own fields; a code matching none of the
     * branches consumes no fields, so reading goes on with the next char. height is the document
     * height in unscaled units, and a document y becomes the pixel row scale(height - y):
     * docHeight 2000 at viewscale 2 gives height 1000, so y 100 lands at row 1800. Always returns
     * 999.
     */
    public static int runPaint(Canvas canvas, int tar) {
    	int v, v2, v3, mode, w, h, x, y, b, g;
        float height = docHeight / viewscale;
        char[] tmp;
        int color, lastColor = 0, extra, n, l, ln;
        int lxc, rxc, w0, h0, h1, ls, rs, cmd;
        boolean inverted;
        int upline, angle;

        // Target 0 selects buffer 0; any other value selects buffer 1.
        if (tar == 0) { tmp = pntBuf0; l = pntCnt0; }
        	else { tmp = pntBuf1; l = pntCnt1; }
        // values take two chars, low word first; y is counted from the bottom of the document
        lastFntRef = -1;
        for (n = 0; n < l;) {
        	cmd = tmp[n++];
        	if (cmd == 0x8214) { // view scale and document height
        		// ln keeps the slot of the upline flag, which is cleared after use so replaying
        		// the same buffer does not scroll again.
        		ln = n;
        		upline = tmp[n++];
        		h0 = tmp[n++] + (tmp[n++] << 16);
        		h1 = tmp[n++] + (tmp[n++] << 16);
        		y = tmp[n++] + (tmp[n++] << 16);
        		extra = tmp[n++] + (tmp[n++] << 16);
        		// The cast makes this a float division: h0 3 and h1 2 give 1.5.
        		viewscale = (float) h0/h1;
        		docHeight = y;
        		// Recomputed at once so every later command in the buffer uses the new scale and
        		// height.
        		height = docHeight/viewscale;
        		Log.v("HH","XXX-viewscale:" + tar + ", " + h0 +"/"+h1+ " " + viewscale + " docHeight:" + docHeight +
        				" yHeight:" + height+" ofsY:"+extra);
        		if (upline != 0) {
        			// Only target 0 scrolls, and only for a non-negative offset.
        			if (tar == 0 && extra >= 0) 
        				App.ClScrollView().scrollTo(0, extra);
        			tmp[ln] = 0; 
        		}
        	}
        	if (cmd == 0x821e) { // filled rectangle
        		color = tmp[n++] + (tmp[n++] << 16); 
        		x = tmp[n++] + (tmp[n++] << 16);
        		y = tmp[n++] + (tmp[n++] << 16);
        		w0 = tmp[n++] + (tmp[n++] << 16);
        		h0 = tmp[n++] + (tmp[n++] << 16);
                // The rectangle's top is its document y flipped into pixels, and its height is
                // taken as h0 + 8 units before scaling.
                y = scale(height - y);
                Rect re = new Rect(scale(x), y, scale(x + w0), y+scale(h0+8));
                PNT.setStyle(Paint.Style.FILL);
                if (color != lastColor) { PNT.setColor(color); lastColor = color; }
                canvas.drawRect(re, PNT);
        	}
        	// Fields: inverted flag, three colors, gradient mode, cut-off amount, then x, y, width
        	// and height.
        	if (cmd == 0x821f) { // gradient filled rectangle
        		inverted = (tmp[n++] != 0);
        		color = tmp[n++] + (tmp[n++] << 16);
        		v = tmp[n++] + (tmp[n++] << 16);
        		v2 = tmp[n++] + (tmp[n++] << 16);
        		mode = tmp[n++] + (tmp[n++] << 16);
        		extra = tmp[n++] + (tmp[n++] << 16);
        		x = tmp[n++] + (tmp[n++] << 16);
        		y = tmp[n++] + (tmp[n++] << 16);
        		w0 = tmp[n++] + (tmp[n++] << 16);
        		h0 = tmp[n++] + (tmp[n++] << 16);
        		if (inverted) {
        			// Inversion applies to all three colors, so the gradient keeps its shape with
        			// opposite hues.
        			color = invertColor(color);
        			v = invertColor(v);
        			v2 = invertColor(v2);
        		}
                y = scale(height - y);
                w = scale(x);
                w0 = scale(x + w0);
                h = scale(h0) + y;
                Rect re = new Rect(w, y, w0, h);
                if (extra > 0) { // extra/256 of the width is cut from the left
                	// Example: a 200-pixel-wide rectangle with extra 64 has its left edge moved 50
                	// pixels right; its colors then become color + 1 and color + 2 under mode 11.
                	re.left += re.width() * extra / 256;
                	v = v2 = color + 2;
                	color = color + 1;
                	mode = 11;
                }
                // gradient line runs from (w, h1) to (w0, h)
                if (mode == 11) { color = v2; h1 = y; w = w0 = 0; }
                else if (mode == 12) { h1 = h; h = y; }
                else { h1 = 0; h = 0; }
                int colors2[] = new int[2];
                int colors3[] = new int[3];
        		colors2[0] = color;
        		colors3[0] = color; colors3[1] = v; colors3[2] = v2;
                colors2[1] = v2;
                PNT.setStyle(Paint.Style.FILL);
                if (color != lastColor) { PNT.setColor(color); lastColor = color; }
                // When the middle color's RGB is zero, a two-stop gradient from the first to the
                // last color is used; otherwise all three colors are spread evenly, mirrored past
                // the ends.
                PNT.setShader(new LinearGradient(w, h1, w0, h, 	((v & 0x00FFFFFF) == 0x00000000) ? colors2 : colors3, null,
                		Shader.TileMode.MIRROR));
                canvas.drawRect(re, PNT);
                // Clearing the shader keeps later fills in plain color.
                PNT.setShader(null);
        	}
        	// 0x8215 - text, 0x8216 - text with a position for each char
        	if ((cmd == 0x8215) || (cmd == 0x8216)) {
        		// Fields: angle, font reference, color, x, y, char count v2, then v2 chars;
        		// command 0x8216 adds one x position per char after the chars.
        		angle = tmp[n++]; 
        		v = tmp[n++] + (tmp[n++] << 16); 
        		color = tmp[n++] + (tmp[n++] << 16); 
        		x = scale(tmp[n++] + (tmp[n++] << 16)); 
        		y = tmp[n++] + (tmp[n++] << 16); 
        		v2 = tmp[n++];
                y = scale(height - y);
                setTypeFace(v, true);
                // setColor is skipped when the color already matches the last one set.
                if (color != lastColor) PNT.setColor(color); else color = lastColor;
        		if(cmd == 0x8215) {
	                if (angle == 0) {
	                	canvas.drawText(tmp, n, v2, x, y, PNT);
	                } else {
	                	// Text is drawn along a 500-pixel path turned by angle + 90 degrees: angle
	                	// 90 gives 180, so sin is 0 and cos is -1 and the text runs straight up
	                	// from (x, y).
	                	angle += 90;
	                	v = (int) (500 * Math.sin(Math.toRadians(angle)));
	                	w0 = (int) (500 * Math.cos(Math.toRadians(angle)));
		                final Path ep = new Path();
		                ep.moveTo(x, y);
		                ep.rLineTo(v, w0);
		                canvas.drawTextOnPath(tmp, n, v2, ep, 0, 0, PNT);
	                }
        		}
        		if(cmd == 0x8216) {
        			// v3 points at the x positions stored after the chars; each char is drawn
        			// alone at its own scaled x on the shared baseline.
        			v3 = n + v2;
        			for (v=0; v<v2; v++) {
    	    			canvas.drawText(tmp, n, 1, 
    	                		scale(tmp[v3++]), y, PNT);
    	    			n++;
        			}
        		}
                // For 0x8215 this skips the chars; for 0x8216 the loop has already passed the
                // chars, so this skips the positions: 3 chars move n by 3 in the loop and 3 more
                // here.
                n += v2;
                lastColor = color;
        	}
        	// ln entries follow, each with color, mode, stroke width and two coordinate pairs; the
        	// stroke width is saved first and restored after the loop.
        	if (cmd == 0x8220) { // lines and frames
        		ln = tmp[n++];
        		float strokeW = PNT.getStrokeWidth();
        		for (v3 = 0; v3 < ln; v3++) {
        			color = tmp[n++] + (tmp[n++] << 16);
        			mode = tmp[n++] + (tmp[n++] << 16);
        			w = tmp[n++] + (tmp[n++] << 16);
        			x = tmp[n++] + (tmp[n++] << 16);
        			y = tmp[n++] + (tmp[n++] << 16);
        			w0 = tmp[n++] + (tmp[n++] << 16);
        			h0 = tmp[n++] + (tmp[n++] << 16);
        			PNT.setStyle(Paint.Style.STROKE);
        			if (color != lastColor) PNT.setColor(color); else color = lastColor;
        			if (mode != 0) { // frame
        				// Frames with a negative x or y are skipped; the document y is the frame's
        				// lower edge, so the rectangle extends h0 units up from it.
        				if (x >= 0 && y >= 0) {
        					y = scale(height - y);
        					Rect re = new Rect(scale(x), y - scale(h0), scale(x + w0), y);
        					PNT.setStrokeWidth((w == 0) ? 1.0f : scale(w));
        					canvas.drawRect(re, PNT);
        				}
        			} else { // line
        				// A stroke width of 0 draws a 1-pixel line; otherwise the width is scaled
        				// like the coordinates.
        				PNT.setStrokeWidth((w == 0) ? 1.0f : scale(w));
        				canvas.drawLine(scale(x), scale(height - y), scale(w0), scale(height - h0), PNT);
        			}
        			lastColor = color;
        		}
        		PNT.setStrokeWidth(strokeW);
        	}
        	if (cmd == 0x8228) { // image
        		// One char is skipped, then left margin, bottom-side margin ls, right margin and
        		// margin rs, the box, and the offset and length of the image bytes in bmBuf.
        		n++; 
        		lxc = tmp[n++] + (tmp[n++] << 16);
        		ls = tmp[n++] + (tmp[n++] << 16);
        		rxc = tmp[n++] + (tmp[n++] << 16);
        		rs = tmp[n++] + (tmp[n++] << 16);
        		x = tmp[n++] + (tmp[n++] << 16);
        		y = tmp[n++] + (tmp[n++] << 16);
        		w = tmp[n++] + (tmp[n++] << 16);
        		h = tmp[n++] + (tmp[n++] << 16);
        		v = tmp[n++] + (tmp[n++] << 16);
        		v2 = tmp[n++] + (tmp[n++] << 16);
        		Bitmap bitM = BitmapFactory.decodeByteArray(bmBuf, v, v2);
        		// Without a decodable bitmap the box size stands in for the image size, so the
        		// fitting below keeps the whole box.
        		w0 = (bitM != null) ? bitM.getWidth() : w;
        		h0 = (bitM != null) ? bitM.getHeight() : h;
        		w = (w - (rxc+lxc));// reduce space from both sides
        		h = (h - (ls+rs));
        		// Example: an inner box 200x100 and a 400x100 bitmap give b = 100 * 400 / 100 =
        		// 400, wider than 200, so g = 200 * 100 / 400 = 50, y moves down 25 and the image
        		// fills the width.
        		b = (h * w0) / h0; // width keeping height proportional 
        		g = (w * h0) / w0; // height keeping width proportional

        		if (b > w) {
        			// vertical centering
        			y += (h - g)/2;
        			h = g;
        		} else {
        			// horizontal centering 
        			x += (w - b)/2;
        			w = b;
        		}
        		x += lxc;
        		// The rs margin is added below the image before the pixel row of its top edge is
        		// computed.
        		y = scale(height - (y + rs + h));
                Rect re = new Rect(scale(x), y, scale(x + w), scale(h) + y);
        		if (bitM != null) {
            		canvas.drawBitmap(bitM, new Rect(0, 0, w0, h0), re, PNT);
        		} else { // no image: fill its place
                    Paint PNT2 = new Paint();
                    PNT2.setStyle(Paint.Style.FILL);
                    PNT2.setColor(0xffffffdd);
                    canvas.drawRect(re, PNT2);
        		}
        	}
        }
        // Reset so a later setTypeFace with scale false, such as in measuring, does not keep the
        // scaled size set here.
        lastFntRef = -1;
        return (999);
    }
    
    /**
     * Stores the buffer for a later runPaint rather than drawing. Target 0 also replaces the image
     * bytes and requests a layout pass; targets other than 0 and 1 change nothing beyond removing
     * the highlight and resetting App.onPage. Returns 222 in every case.
     */
    public static int jPaintNow(char[] str, int len, byte[] bm, int b, int tar) {
    	removeImgView();
    	App.onPage = 0;
    	if (tar == 0) {
    		App.ClView().requestLayout();
    		pntBuf0 = str; pntCnt0 = len;
    		bmBuf = bm;
    	} else if (tar == 1) {
    		pntBuf1 = str; pntCnt1 = len;
    	} else return 222;
    	return 222;
    }
   
    /**
     * Sets the shared scale and document height, requests layout, and scrolls only when pos is not
     * negative; returns 777.
     */
    public static int jScaleCanvas(int pos, float sclTo, float newDocHeight) {
    	docHeight = (int) newDocHeight;
    	viewscale = sclTo;
    	App.ClView().requestLayout();
    	if (pos >= 0) App.ClScrollView().scrollTo(0, pos); 
    	return(777);
    }

    public static int jScrollTo(int pos) {
    	removeImgView();
    	App.ClScrollView().scrollTo(0, pos);
    	return(777);
    }

    /**
     * Measures 256 consecutive chars starting at chr1 with the unscaled font size; charsW needs
     * room for 260 floats, since slots 256 to 259 receive leading, ascent as a positive value,
     * descent and top.
     */
    public static int jGetCharWidthW(int typFaceType, int chr1, int extra, float[] charsW) {
    	char car = (char) chr1, car_arr[] = new char[256];
    	
    	setTypeFace(typFaceType, false);
    	for (int n = 0; n < 256; n++) car_arr[n] = car++;
      	PNT.getTextWidths(car_arr, 0, 256, charsW);
      	Paint.FontMetrics fm = PNT.getFontMetrics();
      	charsW[256] = fm.leading; 	charsW[257] = -fm.ascent;
      	charsW[258] = fm.descent; 	charsW[259] = fm.top;
        return(1);
    }
    
    /**
     * Widths for len chars are handed to clc.jBACKmeasureString, whose result is returned.
     */
    public static int jMeasureString(int typFaceType, char[] car_arr, int len) {
    	setTypeFace(typFaceType, false);
    	float[] width = new float[len];
      	PNT.getTextWidths(car_arr, 0, len, width);
        return(clc.jBACKmeasureString(width));
    }
    
    /**
     * Command 100 packs the year into the high 16 bits and the day of the year into the low ones,
     * so day 45 of year y gives (y << 16) + 45; command 101 returns the scroll offset; any other
     * command returns 0.
     */
    public static int jQueryInt(int cmd) {
    	int result = 0;
    	
    	if (cmd == 100) {
    		SimpleDateFormat df;
    		Calendar c = Calendar.getInstance();
    		df = new SimpleDateFormat("y");
    		result = Integer.parseInt(df.format(c.getTime())) << 16;
    		df = new SimpleDateFormat("D");
    		result += Integer.parseInt(df.format(c.getTime()));
    	} else if (cmd == 101) {
    		result = App.ClScrollView().getScrollY();
    	}
    	return(result);
    }
    
    public static boolean hasImgView() {
        return (jflg == 3);
    }
    
    public static void removeImgView() {
        if (hasImgView()) {
            App.thisLayout.removeView(imgView);
            jflg = 0;
        }
    }
    
    public static float abs(float d0) {
    	return((d0 <= 0) ? 0 - d0 : d0);
    }
    
    /**
     * The bar is the given rectangle widened by a fifth of its height on each side, so h 50 adds
     * 10 pixels left and right. A corner radius of half the height rounds the ends, and any
     * earlier bar is removed before the new half-transparent one is added. Returns 333.
     */
    public static int jPaintHiLight(int x, int y, int w ,int h) {
        jr = new Rect(x, y, x + w, y + h);
        jr.left -= (h / 5);
        jr.right += (h / 5);

        // draw the highlight as a rounded bar into a bitmap
        Bitmap bar = Bitmap.createBitmap(jr.width(), jr.height(),
                Bitmap.Config.ARGB_4444);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffff00);
        Canvas barCanvas = new Canvas(bar);

        RectF rect = new RectF();
        rect.right = jr.width();
        rect.bottom = jr.height();
        float mRadius = (rect.height() / 2);
        barCanvas.drawRoundRect(rect, mRadius, mRadius, paint);

        if (hasImgView())
            App.thisLayout.removeView(imgView);
        imgView = new ImageView(App.thisContext);
        imgView.setImageBitmap(bar);
        imgView.setAlpha(0.5f);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        		jr.width(), jr.height());
        lp.leftMargin = jr.left;
        lp.topMargin = jr.top;
        App.thisLayout.addView(imgView, lp);

        jflg = 3;
        return 333;
    }

    /**
     * Ids 1 to 4 pick the stored key; other ids write nothing, though commit still runs
     * synchronously. Returns 0.
     */
    public static int jPutPreference(int value, int id) {
    	SharedPreferences prft = App.thisContext.getSharedPreferences("RabCalPref", Context.MODE_PRIVATE);
    	SharedPreferences.Editor edt = prft.edit();

    	switch (id) {
    	case 1:	edt.putInt("PREFLNG", value); break;
    	case 2: edt.putInt("LNGMASK", value); break;
    	case 3: edt.putInt("FLAGS", value); break;
    	case 4: edt.putInt("PREFKBD", value); break;
    	default: break;
    	}
		edt.commit();
        return 0;
    }

    /**
     * Unknown ids and keys never written both read as 0.
     */
    public static int jGetPreference(int id) {
    	SharedPreferences prft = App.thisContext.getSharedPreferences("RabCalPref", Context.MODE_PRIVATE);

    	switch (id) {
    	case 1:	return(prft.getInt("PREFLNG", 0));
    	case 2:	return(prft.getInt("LNGMASK", 0));
    	case 3:	return(prft.getInt("FLAGS", 0));
    	case 4:	return(prft.getInt("PREFKBD", 0));
    	default: break;
    	}
        return 0;
    }

    /**
     * The whole char array is turned into a string. A leading '$' starts three '$'-separated
     * parts: the second and third form the destination of a maps URL and the first becomes its
     * label; other strings are opened as a URI. Returns 333.
     */
    public static int jRunString(char[] cmd, int len) {
        String str = String.copyValueOf(cmd);
        if (str.charAt(0) == '$') { // map
        	String[] mapCmd; 
        	mapCmd = str.substring(1).split("\\$");
            str = "http://maps.google.com/maps?daddr=" +
            mapCmd[1] + "," + mapCmd[2] + " (" + mapCmd[0] + ")";
	    	Intent myIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(str));
    	    App.thisMain.startActivity(myIntent);	
        } else { // url
            Uri uri = Uri.parse(str);
        	Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
        	App.thisMain.startActivity(myIntent);
        } 
        return(333);
    }
    
    /**
     * Cases 0, 1 and 12 repaint views, 5 stores the background color, 10 opens the command view at
     * half the screen height, 11 and 14 open the keyboard in two styles, and 41 returns the screen
     * height; every other case returns 0.
     */
    public static int jCommand(int par, int id) {
    	switch (id) {
    	case 0:	App.ClView().invalidate(); break;
    	case 1:	App.ClScrollView().invalidate(); break;
    	case 5:	App.backgroundColor = par; break;
    	case 10: invokeCmdView(0, App.screenY/2, App.screenY/2, par); break;
    	case 11: invokeKbdView(0, 0); break;
    	// Needs kbdView to have been created by an earlier keyboard call.
    	case 12: kbdView.invalidate(); break;
    	case 13: { removeKbdView(); break; }
    	case 14: invokeKbdView(1, 0); break;
    	case 15: { removeCmdView(); break; }
    	case 20: App.thisMain.remakeFilesDir(); break;
    	case 30: /* removing paint */ clc.removeView(); App.ClView().invalidate(); break;
    	case 41: return(App.screenY);
    	default: break;
    	}
        return 0;
    }

    /**
     * The single player is created on first use, and on completion it calls MainActivity.storePath
     * with an empty path and 10. par 0 plays an asset or a file from the sounds folder, par 1
     * plays a full path, and 2, 4 and 5 toggle, pause or resume.
     */
    public static int jPlayFile(char[] str, int len, int par) {
        String str2 = String.copyValueOf(str), str3;
        Log.v("CL", "jPlayFile: " + str2 + ", cmd: " + par);

        if (playFlg == 0) {
            playFlg = 1;
            player = new MediaPlayer();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    MainActivity.storePath("", 10);
                }
            });
        }
        if (par == 0) { // Play file from the assets or the sounds folder
        	player.reset(); 
        	if (str2.charAt(0) == '&') {
                // Every '&' becomes "mp3", so "&/song.mp3" opens the asset "mp3/song.mp3".
                str3 = str2.replace("&", "mp3");
                try {
					AssetFileDescriptor afd = App.thisAsset.openFd(str3);
					player.setDataSource(afd.getFileDescriptor(),
			    		       afd.getStartOffset(),
			    		       afd.getLength());
					afd.close();
					player.prepare();
                 	player.start(); 
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
        	} else if (str2.charAt(0) == '=') {
                str3 = str2.replace("=", "");
               	// "=/x.mp3" loses its '=' and becomes the files directory plus "/sounds/x.mp3".
               	str2 = App.thisContext.getFilesDir().getPath() + "/sounds" + str3;
                try {
                player.setDataSource(str2);
                player.prepare();
             	player.start(); 
                } catch (IOException e) {
                    e.printStackTrace();
                }
        	}
        	// Returns 444 whether playback started or an exception was printed.
        	return(444);
        }
        if (par == 1) { // Play file from the given path
            player.reset();
            try {
       	        player.setDataSource(str2);
                player.prepare();
             	player.start(); 
            } catch (IOException e) {
                e.printStackTrace();
            }
           	return(555);
        }
        if (par == 2) {
        	if (player.isPlaying()) { player.pause(); return(3); }
        	else { player.start(); return(2); }
        }
        if ((par == 4) && player.isPlaying()) { player.pause(); return(4); }
        if ((par == 5) && !player.isPlaying()) { player.start(); return(5); }
        if (par == 6) { return(player.getCurrentPosition()); }
        if (par == 7) { return(player.getDuration()); }
        if (par == 8) { par = player.getCurrentPosition();
        	int i0 = player.getDuration();
        	// Skips forward a 25th of the duration: with 100000 ms that is 4000 ms; par 9 steps
        	// back the same amount.
        	player.seekTo(par + (i0/25));
        return(333); }
        if (par == 9) { par=player.getCurrentPosition();
        	int i0 = player.getDuration();
        	player.seekTo(par - (i0/25));
        return(333); }
        // Deletes the file named by the string and returns 0.
        if (par == 20) { new File(str2).delete(); }
        return(0);
    }

	/**
	 * Command 1 copies an asset into the Collection folder under its own name, 2 copies it into
	 * Praylist numbered one past praylistHigh, and 10 deletes a file under the files directory,
	 * refreshing the listing only when deletion succeeds.
	 */
	public static int jFileCommand(char[] str2, int len, int cmd) {    
		String str0 = String.copyValueOf(str2);
		Log.v("HH", "jFileCommand: " + str0 + ", cmd: " + cmd);
		if (cmd == 1) copyAsset(str0, "Collection", 0);
		if(cmd == 2) 
			copyAsset(str0, "Praylist", MainActivity.praylistHigh+1);
		if(cmd == 10) {
			if (new File(App.thisContext.getFilesDir().getPath() + "/" + str0).delete())
				App.thisMain.remakeFilesDir();
		}
		return(0);
	}
	
    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
     }

    private static void copyAsset(String assetPath, String folderName, int number) {
        AssetManager assetManager;
        InputStream inp = null;
        OutputStream out = null;

        assetManager = App.thisContext.getAssets();
        String pthTarget = App.thisContext.getFilesDir().getPath();
        // With no '/' in the path, lastIndexOf gives -1 and the whole path becomes the name.
        String assetName = assetPath.substring(assetPath.lastIndexOf("/")+1);
        // Example: number 7 names the copy "0007.rab"; 0 keeps the asset's last path segment.
        String numberedName = String.format("%04d", number) + ".rab";
        String fullTarget = pthTarget + "/" + folderName + "/" + ((number != 0) ? numberedName : assetName);
        Log.v("HH", "COPYASSET: " + fullTarget);

        try {
            inp = assetManager.open(assetPath);
            // The target folder must already exist; the output file is created before copying, and
            // a failed copy deletes it.
            out = new FileOutputStream(fullTarget);
            copyFile(inp, out);
        	// The listing is rebuilt only after the copy finishes without an exception.
        	App.thisMain.remakeFilesDir();
        }
        catch(IOException e) { if (out != null) new File(fullTarget).delete(); }
        finally {
            if (inp != null) {
            	try { inp.close(); }
                catch (IOException e) { /* NOP */ }
            }
            if (out != null) {
                try { out.close(); }
                catch (IOException e) { /* NOP */ }
            }
        }
    }
    
    /**
     * RGB channels are inverted and alpha forced opaque: 0x80102030 gives 0xffefdfcf.
     */
    public static int invertColor(int color) {
    	int r;
    	r = 0xffffff - (color & 0xffffff);
    	return(0xff000000 | r);
    }
    
}
