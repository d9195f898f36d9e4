/*
 * Robolectric tests that run each home-screen job end to end: the intro pager, the clone grid,
 * cloning and launching an app, adding one from the more-apps list, removing clones, the title-bar
 * buttons and the first-run tutorial. The helpers fake the device. installApp registers a package
 * with a launcher activity in the shadow package manager. installClone also registers it with
 * PluginManager and SettingsUtils. startHome builds HomeActivity and waits for its loader threads.
 * Robolectric only records started activities, so each test pops the recorded intent and builds
 * the next screen from it by hand. The static helpers are shared with HomeRulesTest.
 */
package com.bellevo.appclonemultiaccount;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bellevo.appclonemultiaccount.model.PackageItem;
import com.bellevo.appclonemultiaccount.ui.activity.PackageListActivity;
import com.bellevo.appclonemultiaccount.ui.activity.PluginInstallActivity;
import com.bellevo.appclonemultiaccount.ui.activity.PluginLoadActivity;
import com.bellevo.appclonemultiaccount.ui.activity.PluginRemoveActivity;
import com.bellevo.appclonemultiaccount.ui.activity.WelcomeActivity;
import com.bellevo.appclonemultiaccount.ui.fragment.CloneAppFragment;
import com.bellevo.appclonemultiaccount.ui.widget.CustomViewPager;
import com.bellevo.appclonemultiaccount.ui.widget.NonScrollableGridView;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;
import com.talvalia.helper.IntentHelper;
import com.talvalia.sandbox.pm.PluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the home screen, each run through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeJobsTest {
    /**
     * Package names the grid tests treat as config apps, which are listed in the grid even before
     * they are cloned.
     */
    static final String WHATSAPP = "com.whatsapp", TELEGRAM = "org.telegram.messenger";
    /**
     * Action of the broadcast that the cloning test counts for the launched package.
     */
    static final String REFRESH = "com.secondaccount.intent.action.RefreshApp";
    final Application app = RuntimeEnvironment.getApplication();

    /** A user app on the device with a launcher activity. */
    static void installApp(String pkg, String label) {
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        ApplicationInfo ai = info.applicationInfo = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        // The same path that installClone hands to PluginManager.
        ai.sourceDir = "/data/app/" + pkg + "/base.apk";
        spm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // A launcher filter on pkg.Main makes launcher queries find the app; that activity is also
        // the one the clone later starts.
        spm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, filter);
    }

    /**
     * Marks the app as cloned in both places the tests check: PluginManager's package list and the
     * installed flag in SettingsUtils.
     */
    static void installClone(String pkg, String label) {
        installApp(pkg, label);
        PluginManager.getInstance().installPackage(pkg, "/data/app/" + pkg + "/base.apk");
        SettingsUtils.setPluginInstalled(pkg, true);
    }

    /**
     * Runs the main-looper tasks that fall due within the given time and advances the fake clock;
     * idle(0) runs only what is due now.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts Home and waits for the fragments' loader threads. */
    static ActivityController<HomeActivity> startHome() throws InterruptedException {
        // Threads that were alive before the build are remembered, so that only the threads Home
        // starts are waited for.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        // For each new thread that has a default "Thread-" name, alternates looper passes with 20
        // ms joins for up to 500 rounds, about 10 s. A loader that posts back to the main thread
        // can therefore finish. Threads with other names are not waited for.
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (int i = 0; i < 500 && !before.contains(t) && t.getName().startsWith("Thread-") && t.isAlive(); i++) {
                idle(0);
                t.join(20);
            }
        // Delivers whatever the last loader posted.
        idle(0);
        return c;
    }

    static NonScrollableGridView grid(Activity home) {
        return (NonScrollableGridView) home.findViewById(R.id.grid_apps);
    }

    /** Labels of the apps in the clone grid, in order. */
    static List<String> gridLabels(Activity home) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid(home).getAdapter().getCount(); i++) {
            Object item = grid(home).getAdapter().getItem(i);
            // The adapter pads its list with null items, which are skipped here, so the result
            // holds only real apps.
            if (item != null) labels.add(((PackageItem) item).mLabel.toString());
        }
        return labels;
    }

    static View cell(Activity home, int position) {
        // Builds a fresh cell without a recycled view, so the marks reflect the adapter's current
        // data.
        return grid(home).getAdapter().getView(position, null, grid(home));
    }

    static void runInstall(Intent intent) {
        assertEquals(PluginInstallActivity.class.getName(), intent.getComponent().getClassName());
        Activity install = Robolectric.buildActivity(PluginInstallActivity.class, intent).setup().get();
        idle(0);
        // The install screen must do all its work during setup and one looper pass, then finish.
        assertTrue(install.isFinishing());
    }

    int broadcasts(String action, String pkg) {
        int n = 0;
        // Counts every broadcast sent so far in the test, so the totals add up across all the
        // steps of a test.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()) && pkg.equals(intent.getStringExtra("key_appclone_package_name"))) n++;
        return n;
    }

    @Test
    public void firstRunShowsThreePagesWithDotsAndSwipingPastTheLastOpensHome() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        LinearLayout dots = (LinearLayout) welcome.findViewById(R.id.dots_container);
        CustomViewPager pager = (CustomViewPager) welcome.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        // Jumps straight to the last of the three pages.
        pager.setCurrentItem(2, false);
        // A drag from x 300 to x 100 within 10 ms is a leftward swipe past the last page, which
        // makes the intro start Home and finish.
        pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        pager.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(HomeActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void cloneGridShowsRecommendedThenClonedAppsWithMarksPaddedTo20() throws Exception {
        // Sets up a config app that is not cloned, a locked clone, an unlocked clone, and a plain
        // app that is neither.
        installApp(WHATSAPP, "WhatsApp");
        installClone(TELEGRAM, "Telegram");
        SettingsUtils.setFloatWindowLocked(TELEGRAM, true);
        installClone("com.example.notes", "Notes");
        installApp("com.example.other", "Other");
        HomeActivity home = startHome().get();
        // Three real apps followed by null padding make 20 items.
        assertEquals(20, grid(home).getAdapter().getCount());
        assertEquals(Arrays.asList("WhatsApp", "Telegram", "Notes"), gridLabels(home));
        // Expected paw-print and lock visibility per cell: the uncloned app shows neither, the
        // locked clone shows both, and the other clone shows only the paw print.
        int[][] marks = {{View.INVISIBLE, View.INVISIBLE}, {View.VISIBLE, View.VISIBLE}, {View.VISIBLE, View.INVISIBLE}};
        for (int i = 0; i < 3; i++) {
            View cell = cell(home, i);
            assertEquals(marks[i][0], cell.findViewById(R.id.img_paw_print).getVisibility());
            assertEquals(marks[i][1], cell.findViewById(R.id.img_lock).getVisibility());
        }
    }

    @Test
    public void tappingAnAppClonesAndLaunchesItAndTappingTheCloneRefreshesOnce() throws Exception {
        installApp(WHATSAPP, "WhatsApp");
        HomeActivity home = startHome().get();
        // The only app is not cloned yet, so tapping its cell asks for a clone.
        grid(home).performItemClick(cell(home, 0), 0, 0);
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(WHATSAPP, install.getStringExtra("key_appclone_package_name"));
        // The same tap also starts a service that is told to monitor this package.
        assertEquals(WHATSAPP, shadowOf(app).getNextStartedService().getStringExtra("add_app_monitor_target"));

        runInstall(install);
        assertTrue(SettingsUtils.isPluginInstalled(WHATSAPP));
        assertTrue(PluginManager.getInstance().isPackageInstalled(WHATSAPP));
        // Installing and launching together send one refresh broadcast.
        assertEquals(1, broadcasts(REFRESH, WHATSAPP));
        Intent load = shadowOf(app).getNextStartedActivity();
        assertEquals(PluginLoadActivity.class.getName(), load.getComponent().getClassName());
        // The loader carries the target intent, which points at the clone's launcher activity.
        assertEquals(WHATSAPP + ".Main", IntentHelper.getTargetIntent(load).getComponent().getClassName());

        // Its endless animations would keep the looper busy forever: stopped, and not made visible.
        PluginLoadActivity loader = Robolectric.buildActivity(PluginLoadActivity.class, load).create().start().resume().get();
        loader.findViewById(R.id.ic_loading).clearAnimation();
        // After one second, the loader has handed over to the target activity.
        idle(1000);
        assertEquals(WHATSAPP + ".Main", shadowOf(loader).getNextStartedActivity().getComponent().getClassName());

        // The cell is now a clone. The two taps together add only one refresh broadcast, taking
        // the total to 2, and the next started activity is the loader again.
        grid(home).performItemClick(cell(home, 0), 0, 0);
        grid(home).performItemClick(cell(home, 0), 0, 0);
        assertEquals(PluginLoadActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, broadcasts(REFRESH, WHATSAPP));
    }

    @Test
    public void addMoreClonesAChosenAppAndHomeShowsItOnReturn() throws Exception {
        installApp("com.example.notes", "Notes");
        ActivityController<HomeActivity> c = startHome();
        HomeActivity home = c.get();
        home.findViewById(R.id.fab_add_monitor).performClick();
        Intent more = shadowOf(home).getNextStartedActivity();
        assertEquals(PackageListActivity.class.getName(), more.getComponent().getClassName());
        // Only the uncloned app that is not a config app is offered in the more-apps list.
        assertEquals(Collections.singletonList("com.example.notes"),
                more.getStringArrayListExtra(CloneAppFragment.KEY_MORE_APP_LIST));

        // Home is paused and stopped, as it would be under the list screen, so the later resume
        // runs its return path.
        c.pause().stop();
        PackageListActivity list = Robolectric.buildActivity(PackageListActivity.class, more).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.list_packages);
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Notes", ((TextView) row.findViewById(R.id.txt_package_label)).getText().toString());
        // Picking the row closes the list and starts the install for that package.
        listView.performItemClick(row, 0, 0);
        assertTrue(list.isFinishing());
        runInstall(shadowOf(list).getNextStartedActivity());

        // On return, Home must show the new clone without being rebuilt.
        c.restart().start().resume();
        assertEquals(Collections.singletonList("Notes"), gridLabels(home));
        assertEquals(View.VISIBLE, cell(home, 0).findViewById(R.id.img_paw_print).getVisibility());
    }

    /** Long-presses the cell and answers PluginRemoveActivity with the given button. */
    static PluginRemoveActivity longPressAndAnswer(HomeActivity home, int position, boolean toggle, int button) {
        // The grid's own long-click listener is called directly; returning true means it consumed
        // the press and opened the remove screen for a result.
        AdapterView.OnItemLongClickListener l = grid(home).getOnItemLongClickListener();
        assertTrue(l.onItemLongClick(grid(home), cell(home, position), position, 0));
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        PluginRemoveActivity remove = Robolectric.buildActivity(PluginRemoveActivity.class, asked.intent).setup().get();
        // Clicks the remove-data row, which flips the dialog's choice about clearing the clone's
        // data.
        if (toggle) remove.findViewById(R.id.layout_remove_data_container).performClick();
        remove.findViewById(button).performClick();
        // Hands the dialog's result back to Home by hand, because Robolectric does not deliver it.
        shadowOf(home).receiveResult(asked.intent, shadowOf(remove).getResultCode(), shadowOf(remove).getResultIntent());
        return remove;
    }

    @Test
    public void cancelKeepsTheClone() throws Exception {
        installClone("com.example.notes", "Notes");
        HomeActivity home = startHome().get();
        // Cancel leaves the clone installed and in the grid.
        longPressAndAnswer(home, 0, false, R.id.button_cancel);
        assertTrue(SettingsUtils.isPluginInstalled("com.example.notes"));
        assertEquals(Collections.singletonList("Notes"), gridLabels(home));
    }

    @Test
    public void removeUninstallsTheCloneAndClearsItsDataOnlyWhenAsked() throws Exception {
        installClone("com.example.a", "A");
        installClone("com.example.b", "B");
        // A is locked, so its remove dialog warns that it is locked.
        SettingsUtils.setFloatWindowLocked("com.example.a", true);
        for (String pkg : new String[] {"com.example.a", "com.example.b"}) {
            // A file in each clone's data folder shows afterwards whose data was cleared.
            assertTrue(new File(PluginManager.getInstance().getDataDir(pkg), "data.db").createNewFile());
        }
        HomeActivity home = startHome().get();
        // A's position is found by its label rather than assumed.
        int a = gridLabels(home).indexOf("A");
        PluginRemoveActivity remove = longPressAndAnswer(home, a, false, R.id.button_remove);
        // The remove screen shows as a floating dialog window.
        assertTrue(remove.getWindow().isFloating());
        assertTrue(((TextView) remove.findViewById(R.id.text_window_title)).getText().toString().contains("is locked"));
        // With A gone, B is the only cell, at position 0; this time the remove-data row is
        // clicked.
        longPressAndAnswer(home, 0, true, R.id.button_remove);

        assertEquals(0, gridLabels(home).size());
        // A, removed without touching the row, ends with an empty data folder, while B, whose row
        // was clicked, keeps its file. Clearing is therefore the default, and the click turns it
        // off.
        assertEquals(0, PluginManager.getInstance().getDataDir("com.example.a").list().length);
        assertEquals(1, PluginManager.getInstance().getDataDir("com.example.b").list().length);
        for (String pkg : new String[] {"com.example.a", "com.example.b"}) {
            assertFalse(SettingsUtils.isPluginInstalled(pkg));
            assertFalse(PluginManager.getInstance().isPackageInstalled(pkg));
            // Each removal sends exactly one ClearApp broadcast for its package, whatever the data
            // choice.
            assertEquals(1, broadcasts("com.secondaccount.intent.action.ClearApp", pkg));
        }
    }

    @Test
    public void titleBarOpensSettingsFaqFeedbackAndAbout() throws Exception {
        HomeActivity home = startHome().get();
        // Each button is paired by index with the activity it should open.
        int[] buttons = {R.id.btn_home_settings, R.id.btn_home_faq, R.id.btn_home_feedback, R.id.btn_home_about};
        String[] screens = {"SettingActivity", "FAQActivity", "SuggestionFeedbackActivity", "AboutActivity"};
        for (int i = 0; i < 4; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals("com.bellevo.appclonemultiaccount.ui.activity." + screens[i],
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void addWithNoAdAndTheFirstTutorialShowsOnlyOnce() throws Exception {
        ActivityController<HomeActivity> first = startHome();
        // Lets the first-run work posted to the looper run before the click.
        idle(100);
        first.get().findViewById(R.id.fab_add_monitor).performClick();
        idle(100);
        // The click shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());

        PopupWindow guide = shadowOf(app).getLatestPopupWindow();
        assertNotNull(guide);
        // With no apps installed, the bubble shows the add-button tip.
        assertEquals(app.getString(R.string.tip_txt_add_monitor_fcab),
                ((TextView) guide.getContentView().findViewById(R.id.tutorial_text)).getText().toString());
        assertTrue(SettingsUtils.isFirstGuideShown());
        first.pause().stop().destroy();
        // Destroying Home dismisses the bubble.
        assertFalse(guide.isShowing());

        startHome();
        idle(100);
        // A second Home start opens no new popup, because the first-guide flag is already set.
        assertSame(guide, shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void withAppsAndNoCloneTheFirstTutorialPointsAtTheFirstCell() throws Exception {
        installApp(WHATSAPP, "WhatsApp");
        installApp(TELEGRAM, "Telegram");
        startHome();
        idle(100);
        PopupWindow guide = shadowOf(app).getLatestPopupWindow();
        assertNotNull(guide);
        // With apps to clone and none cloned yet, the bubble shows the install tip instead, and
        // the same first-guide flag is set.
        assertEquals(app.getString(R.string.tip_txt_install_twin_app),
                ((TextView) guide.getContentView().findViewById(R.id.tutorial_text)).getText().toString());
        assertTrue(SettingsUtils.isFirstGuideShown());
    }
}
