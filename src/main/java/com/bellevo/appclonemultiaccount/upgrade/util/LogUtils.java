/*
 * Gives upgrade code one static method for debug logging through android.util.Log.
 */
package com.bellevo.appclonemultiaccount.upgrade.util;

import android.util.Log;

public class LogUtils {

    public static void LOGD(String tag, String msg) {
        Log.d(tag, msg);
    }
}
