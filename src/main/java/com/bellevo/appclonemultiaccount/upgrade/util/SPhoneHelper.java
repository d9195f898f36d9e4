/*
 * Gathers device and app facts as plain values: model, SDK level, a per-install random id, the
 * version code and the system language. Most methods read static Build or system state. Only
 * getUUID writes, keeping its id in a private preference file.
 */
package com.bellevo.appclonemultiaccount.upgrade.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;
import java.util.UUID;

/**
 * Device facts sent with a feedback form.
 */
public class SPhoneHelper {
    private static final String PREFS_NAME = "phone_helper";
    private static final String KEY_UUID = "uuid";

    /**
     * The device model, e.g. "Pixel 7".
     */
    public static String getPhoneModel() {
        return Build.MODEL;
    }

    /**
     * The Android SDK level as a string, e.g. "34".
     */
    public static String getPhoneSdkByString() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * A random id made on first use and kept in the app's preferences, so it stays the same for
     * this install.
     */
    public static synchronized String getUUID(Context context) {
        // Synchronized on the class so that two first calls cannot create and store two different
        // ids.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is on disk before it is returned.
            prefs.edit().putString(KEY_UUID, uuid).commit();
        }
        return uuid;
    }

    /**
     * The app's version code, or 0 when the package can't be read.
     */
    public static int getVersionCode(Context context) {
        try {
            // Flag 0 asks for the basic package info only, which is enough for versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The device's language, e.g. "en_US". It is read from the system configuration, not from the
     * context, because the app may apply a language of its own to its resources.
     */
    public static String getSysLanguage(Context context) {
        Locale locale = Resources.getSystem().getConfiguration().locale;
        return locale.toString();
    }
}
