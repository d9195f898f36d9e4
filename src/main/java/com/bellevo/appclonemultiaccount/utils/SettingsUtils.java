/*
 * Stores every setting in one private SharedPreferences file. Typed getters and setters are built
 * on a few generic helpers. Per-package keys are a prefix plus the package name, and per-account
 * keys add the user after an underscore. Several differently named methods read and write the same
 * key, so a change to one key affects each of them. Each getter supplies its own default for a key
 * that was never written.
 */
package com.bellevo.appclonemultiaccount.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * All settings of the app, kept in one SharedPreferences file. Where several callers use different
 * names for one stored value, those names read and write the same key.
 */
public class SettingsUtils {

    /**
     * All settings share this file, so a key is unique across the whole app.
     */
    private static final String PREFS_NAME = "app_settings";

    private static final String KEY_LOCK_PATTERN = "lock_pattern";
    private static final String KEY_PASSWORD_PROTECTED = "password_protected";
    private static final String KEY_QUESTION_CONFIGURED = "question_configured";
    private static final String PREFIX_PLUGIN_INSTALLED = "plugin_installed_";
    private static final String PREFIX_FLOAT_WINDOW_LOCKED = "float_window_locked_";
    private static final String PREFIX_NOTIFY_BAR_LOCKED = "notify_bar_locked_";
    private static final String PREFIX_PRIVATE_APP = "private_app_";

