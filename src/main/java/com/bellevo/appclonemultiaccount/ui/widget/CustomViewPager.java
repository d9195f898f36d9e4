/*
 * ViewPager that calls a SwipeOutListener when a gesture on the last page ends left of where it
 * began. Only DOWN and UP are inspected, and every event is still passed to ViewPager, so paging
 * behaves as usual.
 */
package com.bellevo.appclonemultiaccount.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    /**
     * DOWN position recorded on the last page, reset to 0 whenever the current page is another
     * one.
     */
    float mStartDragX;
    SwipeOutListener mListener;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSwipeOutListener(SwipeOutListener listener) {
        this.mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (getCurrentItem() == getAdapter().getCount() - 1) {
            final int action = event.getAction();
            final float x = event.getX();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mStartDragX = x;
                    break;
                case MotionEvent.ACTION_UP:
                    // Any leftward drag counts: for example, DOWN at 400 and UP at 399 fires. If
                    // DOWN happened before the last page was reached, the start is 0, and only an
                    // UP below 0 fires.
                    if (x < mStartDragX) {
                        mListener.onSwipeOut();
                    } else {
                        mStartDragX = 0;
                    }
                    break;
            }
        } else {
            mStartDragX = 0;
        }

        return super.onTouchEvent(event);
    }

    public interface SwipeOutListener {
        void onSwipeOut();
    }
}
