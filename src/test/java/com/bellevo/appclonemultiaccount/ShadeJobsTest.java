/*
 * Exercises the overlay windows a cloned app gets: the account shade, the pattern reset popup and
 * their menus. It also covers the notification bar, the account switch screen, the associated app
 * screen and the avatar view. Overlays come up through messages to AppCloneController's handler or
 * through SecondaryAccountService. Each is found among the shadow window manager's views by a view
 * id it holds, clicked, and checked through started intents, the per-package "last_account"
 * preference, posted notifications and the "Statistics" log. Every wait is simulated with idle and
 * must cover the overlay's own closing delay.
 */
package com.bellevo.appclonemultiaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellevo.appclonemultiaccount.service.SecondaryAccountService;
import com.bellevo.appclonemultiaccount.ui.a.BackDismissPopup;
import com.bellevo.appclonemultiaccount.ui.activity.AccountSwitchActivity;
import com.bellevo.appclonemultiaccount.ui.activity.AppLockSafeQuestionActivity;
import com.bellevo.appclonemultiaccount.ui.activity.AssociatedAppActivity;
import com.bellevo.appclonemultiaccount.ui.activity.NewSwitchSettingActivity;
import com.bellevo.appclonemultiaccount.ui.activity.PluginLoadActivity;
import com.bellevo.appclonemultiaccount.ui.activity.SuggestionFeedbackActivity;
import com.bellevo.appclonemultiaccount.ui.view.LockPatternUtils;
import com.bellevo.appclonemultiaccount.ui.view.LockPatternView;
import com.bellevo.appclonemultiaccount.ui.widget.AvatarView;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;
import com.onebw.twoaccount.whatsmessage.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The shade, reset popup, notification bar, popups; the shade states, login statistic and avatar states. */
@RunWith(RobolectricTestRunner.class)
public class ShadeJobsTest {
    /**
     * The Robolectric application, used for system services, shared preferences and the queue of
     * started activities.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The registry is static: no shade may stay shown into the next test. */
    @After
    public void tearDown() {
        AppCloneController.getHandler().sendEmptyMessage(2);
        // Runs the close message at once so nothing is left on screen when the next test sets up.
        idle(0);
    }

    /** Device app "Chat" with a launcher activity, cloned. */
    static void installClonedApp(String pkg) {
        HomeJobsTest.installApp(pkg, "Chat");
        // Marking the plugin installed gives the app its second account; without it the shade
        // counts one page, as shadeStatesCountTheBoundAccounts checks.
        SettingsUtils.setPluginInstalled(pkg, true);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The attached overlay holding the id, or null. */
    static View overlayWith(int id) {
        // Walks every view the shadow window manager holds and returns the first attached one with
        // the id, so a closed overlay reads as null.
        Object wm = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View v : Shadow.<ShadowWindowManagerImpl>extract(wm).getViews()) {
            if (v.findViewById(id) != null && v.isAttachedToWindow()) {
                return v;
            }
        }
        return null;
    }

    static void click(int rootId, int id) {
        // The overlay holding rootId must be showing, or this throws on null; the idle(0) runs
        // whatever the click posts.
        overlayWith(rootId).findViewById(id).performClick();
        idle(0);
    }

    private Intent next() {
        // Takes the oldest started activity not yet read, or null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private String lastAccount(String pkg) {
        // Each package has its own preference file named after it, where the tapped account is
        // stored as "major" or "minor".
        return app.getSharedPreferences(pkg, 0).getString("last_account", null);
    }

    static void showShade(String pkg) {
        // Queues a handler message carrying the package, and idle(0) runs it so the shade is
        // attached when this returns.
        AppCloneController.getHandler().obtainMessage(1, pkg).sendToTarget();
        idle(0);
    }

