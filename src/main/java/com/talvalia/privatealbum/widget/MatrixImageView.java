package com.talvalia.privatealbum.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A full-screen image, fitted to the view by its matrix. A tap reports to the OnTapListener, a
 * double tap zooms in or back, and a drag pans the zoomed image.
 */
public class MatrixImageView extends ImageView {
    private static final float ZOOM = 2f;

    /**
     * Receives single taps.
     */
    public interface OnTapListener {
        void onTap();
    }

    private final Matrix matrix = new Matrix();
    private final GestureDetector gestureDetector;
    private OnTapListener tapListener;
    private float fitScale = 1f;

    public MatrixImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapListener != null) {
                    tapListener.onTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isZoomed()) {
                    fitImage();
                } else {
                    matrix.postScale(ZOOM, ZOOM, e.getX(), e.getY());
                    keepInView();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (isZoomed()) {
                    matrix.postTranslate(-dx, -dy);
                    keepInView();
                }
                return true;
            }
        });
    }

    public void setOnTapListener(OnTapListener listener) {
        tapListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * While zoomed, tells the pager whether the image can still pan that way.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!isZoomed()) {
            return false;
        }
        RectF rect = imageRect();
        return direction > 0 ? rect.right > getWidth() + 1 : rect.left < -1;
    }

    private boolean isZoomed() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X] > fitScale * 1.01f;
    }

    /* Scales the image to fit inside the view, centred. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // The super constructor may set a drawable before the fields exist.
        if (matrix == null || drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0
                || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        fitScale = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
        matrix.setScale(fitScale, fitScale);
        matrix.postTranslate((getWidth() - dw * fitScale) / 2, (getHeight() - dh * fitScale) / 2);
        setImageMatrix(matrix);
    }

    /* Moves the zoomed image so it covers the view where it can, or stays centred where smaller. */
    private void keepInView() {
        RectF rect = imageRect();
        float dx = 0, dy = 0;
        if (rect.width() <= getWidth()) {
            dx = (getWidth() - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    private RectF imageRect() {
        Drawable drawable = getDrawable();
        RectF rect = new RectF();
        if (drawable != null) {
            rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(rect);
        }
        return rect;
    }
}
