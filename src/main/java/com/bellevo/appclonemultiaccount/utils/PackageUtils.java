/*
 * Answers questions about installed apps through the PackageManager of the application context:
 * their icons, labels, versions and flags. It also starts an app either as its main account or as
 * its clone. For a clone, the app's own launch intent travels inside an intent for
 * PluginLoadActivity. Missing apps give fallback values instead of exceptions.
 */
package com.bellevo.appclonemultiaccount.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.bellevo.appclonemultiaccount.ui.activity.PluginLoadActivity;
import com.talvalia.helper.IntentHelper;
import com.talvalia.sandbox.pm.PluginManager;

import java.util.List;

/**
 * Queries about the device's apps, and the launch of an app or of its clone.
 */
public class PackageUtils {

    /**
     * This uses the application context from AppContext, so callers need not pass a context.
     * getAppName is the exception and uses the context it is given.
     */
    private static PackageManager pm() {
        return AppContext.getContext().getPackageManager();
    }

    public static Drawable getIcon(String pkg) {
        return getAppIcon(pkg);
    }

    /** The app's icon, or the system default icon when the app is missing. */
    public static Drawable getAppIcon(String pkg) {
        try {
            return pm().getApplicationIcon(pkg);
        } catch (Exception e) {
            // Any exception, not only a missing package, falls back to the default icon, so
            // callers always get a drawable.
            return pm().getDefaultActivityIcon();
        }
    }

    /** The app's icon drawn into a size x size bitmap. */
    public static Bitmap getAppIcon(String pkg, int size) {
        Drawable d = getAppIcon(pkg);
        // ARGB_8888 keeps the icon's transparency, and setBounds scales the drawable to fill the
        // whole square. size must be positive, or createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, size, size);
        d.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap getIconBitmap(String pkg, int size) {
        return getAppIcon(pkg, size);
    }

    /** The app's label, or the package name when the app is missing. */
    public static String getAppName(Context context, String pkg) {
        try {
            return context.getPackageManager().getApplicationInfo(pkg, 0)
                    .loadLabel(context.getPackageManager()).toString();
        } catch (Exception e) {
            return pkg;
        }
    }

    public static long getVersionCode(String pkg) {
        try {
            // The int versionCode is widened to long. A missing package gives 0.
            return pm().getPackageInfo(pkg, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static List<PackageInfo> getInstalledPackages() {
        // Flags 0 asks for no optional fields, so the entries carry only basic package data.
        return pm().getInstalledPackages(0);
    }

    public static boolean isPackageInstalled(String pkg) {
        try {
            pm().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Installed and enabled. */
    public static boolean isPackageAvailable(String pkg) {
        try {
            return pm().getApplicationInfo(pkg, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isUserApp(PackageInfo info) {
        // A null applicationInfo counts as not a user app. An updated system app still has
        // FLAG_SYSTEM set, so it is not a user app either; isUpdatedSystemApp tells those apart.
        return info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    public static boolean isUpdatedSystemApp(PackageInfo info) {
        return info.applicationInfo != null
                && (info.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    public static void switchAccount(String pkg, String user, boolean clone, int from) {
        // Behaves exactly like launchApp.
        launchApp(pkg, user, clone, from);
    }

    /**
     * Starts the app for one user. A clone (user 2) opens PluginLoadActivity with the app's launch
     * intent as its target; the main account (user 1) starts that intent directly. A given account
     * name is recorded in the sandbox as the last one used. from is the caller's code (1 home,
     * 3 notification, 4 lock shade) and does not change the launch.
     */
    public static void launchApp(String pkg, String user, boolean clone, int from) {
        Context context = AppContext.getContext();
        // The account name is stored before the launch intent is checked, so it is recorded even
        // when the app then cannot be started. Clone accounts are stored as 2 and the main account
        // as 1.
        if (user != null) {
            PluginManager.getInstance().setAccountName(pkg, clone ? 2 : 1, user);
        }
        // This is null for a package that has no launcher activity, and then nothing is started.
        Intent target = pm().getLaunchIntentForPackage(pkg);
        if (target == null) {
            LogUtils2.log("PackageUtils", "no launch intent for " + pkg);
            return;
        }
        Intent intent = target;
        if (clone) {
            intent = new Intent(context, PluginLoadActivity.class);
            intent.putExtra("key_appclone_package_name", pkg);
            // The launch intent travels under IntentHelper.EXTRA_TARGET_INTENT, which
            // IntentHelper.getTargetIntent reads back.
            intent.putExtra(IntentHelper.EXTRA_TARGET_INTENT, target);
        }
        // The application context is not an Activity, so startActivity from it requires
        // FLAG_ACTIVITY_NEW_TASK; without the flag Android throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
