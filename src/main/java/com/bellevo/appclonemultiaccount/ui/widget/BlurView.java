/*
 * LinearLayout whose onDraw hands the canvas to a BlurDrawer before its own drawing, unless
 * setDefaultLinearLayout(true) turns that off. The drawer exists only after initBlur, so initBlur
 * has to come before any draw, setBlurImage or release while blurring is on. setBlurImage takes
 * the image for a package name from AppContext.
 */
package com.bellevo.appclonemultiaccount.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.bellevo.appclonemultiaccount.ui.widget.blur.BlurDrawer;
import com.bellevo.appclonemultiaccount.utils.AppContext;
import com.bellevo.appclonemultiaccount.utils.LogUtils2;

/**
 * Linear layout whose background is drawn by a {@link BlurDrawer}
 * unless the default layout drawing is requested.
 */
public class BlurView extends LinearLayout {


    private static final boolean DEBUG = LogUtils2.DEBUG;
    private boolean useDefaultLayout = false;
    /**
     * Stays null until initBlur runs.
     */
    BlurDrawer blurDrawer;

    public BlurView(Context context) {
        this(context, null);
    }

    public BlurView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlurView(Context context, AttributeSet attrs,
                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (!useDefaultLayout) {
            blurDrawer.draw(canvas);
        }
        // The layout's normal drawing follows the blur and so paints over it.
        super.onDraw(canvas);
    }

    public void initBlur() {
        blurDrawer = new BlurDrawer(getContext(), this);
        blurDrawer.init();
        blurDrawer.configure(true, false);
    }


    public void setBlurImage(String packageName) {
        // An empty name, or a package without an image, is ignored, and the drawer keeps its
        // current image.
        if (!TextUtils.isEmpty(packageName)
                && AppContext.getImage(packageName) != null) {
            blurDrawer.setImage(packageName, AppContext.getImage(packageName));
        }
    }

    public void release() {
        blurDrawer.release();
    }

    public void setDefaultLinearLayout(boolean b) {
        // invalidate makes the switch take effect on the next frame.
        useDefaultLayout = b;
        invalidate();
    }
}
