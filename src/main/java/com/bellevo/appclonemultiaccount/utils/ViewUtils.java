/*
 * Removes global layout listeners and measures where a view sits on the screen.
 */
package com.bellevo.appclonemultiaccount.utils;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * View helpers for layout listeners and on-screen positions.
 */
public class ViewUtils {

    public static void removeOnGlobalLayoutListener(View view,
            ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /** The view's rectangle in screen coordinates. */
    public static RectF getViewRect(View view) {
        int[] location = new int[2];
        // The location is the view's top-left corner in screen coordinates. For a view at (40,
        // 200) that is 100 wide and 50 high, the result is the rectangle (40, 200, 140, 250).
        view.getLocationOnScreen(location);
        return new RectF(location[0], location[1], location[0] + view.getWidth(),
                location[1] + view.getHeight());
    }
}
