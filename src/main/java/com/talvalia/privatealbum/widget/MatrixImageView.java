/*
 * An ImageView scaled with FIT_CENTER that turns every click into an onTap call on the most
 * recently set listener; with no listener set, a click does nothing.
 */
package com.talvalia.privatealbum.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * A full-screen image of the pager, fitted to the view. A tap reports to the OnTapListener.
 */
public class MatrixImageView extends ImageView {

    /**
     * Receives single taps.
     */
    public interface OnTapListener {
        void onTap();
    }

    private OnTapListener tapListener;

    public MatrixImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setOnClickListener makes the view clickable, so it still takes the touch while
                // no listener is set.
                if (tapListener != null) {
                    tapListener.onTap();
                }
            }
        });
    }

    public void setOnTapListener(OnTapListener listener) {
        tapListener = listener;
    }
}
