/*
 * Converts between density-independent pixels and pixels using the display metrics of the given
 * context, and reads the screen size in pixels; every call reads the metrics afresh.
 */
package com.bellevo.appclonemultiaccount.utils;

import android.content.Context;

/**
 * Conversions between dp and pixels, and the screen size in pixels.
 */
public class DensityUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10 dp at
        // density 2.625 gives 26.25 + 0.5 = 26.75, cast to 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPx(Context context, float dp) {
        return dp2px(context, dp);
    }

    public static int px2dp(Context context, int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
