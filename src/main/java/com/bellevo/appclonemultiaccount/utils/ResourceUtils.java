/*
 * Reads strings from the app's resources through the application context held by AppContext,
 * looking them up either by id or by name.
 */
package com.bellevo.appclonemultiaccount.utils;

import android.content.Context;

/**
 * Reads the app's resources through the application context.
 */
public class ResourceUtils {

    public static Context getContext() {
        return AppContext.getContext();
    }

    public static String getString(int resId) {
        return getContext().getString(resId);
    }

    /** The string resource with this name, or the name itself where there is none. */
    public static CharSequence getStringByName(String name) {
        Context context = getContext();
        // getIdentifier returns 0 when no string has this name. For example, a name with no
        // matching resource comes back as the name itself.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getText keeps any styling in the resource, which getString would drop.
        return id == 0 ? name : context.getText(id);
    }
}
