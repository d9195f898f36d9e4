/*
 * Gives each activity one entry point that applies the app's saved language; init and setup do the
 * same thing.
 */
package com.bellevo.appclonemultiaccount.utils;

import android.app.Activity;

import com.bellevo.appclonemultiaccount.ui.activity.LanguageActivity;

/**
 * Applies the saved language to each screen as it is created.
 */
public class ActivityUtils {

    public static void setup(Activity activity) {
        LanguageActivity.applyLanguage(activity, false);
    }

    public static void init(Activity activity) {
        setup(activity);
    }
}
