/*
 * ImageView that can dim itself with a MULTIPLY colour filter taken from the shaderColor
 * attribute; callers apply the filter with setColorFilter and remove it with resetColorFilter. It
 * handles no touches itself. AvatarView uses it for the pressed look of its layers.
 */
package com.bellevo.appclonemultiaccount.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bellevo.appclonemultiaccount.R;

public class FeedbackImageView extends ImageView {

    /**
     * Default grey 0x88 multiplies each channel by 0x88/0xff, roughly 0.53, which darkens the
     * image evenly.
     */
    private int filterColor = 0xff888888;

    public FeedbackImageView(Context context) {
        this(context, null);
    }

    public FeedbackImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedbackImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.FeedbackShader, defStyleAttr, 0);
        int n = ta.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = ta.getIndex(i);
            switch (attr) {
                case R.styleable.FeedbackShader_shaderColor:
                    filterColor = ta.getColor(attr, filterColor);
                    break;
            }
        }
        ta.recycle();
    }

    public void setColorFilter() {
        // Falls back to the background when no image drawable is set; with neither one present,
        // nothing happens.
        Drawable drawable = getDrawable();
        if (drawable == null) {
            drawable = getBackground();
        }
        if (drawable != null) {
            drawable.setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    public void resetColorFilter() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            drawable = getBackground();
        }
        if (drawable != null) {
            // clearColorFilter removes any filter on the drawable, including one set by other
            // code.
            drawable.clearColorFilter();
        }
    }
}
