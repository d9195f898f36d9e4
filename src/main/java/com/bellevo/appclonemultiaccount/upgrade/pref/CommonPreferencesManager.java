/*
 * Stores when the upgrade dialog was last shown, in a private preference file reached through the
 * application context, behind a lazily created singleton.
 */
package com.bellevo.appclonemultiaccount.upgrade.pref;

import android.content.Context;
import android.content.SharedPreferences;

import com.bellevo.appclonemultiaccount.utils.AppContext;

public class CommonPreferencesManager {
    private static final String PREF_NAME = "upgrade_common";
    private static final String KEY_LAST_UPGRADE_DIALOG_SHOW_TIME = "last_upgrade_dialog_show_time";
    private static CommonPreferencesManager sInstance;

    private CommonPreferencesManager() {
    }

    public static synchronized CommonPreferencesManager getInstance() {
        if (sInstance == null) {
            sInstance = new CommonPreferencesManager();
        }
        return sInstance;
    }

    /**
     * Looked up on every call rather than cached, so it works as soon as AppContext can supply a
     * context.
     */
    private SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Millis of the last upgrade dialog, 0 when it was never shown. */
    public long getLastUpgradeDialogShowTime() {
        return prefs().getLong(KEY_LAST_UPGRADE_DIALOG_SHOW_TIME, 0);
    }

    public void setLastUpgradeDialogShowTime(long time) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // this already sees the new time.
        prefs().edit().putLong(KEY_LAST_UPGRADE_DIALOG_SHOW_TIME, time).apply();
    }
}
