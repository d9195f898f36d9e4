/*
 * Keeps an 8 by 8 copy of the last image and stretches it over the host view in draw(), which the
 * host calls from its own drawing. init() must run first, so that the paint exists and the view
 * draws at all. setImage recycles the previous copy, and release() frees the current one, after
 * which draw fills the view with dark gray.
 */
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

    /** The context is unused; the drawer works on the view alone. */
    public BlurDrawer(Context context, View view) {
        this.view = view;
    }

    /** Lets the view's onDraw run, which a ViewGroup skips by default. */
    public void init() {
        // FILTER_BITMAP_FLAG gives the bilinear scaling that turns the 8-pixel copy into a blur.
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        view.setWillNotDraw(false);
    }

    /**
     * @param darken    lays a dark veil over the blur so light text stays readable
     * @param fitCenter unused: the blur always fills the view
     */
    public void configure(boolean darken, boolean fitCenter) {
        this.darken = darken;
    }

    public void setImage(String key, Bitmap image) {
        release();
        // Passing true filters while shrinking, so each pixel of the copy averages its source
        // area; the image passed in is left untouched.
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
        // Draws a centred square as large as the longer side, so the blur covers the view without
        // distortion; for 1080 by 1920 it spans (-420, 0) to (1500, 1920).
        int side = Math.max(w, h);
        Rect dst = new Rect((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        canvas.drawBitmap(blurred, null, dst, paint);
        if (darken) {
            canvas.drawColor(VEIL_COLOR);
        }
    }

    public void release() {
        if (blurred != null) {
            // Recycling frees the pixel memory at once, and the null reset keeps draw from using a
            // recycled bitmap.
            blurred.recycle();
            blurred = null;
        }
    }
}
