/*
 * Drives the settings screens as a user would, using Robolectric clicks: main settings, switches,
 * per-app lists, language, browser mode, about and FAQ. Outcomes are read from shadows: the next
 * started activity or service, sent broadcasts, toasts, dialogs and overlay windows, plus values
 * stored through SettingsUtils. Usage access is simulated by `setUsageAccess`, which sets the
 * GET_USAGE_STATS app-op for this uid and package, and several screens branch on it. `assertNext`
 * takes the next started activity off the application shadow's queue. Each call therefore consumes
 * one intent, and the assertions must follow the order of the clicks. `lastBroadcast` reads the
 * newest broadcast, so lists are cleared first where earlier broadcasts would get in the way.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevo.appclonemultiaccount.HomeActivity;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;
import com.onebw.twoaccount.whatsmessage.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** The settings screens, each driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Common prefix of the custom actions; the tests append RefreshAll, ClearAll, RefreshApp and
     * ClearApp.
     */
    private static final String ACTION = "com.secondaccount.intent.action.";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void settingsRowsAndPasswordRowRoutes() {
        // Stored with `commit()` so the value is in place before the activity reads it.
        app.getSharedPreferences("language_setting", 0).edit().putString("choose_language", "TW").commit();
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        // The language row's subtitle names the stored choice.
        assertEquals("繁體中文", subtitle(settings, R.id.layout_setting_language));

        click(settings, R.id.layout_setting_switch);
        assertNext(NewSwitchSettingActivity.class);
        click(settings, R.id.layout_setting_language);
        assertNext(LanguageActivity.class);

        // No lock yet: new-lock setup as request 1.
        click(settings, R.id.layout_setting_password);
        // Password setup is started for a result, so it is read from the for-result queue;
        // `launch_mode` true is expected for setup.
        Intent setup = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(AppLockPasswordActivity.class.getName(), setup.getComponent().getClassName());
        assertTrue(setup.getBooleanExtra("launch_mode", false));

        // A lock is set: verification (request 2), whose OK opens the private settings.
        SettingsUtils.setLockPattern("hash");
        SettingsUtils.setPasswordProtected(true);
        click(settings, R.id.layout_setting_password);
        Intent verify = shadowOf(settings).getNextStartedActivityForResult().intent;
        // Sending RESULT_OK back for the verify intent drives the screen's result handling, which
        // opens the private settings.
        shadowOf(settings).receiveResult(verify, Activity.RESULT_OK, null);
        assertNext(PrivateSettingActivity.class);

        // Verification off: straight to the private settings.
        SettingsUtils.putBoolean("password_verify_enabled", false);
        click(settings, R.id.layout_setting_password);
        assertNext(PrivateSettingActivity.class);

        PrivateSettingActivity privateSettings = Robolectric.setupActivity(PrivateSettingActivity.class);
        // In private settings the lock row is shown and the browser row is hidden.
        assertEquals(View.VISIBLE, privateSettings.findViewById(R.id.layout_private_setting_lock).getVisibility());
        assertEquals(View.GONE, privateSettings.findViewById(R.id.layout_private_setting_browser).getVisibility());
        click(privateSettings, R.id.layout_private_setting_lock);
        assertNext(PrivateLockSettingActivity.class);

        PrivateLockSettingActivity lock = Robolectric.setupActivity(PrivateLockSettingActivity.class);
        click(lock, R.id.layout_private_lock_setting_password);
        // The lock screen's password row opens the same setup mode.
        assertTrue(assertNext(AppLockPasswordActivity.class).getBooleanExtra("launch_mode", false));
    }

    @Test
    public void switchesPersistBroadcastAndWaitForUsageAccess() {
        // The mode is set before the screen is created, so the screen sees access as missing from
        // the start.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        NewSwitchSettingActivity activity = Robolectric.setupActivity(NewSwitchSettingActivity.class);

        // No usage access: the switch stays off, the settings and the guide open.
        click(activity, R.id.floatwindow_switch_layout);
        assertFalse(SettingsUtils.isFloatWindowOn());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // The guide is not shown immediately; advancing the main looper clock by 400 ms lets it
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The guide is an overlay added through the window manager, not a toast.
        assertEquals(app.getString(R.string.usage_access_guide), lastOverlayMessage());

        // Granting access turns the switch on and brings the screen back.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        assertTrue(SettingsUtils.isFloatWindowOn());
        assertNext(NewSwitchSettingActivity.class);

        // With access granted, switching off goes through without a settings redirect.
        click(activity, R.id.floatwindow_switch_layout);
        assertFalse(SettingsUtils.isFloatWindowOn());
        // Cleared so that `lastBroadcast` sees only the notify-bar broadcasts below.
        shadowOf(app).clearBroadcastIntents();
        click(activity, R.id.notifybar_switch_layout);
        assertTrue(SettingsUtils.isNotifyBarOn());
        // Notify bar on sends RefreshAll to every app; off sends ClearAll.
        assertEquals(ACTION + "RefreshAll", lastBroadcast().getAction());
        click(activity, R.id.notifybar_switch_layout);
        assertFalse(SettingsUtils.isNotifyBarOn());
        assertEquals(ACTION + "ClearAll", lastBroadcast().getAction());
    }

    @Test
    public void rowsShowIconsCountDimmingAndTheRevokedAccessDialog() {
        // Five installed apps are all float-window locked, but only app0 is notify-bar locked.
        for (int i = 0; i < 5; i++) {
            SettingsUtils.setPluginInstalled("com.example.app" + i, true);
            SettingsUtils.setFloatWindowLocked("com.example.app" + i, true);
        }
        SettingsUtils.setNotifyBarLocked("com.example.app0", true);
        SettingsUtils.setFloatWindowOn(true);
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        NewSwitchSettingActivity activity = Robolectric.setupActivity(NewSwitchSettingActivity.class);

        ViewGroup floatIcons = activity.findViewById(R.id.floatwindow_icons_layout);
        // Five locked apps give only 3 icons, and the count text gets the leading dots; compare
        // the 1-app case at the end of the per-app test, which has none.
        assertEquals(3, floatIcons.getChildCount());
        assertEquals("...5 apps with lock screen", text(activity, R.id.floatwindow_count));
        assertEquals("1 apps in the notification bar", text(activity, R.id.notifybar_count));
        // The notify-bar switch is never turned on in this test, and its icon row is expected
        // dimmed to 0.3 alpha.
        assertEquals(0.3f, activity.findViewById(R.id.notifybar_icons_layout).getAlpha(), 0f);

        // Access revoked with apps assigned: the type-3 dialog offers the settings.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button opens the usage-access settings; idling runs the work the click
        // posts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void perAppListsFlipBroadcastAndMoveTheCount() {
        // One installed plugin gives each list a single row, at position 0.
        SettingsUtils.setPluginInstalled("com.example.chat", true);
        AppSwitchSettingActivity notify = startAppList("notify_bar");
        shadowOf(app).clearBroadcastIntents();
        // The first click locks the app and sends RefreshApp with the package extra; a second
        // click unlocks it and sends ClearApp.
        clickRow(notify, 0);
        assertTrue(SettingsUtils.isNotifyBarLocked("com.example.chat"));
        assertEquals(ACTION + "RefreshApp", lastBroadcast().getAction());
        assertEquals("com.example.chat", lastBroadcast().getStringExtra("key_appclone_package_name"));
        clickRow(notify, 0);
        assertFalse(SettingsUtils.isNotifyBarLocked("com.example.chat"));
        assertEquals(ACTION + "ClearApp", lastBroadcast().getAction());

        AppSwitchSettingActivity floating = startAppList("float_win");
        // The list's title follows `key_startup_type`.
        assertEquals("Apps with lock screen", text(floating, R.id.tv_title));
        clickRow(floating, 0);
        assertTrue(SettingsUtils.isFloatWindowLocked("com.example.chat"));
        // A new switch screen must count the new lock: "1 apps", without the leading dots.
        NewSwitchSettingActivity switches = Robolectric.setupActivity(NewSwitchSettingActivity.class);
        assertEquals("1 apps with lock screen", text(switches, R.id.floatwindow_count));
    }

    @Test
    public void choosingALanguageStoresAppliesAndRestartsHome() {
        LanguageActivity activity = Robolectric.setupActivity(LanguageActivity.class);

        // One click has five effects: it stores CN, moves the check mark, applies the zh locale to
        // the app's resources, starts a service flagged `locale_changed`, and restarts Home.
        click(activity, R.id.chinese);
        assertEquals("CN", app.getSharedPreferences("language_setting", 0).getString("choose_language", ""));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cn_check_icon).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.en_check_icon).getVisibility());
        assertEquals("zh", app.getResources().getConfiguration().locale.getLanguage());
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("locale_changed", false));
        assertNext(HomeActivity.class);

        // The language in effect only closes the screen.
        click(activity, R.id.chinese);
        assertTrue(activity.isFinishing());
        // Nothing is started for the language already in effect.
        assertNull(shadowOf(app).getNextStartedActivity());

        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        // The subtitle now shows the simplified-Chinese name, and the configuration country is CN.
        assertEquals("简体中文", subtitle(settings, R.id.layout_setting_language));
        assertEquals("CN", settings.getResources().getConfiguration().locale.getCountry());

        // Each language shows on the screen opened next, with its month names, and English comes back.
        int[] rows = {R.id.chinese_tw, R.id.indian, R.id.english};
        // The three arrays are parallel by index. Each round picks a row on a fresh language
        // screen, then reads the title and first month of a fresh settings screen.
        String[] titles = {"語言", "भाषा", "Language"};
        String[] januaries = {"一月", "जनवरी", "January"};
        for (int i = 0; i < rows.length; i++) {
            click(Robolectric.setupActivity(LanguageActivity.class), rows[i]);
            settings = Robolectric.setupActivity(SettingActivity.class);
            assertEquals(titles[i], ((TextView) settings.findViewById(R.id.layout_setting_language)
                    .findViewById(R.id.item_title)).getText().toString());
            assertEquals(januaries[i], settings.getResources().getStringArray(R.array.hybrid)[0]);
        }
    }

    @Test
    public void browserModeDialogStoresTheModeOnlyWhenItChanges() {
        PrivateBrowserSettingActivity activity = Robolectric.setupActivity(PrivateBrowserSettingActivity.class);
        // With nothing stored, the mode shows as Standard.
        assertEquals("Standard", subtitle(activity, R.id.layout_browser_setting_choose_type));
        // List position 2 stores mode 3, so positions and stored values differ.
        chooseBrowserMode(activity, 2);
        assertEquals(3, SettingsUtils.getBrowserMode());
        assertEquals("Incognito", subtitle(activity, R.id.layout_browser_setting_choose_type));
        // The dialog is dismissed after a pick.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The stored mode again: nothing is saved.
        SettingsUtils.setBrowserMode(10);
        // Position 3 maps to mode 10, which equals the stored value. Nothing is written, and the
        // subtitle is not updated either.
        chooseBrowserMode(activity, 3);
        assertEquals(10, SettingsUtils.getBrowserMode());
        assertEquals("Incognito", subtitle(activity, R.id.layout_browser_setting_choose_type));

        // An unknown stored mode shows as the standard option.
        SettingsUtils.setBrowserMode(7);
        // The screen is created anew so it reads the stored 7.
        assertEquals("Standard", subtitle(Robolectric.setupActivity(PrivateBrowserSettingActivity.class),
                R.id.layout_browser_setting_choose_type));
    }

    @Test
    public void aboutVersionLinksMailAndChannel() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        // The title shows the version name.
        assertEquals("Version 1.0", text(activity, R.id.txt_title2));
        click(activity, R.id.layout_market);
        // The market row's URL only has to start with the store details address plus the package,
        // while the rate row's must match exactly with its own scheme.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString()
                .startsWith("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
        click(activity, R.id.layout_rate);
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(app).getNextStartedActivity().getDataString());
        click(activity, R.id.layout_pp);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        // With no active network, the market row shows a toast instead of starting anything.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(activity, R.id.layout_market);
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The feedback row stays hidden while no activity handles SENDTO with a mailto scheme.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_feedback).getVisibility());

        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // A mail composer accepting SENDTO mailto is registered, and then the screen is recreated
        // so it sees the composer.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        activity = Robolectric.setupActivity(AboutActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_feedback).getVisibility());
        click(activity, R.id.layout_feedback);
        assertEquals("mailto:feedback@example.com", shadowOf(app).getNextStartedActivity().getDataString());

        // Nine clicks on the version title add no toast: the count of 1 is the earlier no-network
        // toast. The tenth click shows the channel.
        for (int i = 0; i < 9; i++) {
            click(activity, R.id.txt_title2);
        }
        assertEquals(1, ShadowToast.shownToastCount());
        click(activity, R.id.txt_title2);
        assertEquals("Channel ID:google_play", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void faqGoesToSettingsAndComesBackWhenGranted() throws Exception {
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        // A controller is kept so that the screen can be paused and resumed later.
        ActivityController<FAQActivity> controller = Robolectric.buildActivity(FAQActivity.class).setup();
        FAQActivity activity = controller.get();
        assertEquals("Go to settings", text(activity, R.id.tv_action));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_status).getVisibility());

        click(activity, R.id.tv_action);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // The polling thread sees the grant and brings FAQ back to the front.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // The grant is seen by a background thread, so real time is spent: up to 50 × 100 ms = 5
        // s.
        Intent back = null;
        for (int i = 0; i < 50 && back == null; i++) {
            Thread.sleep(100);
            back = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(FAQActivity.class.getName(), back.getComponent().getClassName());
        // Pause and resume makes the screen refresh its text and icon for the granted state.
        controller.pause().resume();
        assertEquals("Usage access granted", text(activity, R.id.tv_action));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_status).getVisibility());
    }

    private void setUsageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The mode is set for the current process uid and the app's package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Fails with a NullPointerException if nothing was started.
     */
    private Intent assertNext(Class<?> target) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(target.getName(), next.getComponent().getClassName());
        return next;
    }

    private Intent lastBroadcast() {
        // Throws if no broadcast has been sent since the last clear.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String subtitle(Activity activity, int rowId) {
        // Rows are included layouts whose text sits in `subtitle_text`.
        return ((TextView) activity.findViewById(rowId).findViewById(R.id.subtitle_text)).getText().toString();
    }

    private String lastOverlayMessage() {
        // The window manager shadow lists added views in order; the newest one holds
        // `toast_message`.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return ((TextView) views.get(views.size() - 1).findViewById(R.id.toast_message)).getText().toString();
    }

    private AppSwitchSettingActivity startAppList(String type) {
        // `key_startup_type` selects which lock the list's rows flip.
        Intent intent = new Intent(app, AppSwitchSettingActivity.class).putExtra("key_startup_type", type);
        return Robolectric.buildActivity(AppSwitchSettingActivity.class, intent).setup().get();
    }

    private static void clickRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.lv_app);
        // Rows must be populated before `getChildAt` can return one; the row's id is passed as its
        // position.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
    }

    static void chooseBrowserMode(PrivateBrowserSettingActivity activity, int position) {
        click(activity, R.id.layout_browser_setting_choose_type);
        // The list lives inside the most recently shown dialog.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.common_list);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
    }
}
