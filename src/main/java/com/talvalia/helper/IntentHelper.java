/*
 * Names the extra that holds the target intent and reads it back; PackageUtils.launchApp writes it
 * for clones.
 */
package com.talvalia.helper;

import android.content.Intent;

/**
 * Carries the intent a clone is to start inside the intent that opens its loading screen.
 */
public class IntentHelper {
    public static final String EXTRA_TARGET_INTENT = "key_target_intent";

    /** The target intent carried by the given intent, or null. */
    public static Intent getTargetIntent(Intent intent) {
        // getParcelableExtra returns null when the extra is absent.
        return intent == null ? null : intent.getParcelableExtra(EXTRA_TARGET_INTENT);
    }
}
