/*
 * Gives the screen width in pixels, read from the context's current display metrics.
 */
package com.talvalia.privatealbum.util;

import android.content.Context;

/**
 * Screen measures.
 */
public class DisplayUtils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
