/*
 * TextView that shows a press highlight by swapping its background colour. It uses the shaderColor
 * attribute colour on DOWN and transparent on UP or CANCEL, and fires a click on each UP.
 */
package com.bellevo.appclonemultiaccount.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.bellevo.appclonemultiaccount.R;

public class FeedbackTextView extends TextView {

    /**
     * Default is black with alpha 0x33, about 20% opacity, drawn behind the text.
     */
    private int pressedColor = 0x33000000;

    public FeedbackTextView(Context context) {
        this(context, null);
    }

    public FeedbackTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedbackTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.FeedbackShader, defStyleAttr, 0);
        int n = ta.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = ta.getIndex(i);
            switch (attr) {
                case R.styleable.FeedbackShader_shaderColor:
                    pressedColor = ta.getColor(attr, pressedColor);
                    break;
            }
        }
        ta.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // setBackgroundColor replaces any existing background, so a drawable background
                // from XML does not come back after release.
                setBackgroundColor(pressedColor);
                break;
            case MotionEvent.ACTION_UP:
                setBackgroundColor(getResources().getColor(android.R.color.transparent));
                // A click fires on every UP, even after the finger has moved outside the view.
                performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(getResources().getColor(android.R.color.transparent));
                break;
        }
        // Consuming DOWN makes the view receive the rest of the gesture whether or not it is
        // clickable.
        return true;
    }
}
