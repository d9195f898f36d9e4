/*
 * Stand-in for the analytics SDK: each event and its parameters are written to the log.
 */
package com.talvalia.common.statistics;

import android.util.Log;

import java.util.Map;

public class Statistics {

    private static final String TAG = "Statistics";

    public static void onEvent(String event) {
        Log.i(TAG, event);
    }

    public static void onEvent(String event, Map<String, String> params) {
        Log.i(TAG, event + " " + params);
    }

    public static void logEvent(String event, Map<String, String> params) {
        onEvent(event, params);
    }

    public static void report(String event, Map<String, String> params) {
        onEvent(event, params);
    }
}