    private static SharedPreferences prefs() {
        // MODE_PRIVATE keeps the file readable only by this app.
        return AppContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Generic preferences

    public static void putBoolean(String key, boolean value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // read right after it sees the new value. Every other setter here works the same way.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        // Reading a key that was stored as another type throws ClassCastException instead of
        // returning defValue.
        return prefs().getBoolean(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    private static String getString(String key) {
        // A null result means the key was never written.
        return prefs().getString(key, null);
    }

    private static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    // Lock and password. The lock "password" is the stored pattern hash.

    public static String getLockPattern() {
        return getString(KEY_LOCK_PATTERN);
    }

    public static void setLockPattern(String pattern) {
        putString(KEY_LOCK_PATTERN, pattern);
    }

    public static String getLockPassword() {
        // Both aliases return the lock_pattern value, so setLockPattern changes what they return.
        return getLockPattern();
    }

    public static String getPrivateLockPassword() {
        return getLockPattern();
    }

    public static void setLockPending(boolean pending) {
        putBoolean("lock_pending", pending);
    }

    public static boolean isStealthMode() {
        return getBoolean("stealth_mode", false);
    }

    public static boolean isPrivateLockSet() {
        // This shares the password_protected key with setPasswordProtected.
        return getBoolean(KEY_PASSWORD_PROTECTED, false);
    }

    public static void setPasswordProtected(boolean value) {
        putBoolean(KEY_PASSWORD_PROTECTED, value);
    }

    public static boolean isPasswordVerifyEnabled() {
        // The default is true, so verification counts as on until it is stored as false.
        return getBoolean("password_verify_enabled", true);
    }

    public static boolean isPrivateLockEnabled() {
        return getBoolean("private_lock_enabled", true);
    }

    public static void setNeedResetPassword(boolean value) {
        putBoolean("need_reset_password", value);
    }

    // Safety question

    public static void setQuestionConfigured(boolean value) {
        // isSafeQuestionSet, hasSafeQuestion and isSafeQuestionEnabled all read this one key.
        putBoolean(KEY_QUESTION_CONFIGURED, value);
    }

    public static boolean isSafeQuestionSet() {
        return getBoolean(KEY_QUESTION_CONFIGURED, false);
    }

    public static boolean hasSafeQuestion() {
        return isSafeQuestionSet();
    }

    public static boolean isSafeQuestionEnabled() {
        return isSafeQuestionSet();
    }

    public static String getSafeQuestion() {
        // This returns the stored question text, not the value of question_key.
        return getQuestionText();
    }

    public static String getQuestionKey() {
        return getString("question_key");
    }

    public static void setQuestionKey(String key) {
        putString("question_key", key);
    }

    public static String getQuestionText() {
        return getString("question_text");
    }

    public static void setQuestionText(String text) {
        putString("question_text", text);
    }

    public static boolean isUseDefaultQuestion() {
        // The default is true until a custom question is saved with false.
        return getBoolean("use_default_question", true);
    }

    public static void setUseDefaultQuestion(boolean value) {
        putBoolean("use_default_question", value);
    }

    public static String getAnswerHash() {
        return getString("answer_hash");
    }

    public static void setAnswerHash(String hash) {
        // Stores the given string unchanged, so callers must pass the hash and not the answer.
        putString("answer_hash", hash);
    }

    // Per-package flags

    public static boolean isPluginInstalled(String pkg) {
        // The key is the prefix plus the package name, for example plugin_installed_a.b for
        // package a.b. getClonedPackages finds packages through these keys.
        return getBoolean(PREFIX_PLUGIN_INSTALLED + pkg, false);
    }

    public static void setPluginInstalled(String pkg, boolean value) {
        putBoolean(PREFIX_PLUGIN_INSTALLED + pkg, value);
    }

    public static boolean isAppRefreshed(String pkg) {
        return getBoolean("app_refreshed_" + pkg, false);
    }

    public static void setAppRefreshed(String pkg, boolean value) {
        putBoolean("app_refreshed_" + pkg, value);
    }

    public static boolean isNewApp(String pkg) {
        return getBoolean("new_app_" + pkg, false);
    }

    public static void setNewApp(String pkg, boolean value) {
        putBoolean("new_app_" + pkg, value);
    }

    public static boolean isAppHidden(String pkg) {
        return getBoolean("app_hidden_" + pkg, false);
    }

    public static boolean isAppLocked(String pkg) {
        // This reads the float_window_locked_ key, the same one as isFloatWindowLocked and
        // isFloatWindowApp.
        return isFloatWindowLocked(pkg);
    }

    public static boolean isAppMarked(String pkg) {
        // setPrivateAppEnabled writes this same private_app_ key.
        return getBoolean(PREFIX_PRIVATE_APP + pkg, false);
    }

    public static void setPrivateAppEnabled(String pkg, boolean value) {
        putBoolean(PREFIX_PRIVATE_APP + pkg, value);
    }

    public static boolean hasLaunched(String pkg) {
        return getBoolean("launched_" + pkg, false);
    }

    public static void setLaunched(String pkg, boolean value) {
        putBoolean("launched_" + pkg, value);
    }

    public static boolean isCloneLaunched(String pkg) {
        return getBoolean("clone_launched_" + pkg, false);
    }

    public static void setCloneLaunched(String pkg, boolean value) {
        putBoolean("clone_launched_" + pkg, value);
    }

    public static boolean isSupported(String pkg) {
        // A package counts as supported until it is stored as false.
        return getBoolean("supported_" + pkg, true);
    }

    public static boolean hasCloneBadge(String pkg) {
        return getBoolean("clone_badge_" + pkg, false);
    }

    public static boolean isFloatWindowLocked(String pkg) {
        // setFloatWindowLocked, isAppLocked and isFloatWindowApp all share this key.
        return getBoolean(PREFIX_FLOAT_WINDOW_LOCKED + pkg, false);
    }

    public static void setFloatWindowLocked(String pkg, boolean value) {
        putBoolean(PREFIX_FLOAT_WINDOW_LOCKED + pkg, value);
    }

    public static void setFloatWindowNotified(String pkg, boolean value) {
        putBoolean("float_window_notified_" + pkg, value);
    }

    public static boolean isNotifyBarLocked(String pkg) {
        // isNotifyBarApp reads this same key.
        return getBoolean(PREFIX_NOTIFY_BAR_LOCKED + pkg, false);
    }

    public static void setNotifyBarLocked(String pkg, boolean value) {
        putBoolean(PREFIX_NOTIFY_BAR_LOCKED + pkg, value);
    }

    public static boolean isFloatWindowApp(String pkg) {
        return isFloatWindowLocked(pkg);
    }

    public static boolean isNotifyBarApp(String pkg) {
        return isNotifyBarLocked(pkg);
    }

    // Per account

    public static String getRemarkName(String pkg, String user) {
        // The key is built from the package and user, for example remark_name_a.b_2 for package
        // a.b and user 2. The result is null when no name was saved.
        return getString("remark_name_" + pkg + "_" + user);
    }

    public static String getHeadIcon(String pkg, String user) {
        return getString("head_icon_" + pkg + "_" + user);
    }

    // Lists

    /** The packages whose clone is installed, in no particular order. */
    public static List<String> getClonedPackages() {
        List<String> result = new ArrayList<>();
        // getAll reads every stored entry, so the cost grows with the total number of settings and
        // not only with the number of clones.
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            // Both the prefix and a stored true are required. setPluginInstalled(pkg, false)
            // therefore removes a package from the list even though its key remains.
            if (entry.getKey().startsWith(PREFIX_PLUGIN_INSTALLED)
                    && Boolean.TRUE.equals(entry.getValue())) {
                // Stripping the prefix leaves the package name: plugin_installed_a.b gives a.b.
                result.add(entry.getKey().substring(PREFIX_PLUGIN_INSTALLED.length()));
            }
        }
        return result;
    }

    public static List<String> getLockableAppList() {
        // This returns the same list as getClonedPackages.
        return getClonedPackages();
    }

    // Switches

    public static boolean isFloatWindowOn() {
        return getBoolean("float_window_on", false);
    }

    public static void setFloatWindowOn(boolean value) {
        putBoolean("float_window_on", value);
    }

    public static boolean isNotifyBarOn() {
        return getBoolean("notify_bar_on", false);
    }

    public static void setNotifyBarOn(boolean value) {
        putBoolean("notify_bar_on", value);
    }

    // Guides and page state

    public static boolean isFirstGuideShown() {
        return getBoolean("first_guide_shown", false);
    }

    public static void setFirstGuideShown(boolean value) {
        putBoolean("first_guide_shown", value);
    }

    public static boolean isSecondGuideShown() {
        return getBoolean("second_guide_shown", false);
    }

    public static void setSecondGuideShown(boolean value) {
        putBoolean("second_guide_shown", value);
    }

    public static boolean isPrivateGuideShown() {
        return getBoolean("private_guide_shown", false);
    }

    public static void setPrivateGuideShown(boolean value) {
        putBoolean("private_guide_shown", value);
    }

    public static void setPrivatePageShowing(boolean value) {
        putBoolean("private_page_showing", value);
    }

    // Other

    public static int getAppCount() {
        return getInt("app_count", 0);
    }

    public static void setAppCount(int count) {
        putInt("app_count", count);
    }

    public static int getMaxRecommendCount() {
        // The default is 12 when nothing was stored.
        return getInt("max_recommend_count", 12);
    }

    public static int getBrowserMode() {
        // -1 means no browser mode has been chosen yet.
        return getInt("browser_mode", -1);
    }

    public static void setBrowserMode(int mode) {
        putInt("browser_mode", mode);
    }

    public static boolean isLogEnabled() {
        return getBoolean("log_enabled", false);
    }

    public static void setLogEnabled(boolean value) {
        putBoolean("log_enabled", value);
    }

    public static void setLastFeedbackTime(long time) {
        putLong("last_feedback_time", time);
    }
}