    /**
     * Shade shown by the service: usage access granted, float window on and locked for the
     * package, then a foreground usage event.
     */
    @Test
    public void foregroundEventShowsShade() {
        String pkg = "com.example.fg";
        installClonedApp(pkg);
        SettingsUtils.setFloatWindowOn(true);
        SettingsUtils.setFloatWindowLocked(pkg, true);
        // Grants the usage-stats operation to this app's uid so the service may read usage events.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // add_app_monitor_target names the package the service watches.
        ServiceController<SecondaryAccountService> service = Robolectric.buildService(SecondaryAccountService.class,
                new Intent().putExtra("add_app_monitor_target", pkg)).create().startCommand(0, 1);

        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // 1.5 s of simulated time lets the service see the event and show the shade.
        idle(1500);

        View shade = overlayWith(R.id.tv_appname);
        assertEquals("Chat", ((TextView) shade.findViewById(R.id.tv_appname)).getText().toString());
        assertEquals(app.getString(R.string.shade_toolbar_title),
                ((TextView) shade.findViewById(R.id.toolbar_title)).getText().toString());

        // A sticky restart brings no extra: the new service watches the clones already installed.
        AppCloneController.getHandler().sendEmptyMessage(2);
        // The shade is closed and the old service destroyed first, so any new shade can only come
        // from the new service.
        service.destroy();
        String restarted = "com.example.restart";
        installClonedApp(restarted);
        SettingsUtils.setFloatWindowLocked(restarted, true);
        // Created with no intent at all, like a sticky restart.
        Robolectric.buildService(SecondaryAccountService.class).create();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(restarted, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        idle(1500);
        assertNotNull(overlayWith(R.id.tv_appname));
    }

    @Test
    public void avatarTapsLaunchAppOrCloneAndRecordLastAccount() {
        String pkg = "com.example.tap";
        installClonedApp(pkg);
        showShade(pkg);
        for (int id : new int[] {R.id.primary_avatar, R.id.secondary_avatar}) {
            // Both avatars must be laid out, with titles of nonzero height.
            assertTrue(overlayWith(R.id.tv_appname).findViewById(id).findViewById(R.id.avatar_title).getHeight() > 0);
        }
        click(R.id.tv_appname, R.id.primary_avatar);
        // The main account starts the app's own launch intent and is recorded as "major"; the
        // shade is gone within 600 ms.
        assertEquals(pkg, next().getComponent().getPackageName());
        assertEquals("major", lastAccount(pkg));
        idle(600);
        assertNull(overlayWith(R.id.tv_appname));

        showShade(pkg);
        click(R.id.tv_appname, R.id.secondary_avatar);
        // The clone account starts an intent carrying the package under key_appclone_package_name
        // and is recorded as "minor"; the shade is gone within 200 ms.
        assertEquals(pkg, next().getStringExtra("key_appclone_package_name"));
        assertEquals("minor", lastAccount(pkg));
        idle(200);
        assertNull(overlayWith(R.id.tv_appname));
    }

    @Test
    public void menuOpensSettingsAndFeedbackAndBackShowsShadeAgain() {
        String pkg = "com.example.menu";
        installClonedApp(pkg);
        SettingsUtils.setFloatWindowOn(true);
        Intent intent = null;
        // NewSwitchSettingActivity comes last, so intent holds its intent after the loop.
        for (Class<?> target : new Class<?>[] {SuggestionFeedbackActivity.class, NewSwitchSettingActivity.class}) {
            showShade(pkg);
            click(R.id.tv_appname, R.id.more_button);
            int item = target == NewSwitchSettingActivity.class ? R.id.menu_settings : R.id.menu_suggestion_feedback;
            // The menu is an overlay of its own, found by the item's id.
            click(item, item);
            intent = next();
            assertEquals(target.getName(), intent.getComponent().getClassName());
            // key_jump_from_window marks screens opened from the overlay, and the shade closes
            // within 1100 ms.
            assertTrue(intent.getBooleanExtra("key_jump_from_window", false));
            idle(1100);
            assertNull(overlayWith(R.id.tv_appname));
        }
        // Pressing back on that settings screen brings the shade back.
        Robolectric.buildActivity(NewSwitchSettingActivity.class, intent).setup().get().onBackPressed();
        idle(0);
        assertNotNull(overlayWith(R.id.tv_appname));
    }

    @Test
    public void backKeyClosesShade() {
        String pkg = "com.example.back";
        installClonedApp(pkg);
        showShade(pkg);
        View shade = overlayWith(R.id.tv_appname);
        // The back key takes a full DOWN and UP pair; it starts a home intent, and the shade
        // detaches within 600 ms. The kept reference checks the same view, since overlayWith would
        // skip it once detached.
        shade.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shade.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(next().hasCategory(Intent.CATEGORY_HOME));
        idle(600);
        assertFalse(shade.isAttachedToWindow());
    }

    @Test
    public void resetPopupHidesOnRightPatternAndForgotOpensQuestion() {
        String pkg = "com.example.reset";
        installClonedApp(pkg);
        // The stored pattern is the top row, cells 0, 1 and 2.
        LockPatternUtils.savePattern(Arrays.asList(LockPatternView.Cell.of(0, 0),
                LockPatternView.Cell.of(0, 1), LockPatternView.Cell.of(0, 2)));
        // A handler message with what 4 and the package brings up the reset popup, titled with the
        // app's label.
        AppCloneController.getHandler().obtainMessage(4, pkg).sendToTarget();
        idle(100);
        View popup = overlayWith(R.id.lockPatternView);
        assertEquals(app.getString(R.string.appname_title, "Chat"),
                ((TextView) popup.findViewById(R.id.title)).getText().toString());

        View pattern = popup.findViewById(R.id.lockPatternView);
        // Touches at the column centres w/2, 1.5w and 2.5w, on the top row's centre h/6, trace the
        // stored top row by hand.
        float w = pattern.getWidth() / 3f;
        float y = pattern.getHeight() / 6f;
        pattern.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w / 2, y, 0));
        pattern.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, w * 1.5f, y, 0));
        pattern.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, w * 2.5f, y, 0));
        pattern.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, w * 2.5f, y, 0));
        // The right pattern hides the popup within 600 ms.
        idle(600);
        assertNull(overlayWith(R.id.lockPatternView));

        // With a question marked configured, the reopened popup's forgot item opens the question
        // screen flagged as from the window, and the popup closes within 1100 ms.
        SettingsUtils.setQuestionConfigured(true);
        AppCloneController.getHandler().obtainMessage(4, pkg).sendToTarget();
        idle(0);
        click(R.id.lockPatternView, R.id.more_button);
        click(R.id.menu_fogotpass, R.id.menu_fogotpass);
        Intent question = next();
        assertEquals(AppLockSafeQuestionActivity.class.getName(), question.getComponent().getClassName());
        assertTrue(question.getBooleanExtra("key_jump_from_window", false));
        idle(1100);
        assertNull(overlayWith(R.id.lockPatternView));
    }

    @Test
    public void notificationBarPostsThreeActionsAndFollowsBroadcasts() {
        String pkg = "com.example.notify";
        installClonedApp(pkg);
        SettingsUtils.setNotifyBarOn(true);
        SettingsUtils.setNotifyBarLocked(pkg, true);
        ServiceController<SecondaryAccountService> service = Robolectric.buildService(
                SecondaryAccountService.class, new Intent().putExtra("locale_changed", true)).create();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(pkg.hashCode());
        // The three actions target AccountSwitchActivity with ClickAccountIcon -1, 0 and 1 in that
        // order, each with the package as app_name.
        assertEquals(3, n.actions.length);
        for (int i = 0; i < 3; i++) {
            Intent intent = shadowOf(n.actions[i].actionIntent).getSavedIntent();
            // Joining class name, click value and name into one string checks all three at once;
            // the default -2 makes a missing click extra show.
            assertEquals(AccountSwitchActivity.class.getName() + (i - 1) + pkg, intent.getComponent().getClassName()
                    + intent.getIntExtra("ClickAccountIcon", -2) + intent.getStringExtra("app_name"));
        }

        // ClearApp removes one package's notification, RefreshApp posts it again and ClearAll
        // removes all of them; a new start command posts it back.
        app.sendBroadcast(new Intent("com.secondaccount.intent.action.ClearApp").putExtra("key_appclone_package_name", pkg));
        idle(0);
        assertNull(shadowOf(nm).getNotification(pkg.hashCode()));
        app.sendBroadcast(new Intent("com.secondaccount.intent.action.RefreshApp").putExtra("key_appclone_package_name", pkg));
        idle(0);
        assertNotNull(shadowOf(nm).getNotification(pkg.hashCode()));
        app.sendBroadcast(new Intent("com.secondaccount.intent.action.ClearAll"));
        idle(0);
        assertEquals(0, shadowOf(nm).size());
        service.startCommand(0, 2);
        assertNotNull(shadowOf(nm).getNotification(pkg.hashCode()));
    }

    @Test
    public void accountSwitchActivityHandlesHomeMainAndClone() {
        String pkg = "com.example.switch";
        installClonedApp(pkg);
        // ClickAccountIcon -1 opens HomeActivity, 0 the main app and 1 the clone via
        // PluginLoadActivity, each recorded as in the shade.
        Intent base = new Intent(app, AccountSwitchActivity.class).putExtra("app_name", pkg);

        Robolectric.buildActivity(AccountSwitchActivity.class, new Intent(base).putExtra("ClickAccountIcon", -1)).setup();
        assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());

        showShade(pkg);
        assertTrue(Robolectric.buildActivity(AccountSwitchActivity.class,
                new Intent(base).putExtra("ClickAccountIcon", 0)).setup().get().isFinishing());
        assertEquals(pkg, next().getComponent().getPackageName());
        assertEquals("major", lastAccount(pkg));
        // A switch from here closes the shade at once, and BackDismissPopup is showing 600 ms
        // later.
        idle(0);
        assertNull(overlayWith(R.id.tv_appname));
        idle(600);
        assertTrue(BackDismissPopup.getInstance().isShowing());

        // Drops starts still queued so that next() reads only the clone click's intent.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(AccountSwitchActivity.class, new Intent(base).putExtra("ClickAccountIcon", 1)).setup();
        assertEquals(PluginLoadActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("minor", lastAccount(pkg));

        // A click intent without the app's name opens nothing but still closes the screen.
        assertTrue(Robolectric.buildActivity(AccountSwitchActivity.class,
                new Intent(app, AccountSwitchActivity.class).putExtra("ClickAccountIcon", 0)).setup().get().isFinishing());
    }

    @Test
    public void associatedAppPopupConfirmEmptiesTheKey() {
        // key_display_associate_app holds the origin package before the screen opens.
        SettingsUtils.putString("key_display_associate_app", "com.example.a");
        AssociatedAppActivity activity = Robolectric.buildActivity(AssociatedAppActivity.class,
                new Intent().putExtra("key_origin_app", "com.example.a").putExtra("key_associate_app", "com.example.b"))
                .setup().get();
        for (int id : new int[] {R.id.iv_origin, R.id.iv_associate_app}) {
            assertNotNull(((ImageView) activity.findViewById(id)).getDrawable());
        }
        // A touch outside the window leaves the screen open; only confirm closes it, and confirm
        // sets the key to "" in the app_settings file.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btn_confirm).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("", app.getSharedPreferences("app_settings", 0).getString("key_display_associate_app", null));
    }

    /**
     * Collects, in log order, every message logged under the tag "Statistics" that starts with the
     * event name and a space.
     */
    private static List<String> events(String name) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Statistics")) {
            if (item.msg.startsWith(name + " ")) {
                found.add(item.msg);
            }
        }
        return found;
    }

    /**
     * Shows the shade and checks that the last shade event logged carries the given page_state and
     * show_state; the message itself is the failure text.
     */
    private static void assertStates(String pkg, int page, int show) {
        showShade(pkg);
        List<String> shade = events("multiapplock_shade");
        String last = shade.get(shade.size() - 1);
        assertTrue(last, last.contains("page_state=" + page) && last.contains("show_state=" + show));
    }

    @Test
    public void shadeStatesCountTheBoundAccounts() {
        // An installed and cloned app gives page 2 and show 1, an installed app that isn't cloned
        // gives page 1 and show 2, and a package that isn't installed gives page 1 and show 3.
        installClonedApp("com.example.both");
        assertStates("com.example.both", 2, 1);
        installClonedApp("com.example.mainonly");
        SettingsUtils.setPluginInstalled("com.example.mainonly", false);
        assertStates("com.example.mainonly", 1, 2);
        assertStates("com.example.none", 1, 3);
    }

    @Test
    public void loginIsReportedOnlyWhenTheAccountChanges() {
        String pkg = "com.example.login";
        installClonedApp(pkg);
        Intent base = new Intent(app, AccountSwitchActivity.class).putExtra("app_name", pkg);
        // A login is logged only when the clicked account differs from the one before. The first
        // click adds none, the switches at index 2 and 4 add one each, and the repeats add none.
        int[] clicks = {1, 1, 0, 0, 1};
        int[] reported = {0, 0, 1, 1, 2};
        for (int i = 0; i < clicks.length; i++) {
            Robolectric.buildActivity(AccountSwitchActivity.class,
                    new Intent(base).putExtra("ClickAccountIcon", clicks[i])).setup();
            assertEquals("click " + i, reported[i], events("multiapplock_account_login_day").size());
        }
    }

    @Test
    public void avatarShowsIconPlaceholderOrInitial() {
        AvatarView avatar = new AvatarView(app);
        // An absent package with user 1 shows the image layout and the main account title.
        avatar.setPackageAndUser("com.example.absent", null, 1);
        assertEquals(View.VISIBLE, avatar.findViewById(R.id.avatar_image).getVisibility());
        assertEquals(app.getString(R.string.account_main_title),
                ((TextView) avatar.findViewById(R.id.avatar_title)).getText().toString());

        String pkg = "com.example.avatar";
        installClonedApp(pkg);
        // An installed package with user 2 and no name shows the empty layout and the clone title.
        avatar.setPackageAndUser(pkg, null, 2);
        assertEquals(View.VISIBLE, avatar.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(app.getString(R.string.account_clone_title),
                ((TextView) avatar.findViewById(R.id.avatar_title)).getText().toString());

        // With a name, the letter layout shows its first character upper-cased, and the title is
        // the part before "@".
        avatar.setPackageAndUser(pkg, "alice@example.com", 2);
        assertEquals(View.VISIBLE, avatar.findViewById(R.id.letter_layout).getVisibility());
        assertEquals("A", ((TextView) avatar.findViewById(R.id.letter_text)).getText().toString());
        assertEquals("alice", ((TextView) avatar.findViewById(R.id.avatar_title)).getText().toString());
    }
}
