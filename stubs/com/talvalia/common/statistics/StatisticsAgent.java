/*
 * Stand-in for the analytics SDK's agent: each event and its parameters are written to the log.
 */
package com.talvalia.common.statistics;

import java.util.Map;

public class StatisticsAgent {

    public static void onEvent(String event, Map<String, String> params) {
        Statistics.onEvent(event, params);
    }
}
