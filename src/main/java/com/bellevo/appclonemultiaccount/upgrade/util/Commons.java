/*
 * Offers a static check of whether an intent resolves to an activity, passing straight through to
 * AppContext.canResolveIntent.
 */
package com.bellevo.appclonemultiaccount.upgrade.util;

import android.content.Intent;

import com.bellevo.appclonemultiaccount.utils.AppContext;

public class Commons {

    /**
     * True when some activity on the device can handle the intent.
     */
    public static boolean isIntentAvailable(Intent intent) {
        return AppContext.canResolveIntent(intent);
    }
}
