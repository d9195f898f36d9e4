/*
 * Holds the application context in a static field and builds app-wide helpers on it: build-channel
 * flags, intent resolution, usage-access checks and guidance, app names and icons, and a return to
 * the home screen. Everything goes through getContext, which falls back to the application
 * instance when init was never called.
 */
package com.bellevo.appclonemultiaccount.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Process;

import com.bellevo.appclonemultiaccount.application.CMApplication;
import com.bellevo.appclonemultiaccount.ui.widget.BottomToast;
import com.onebw.twoaccount.whatsmessage.R;

/**
 * The application context and the app-wide facts that screens and windows ask for.
 */
public class AppContext {

    /** The store channel of this build. Only this channel is the international build. */
    private static final String CHANNEL_ID = "google_play";

    private static Context sContext;

    public static void init(Context context) {
        // Only the application context is kept, never the passed activity or service, so the
        // static field does not keep a screen alive.
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        if (sContext == null) {
            sContext = CMApplication.getInstance();
        }
        return sContext;
    }

    public static Context get() {
        return getContext();
    }

    public static String getChannelId() {
        return CHANNEL_ID;
    }

    /** A build for a store other than Google Play, which then uses its own store links. */
    public static boolean isDomesticVersion() {
        // With CHANNEL_ID fixed at "google_play" this returns false, so useAlternateStore returns
        // false too.
        return !"google_play".equals(CHANNEL_ID);
    }

    public static boolean useAlternateStore() {
        return isDomesticVersion();
    }

    public static boolean canResolveIntent(Intent intent) {
        // Without MATCH_DEFAULT_ONLY, activities that lack the DEFAULT category also count as a
        // match.
        return !getContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean isIntentAvailable(Intent intent) {
        return canResolveIntent(intent);
    }

    /** Whether this app may read usage stats, which the lock shade needs to see the foreground app. */
    public static boolean hasUsageAccess() {
        Context context = getContext();
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns the mode instead of throwing. Only MODE_ALLOWED counts, so
        // MODE_DEFAULT reads as not granted.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean isPermissionGranted() {
        return hasUsageAccess();
    }

    public static void setPermissionStep(int step) {
        // The step is stored under the "permission_step" key of SettingsUtils.
        SettingsUtils.putInt("permission_step", step);
    }

    /** Tells the user, over the usage-access settings, to switch this app on. */
    public static void showUsageAccessGuide() {
        // Once access is granted, the switch screen's app-ops watcher brings it back to the front.
        SettingsUtils.putBoolean("key_guide_to_usage_stat", true);
        new BottomToast(getContext()).show(getContext().getString(R.string.usage_access_guide));
    }

    public static String getAppName(String packageName) {
        return PackageUtils.getAppName(getContext(), packageName);
    }

    /** The app's icon as a bitmap, or null where the package is not installed. */
    public static Bitmap getImage(String packageName) {
        try {
            Drawable icon = getContext().getPackageManager().getApplicationIcon(packageName);
            if (icon instanceof BitmapDrawable) {
                return ((BitmapDrawable) icon).getBitmap();
            }
            // Non-bitmap icons, such as adaptive icons, are drawn into a new bitmap. A drawable
            // without an intrinsic size reports -1, and createBitmap rejects sizes below 1, hence
            // the clamp.
            int w = Math.max(icon.getIntrinsicWidth(), 1);
            int h = Math.max(icon.getIntrinsicHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, w, h);
            icon.draw(canvas);
            return bitmap;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** A lock window was closed with back: the locked app stays covered by going home. */
    public static void onWindowClosed() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is needed because the application context is not an activity.
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(home);
    }

    public static int dpToPx(Context context, float dp) {
        return DensityUtils.dp2px(context, dp);
    }
}
