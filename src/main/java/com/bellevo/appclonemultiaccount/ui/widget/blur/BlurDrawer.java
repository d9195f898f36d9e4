package com.bellevo.appclonemultiaccount.ui.widget.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Draws a blurred copy of an image over a view's whole area. The blur is a tiny copy of the
 * image stretched back up with bilinear filtering.
 */
public class BlurDrawer {
    private static final int BLUR_SIZE = 8;
    private static final int VEIL_COLOR = 0x99000000;

    private final View view;
    private Paint paint;
    private Bitmap blurred;
    private boolean darken;
    private boolean fitCenter;

    /** The context is unused; the drawer works on the view alone. */
    public BlurDrawer(Context context, View view) {
        this.view = view;
    }

    /** Lets the view's onDraw run, which a ViewGroup skips by default. */
    public void init() {
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        view.setWillNotDraw(false);
    }

    /**
     * @param darken    lays a dark veil over the blur so light text stays readable
     * @param fitCenter keeps the whole image square in the middle instead of filling the view
     */
    public void configure(boolean darken, boolean fitCenter) {
        this.darken = darken;
        this.fitCenter = fitCenter;
    }

    public void setImage(String key, Bitmap image) {
        release();
        blurred = Bitmap.createScaledBitmap(image, BLUR_SIZE, BLUR_SIZE, true);
        view.invalidate();
    }

    public void draw(Canvas canvas) {
        if (blurred == null) {
            canvas.drawColor(Color.DKGRAY);
            return;
        }
        int w = view.getWidth();
        int h = view.getHeight();
        Rect dst;
        if (fitCenter) {
            int side = Math.min(w, h);
            dst = new Rect((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        } else {
            int side = Math.max(w, h);
            dst = new Rect((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        }
        canvas.drawBitmap(blurred, null, dst, paint);
        if (darken) {
            canvas.drawColor(VEIL_COLOR);
        }
    }

    public void release() {
        if (blurred != null) {
            blurred.recycle();
            blurred = null;
        }
    }
}
