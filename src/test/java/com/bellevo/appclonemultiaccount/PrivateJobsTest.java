/*
 * Drives the private space through Robolectric the way a user would: touch strokes drawn onto lock
 * pattern views, clicks on buttons, popups and grid cells, and package broadcasts. It then checks
 * the started intents, toasts, view visibility and the values kept by SettingsUtils. Background
 * work only advances when the main looper is idled, so the delays passed to idle are what let
 * posted work run before each check. Each test sets its own lock, question and guide state through
 * SettingsUtils before opening any screen. The draw helper is also used by PrivateRulesTest to
 * feed a bare pattern view.
 */
package com.bellevo.appclonemultiaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bellevo.appclonemultiaccount.ui.activity.AppLockPasswordActivity;
import com.bellevo.appclonemultiaccount.ui.activity.AppLockSafeQuestionActivity;
import com.bellevo.appclonemultiaccount.ui.activity.PluginInstallActivity;
import com.bellevo.appclonemultiaccount.ui.view.LockPatternUtils;
import com.bellevo.appclonemultiaccount.ui.view.LockPatternView.Cell;
import com.bellevo.appclonemultiaccount.utils.PasswordHasher;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;
import com.onebw.twoaccount.whatsmessage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import com.talvalia.privatealbum.AlbumActivity;

import java.time.Duration;
import java.util.Arrays;

/** The jobs of the private space: set up the lock, unlock, forgot pattern, private apps. */
@RunWith(RobolectricTestRunner.class)
public class PrivateJobsTest {

    /** Draws the cells (0..8, row by row) on a pattern view with one finger. */
    static void draw(View p, int... cells) {
        // Sends cells.length + 1 events, each 10 ms after the one before: DOWN on the first cell,
        // MOVE on each later cell, then UP repeated on the last cell. At least one cell is needed,
        // since the index is clamped to cells.length - 1.
        for (int i = 0; i <= cells.length; i++) {
            int c = cells[Math.min(i, cells.length - 1)];
            // For cells 0, 4: i=0 gives DOWN on 0, i=1 gives MOVE on 4, i=2 gives UP on 4.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // A cell's centre is (column + 0.5) and (row + 0.5) thirds of the view, with column =
            // c % 3 and row = c / 3; cell 5 on a 300×300 view lands at (250, 150). The view must
            // already be laid out, or every point is (0, 0).
            p.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, (c % 3 + 0.5f) * p.getWidth() / 3f, (c / 3 + 0.5f) * p.getHeight() / 3f, 0));
        }
    }

    /**
     * Advances the simulated clock by the span and runs the main-looper tasks that come due;
     * idle(0) runs only what is already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Stores the pattern of cells 0, 1, 2 and 5 (Cell.of takes row, then column), a custom
     * question whose answer hash is of "rex", and marks both the question and password protection
     * as set. Screens opened afterwards therefore ask to unlock instead of setting up a pattern.
     */
    static void setLockAndQuestion() {
        LockPatternUtils.savePattern(Arrays.asList(Cell.of(0, 0), Cell.of(0, 1), Cell.of(0, 2), Cell.of(1, 2)));
        SettingsUtils.setUseDefaultQuestion(false);
        SettingsUtils.setQuestionText("Pet name?");
        SettingsUtils.setAnswerHash(PasswordHasher.hash("rex"));
        SettingsUtils.setQuestionConfigured(true);
        SettingsUtils.setPasswordProtected(true);
    }

    /** Home, on its private page, once the private apps have loaded in the background. */
    static HomeActivity openPrivatePage() throws InterruptedException {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.findViewById(R.id.tab_home_private).performClick();
        GridView grid = (GridView) home.findViewById(R.id.gridview_private_app);
        // The private apps load off the main thread, so each round pairs a real sleep, which lets
        // that thread run, with a looper idle, which delivers its result. The wait stops once the
        // first cell shows a visible title, or after 200 rounds.
        for (int i = 0; i < 200 && cellTitle(grid, 0).isEmpty(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        // Gives half a second of simulated time to work posted after the load.
        idle(500);
        // Frames finish the pager's scroll; the tutorial starts once it has settled.
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager_home);
        pager.computeScroll();
        pager.computeScroll();
        idle(0);
        return home;
    }

    /**
     * Returns "" when the cell isn't laid out, has no title view or hides its title; this is how
     * the blank padding cells read.
     */
    static String cellTitle(GridView grid, int position) {
        View cell = grid.getChildAt(position);
        TextView title = cell == null ? null : (TextView) cell.findViewById(R.id.App_name);
        return title == null || title.getVisibility() != View.VISIBLE ? "" : title.getText().toString();
    }

    /**
     * The popup most recently shown anywhere in the application, such as a tutorial bubble or the
     * question dropdown.
     */
    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Setup path: with no pattern stored and the guide marked shown, the private page opens
     * straight onto the lock view in setup mode.
     */
    @Test
    public void setUpLockFromPrivatePageThenSafetyQuestion() throws Exception {
        // Skips the tutorial, which otherwise comes before the lock.
        SettingsUtils.setPrivateGuideShown(true);
        HomeActivity home = openPrivatePage();
        View lock = home.findViewById(R.id.app_lock_gesture_view);
        View pattern = lock.findViewById(R.id.lockPatternView);
        assertEquals(View.VISIBLE, lock.getVisibility());
        // The same pattern is drawn twice, once to set it and once to confirm it; only then is it
        // saved and the question screen started.
        draw(pattern, 0, 4, 8, 5);
        draw(pattern, 0, 4, 8, 5);
        // Drawn cells 0, 4, 8, 5 are (0,0), (1,1), (2,2), (1,2) as row and column.
        assertTrue(LockPatternUtils.checkPattern(Arrays.asList(Cell.of(0, 0), Cell.of(1, 1), Cell.of(2, 2), Cell.of(1, 2))));
        Intent toQuestion = shadowOf(home).getNextStartedActivity();
        assertEquals(AppLockSafeQuestionActivity.class.getName(), toQuestion.getComponent().getClassName());

        // The question screen is built from the very intent home started, so it gets the same
        // extras.
        Activity question = Robolectric.buildActivity(AppLockSafeQuestionActivity.class, toQuestion).setup().get();
        question.findViewById(R.id.ll_suggest_question_select).performClick();
        // Picks an entry of the suggestion dropdown by its view id; the test then types its own
        // question text.
        latestPopup().getContentView().findViewById(6).performClick();
        // Saving is refused in order: an empty question first, then an empty answer, each with its
        // own toast.
        question.findViewById(R.id.bt_save).performClick();
        assertEquals(question.getString(R.string.please_input_problem), ShadowToast.getTextOfLatestToast());
        ((EditText) question.findViewById(R.id.question)).setText("Pet name?");
        question.findViewById(R.id.bt_save).performClick();
        assertEquals(question.getString(R.string.please_input_answer), ShadowToast.getTextOfLatestToast());
        ((EditText) question.findViewById(R.id.tv_answer)).setText("  Rex  ");
        // The answer is saved trimmed but with its case kept, so "  Rex  " is hashed as "Rex".
        question.findViewById(R.id.bt_save).performClick();

        assertTrue(question.isFinishing());
        assertEquals(PasswordHasher.hash("Rex"), SettingsUtils.getAnswerHash());
        assertEquals("Pet name?", SettingsUtils.getSafeQuestion());
        assertFalse(SettingsUtils.isUseDefaultQuestion());
        assertTrue(SettingsUtils.isSafeQuestionSet());
        assertTrue(SettingsUtils.isPrivateLockSet());
        // Delivering RESULT_OK for the question request is what makes home hide the lock and show
        // the private grid.
        shadowOf(home).receiveResult(toQuestion, Activity.RESULT_OK, null);
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.gridview_private_app).getVisibility());
    }

    /**
     * Unlock path, first on the private page's lock view, then on the stand-alone password screen.
     */
    @Test
    public void unlockWithWrongThenRightPattern() throws Exception {
        setLockAndQuestion();
        SettingsUtils.setPrivateGuideShown(true);
        HomeActivity home = openPrivatePage();
        View lock = home.findViewById(R.id.app_lock_gesture_view);
        // Cells 8, 7, 6 are the bottom row drawn right to left, not the stored pattern.
        draw(lock.findViewById(R.id.lockPatternView), 8, 7, 6);
        assertEquals(home.getString(R.string.private_lock_wrong_pattern),
                ((TextView) lock.findViewById(R.id.lock_hint)).getText().toString());
        // Lets 600 ms of delayed work after the wrong attempt run before the next draw.
        idle(600);
        // Cells 0, 1, 2, 5 match what setLockAndQuestion saved.
        draw(lock.findViewById(R.id.lockPatternView), 0, 1, 2, 5);
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.gridview_private_app).getVisibility());

        Activity activity = Robolectric.setupActivity(AppLockPasswordActivity.class);
        View pattern = activity.findViewById(R.id.lockPatternView);
        TextView hint = (TextView) activity.findViewById(R.id.lock_hint);
        // In normal unlock mode the forgot button is shown; in reset mode it is hidden, as the
        // next test checks.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnForgotPassword).getVisibility());

        draw(pattern, 0, 3, 6, 7);
        assertEquals(activity.getString(R.string.private_lock_wrong_pattern), hint.getText().toString());
        idle(600);
        assertFalse(activity.isFinishing());

        draw(pattern, 0, 1, 2, 5);
        assertTrue(activity.isFinishing());
        // A right pattern closes the screen and returns RESULT_OK to whoever started it.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * Recovery path: forgot button, answer check, then a fresh pattern.
     */
    @Test
    public void forgotPatternAnswersQuestionThenDrawsNewPattern() {
        setLockAndQuestion();
        // A built-in question is shown by its stored key.
        SettingsUtils.setQuestionKey("app_lock_safe_question_one");
        Activity password = Robolectric.setupActivity(AppLockPasswordActivity.class);
        password.findViewById(R.id.btnForgotPassword).performClick();
        Intent toQuestion = shadowOf(password).getNextStartedActivity();
        assertEquals(AppLockSafeQuestionActivity.class.getName(), toQuestion.getComponent().getClassName());
        // With password_reset set, the question screen shows the stored question and checks the
        // answer instead of saving a new one.
        assertTrue(toQuestion.getBooleanExtra("password_reset", false));

        Activity question = Robolectric.buildActivity(AppLockSafeQuestionActivity.class, toQuestion).setup().get();
        assertEquals(question.getString(R.string.app_lock_safe_question_one),
                ((TextView) question.findViewById(R.id.question)).getText().toString());
        assertTrue(question.findViewById(R.id.question).isShown());
        EditText answer = (EditText) question.findViewById(R.id.tv_answer);
        answer.setText("cat");
        question.findViewById(R.id.bt_save).performClick();
        // A wrong answer gives a toast, clears the field and keeps the screen open.
        assertEquals(question.getString(R.string.error_answer), ShadowToast.getTextOfLatestToast());
        assertEquals("", answer.getText().toString());
        assertFalse(question.isFinishing());

        // Matches the hash saved by setLockAndQuestion exactly, lower case included.
        answer.setText("rex");
        question.findViewById(R.id.bt_save).performClick();
        Intent toPassword = shadowOf(question).getNextStartedActivity();
        assertEquals(AppLockPasswordActivity.class.getName(), toPassword.getComponent().getClassName());
        // launch_mode opens the password screen in reset mode, where the forgot button is hidden
        // and a new pattern is drawn and confirmed as in setup.
        assertTrue(toPassword.getBooleanExtra("launch_mode", false));

        Activity reset = Robolectric.buildActivity(AppLockPasswordActivity.class, toPassword).setup().get();
        assertEquals(View.GONE, reset.findViewById(R.id.btnForgotPassword).getVisibility());
        View pattern = reset.findViewById(R.id.lockPatternView);
        draw(pattern, 6, 7, 8);
        draw(pattern, 6, 7, 8);
        assertTrue(reset.isFinishing());
        // The bottom row, cells 6, 7, 8, has replaced the old pattern.
        assertTrue(LockPatternUtils.checkPattern(Arrays.asList(Cell.of(2, 0), Cell.of(2, 1), Cell.of(2, 2))));
    }

    /**
     * Full private-apps path: tutorial, unlock, category grid, browser chooser, cloning, and
     * package updates and removals.
     */
    @Test
    public void privateAppsTutorialChooserAndAlbum() throws Exception {
        // These two packages are the ones the chooser later lists; each gets an apk path and a
        // plain label in the shadow package manager.
        String chrome = "com.android.chrome";
        String firefox = "org.mozilla.firefox";
        for (String pkg : new String[] {chrome, firefox}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
            info.applicationInfo.nonLocalizedLabel = pkg;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        // A lock is set but the guide is not marked shown, so the tutorial comes first.
        setLockAndQuestion();

        // The tutorial walks pages 0, 1 and 2, then hands over to the lock.
        HomeActivity home = openPrivatePage();
        View lock = home.findViewById(R.id.app_lock_gesture_view);
        String[] pages = {home.getString(R.string.tutorial_info_for_browser), home.getString(R.string.tutorial_info_for_album),
                home.getString(R.string.tutorial_info_for_lock)};
        // The lock stays hidden while a bubble is up; a click on the bubble moves on, and idle(0)
        // lets the next bubble show.
        for (int page = 0; page < 3; page++) {
            assertEquals(View.GONE, lock.getVisibility());
            View bubble = latestPopup().getContentView();
            assertEquals(pages[page], ((TextView) bubble.findViewById(R.id.tutorial_text)).getText().toString());
            bubble.performClick();
            idle(0);
        }
        assertTrue(SettingsUtils.isPrivateGuideShown());
        assertEquals(View.VISIBLE, lock.getVisibility());
        // Unlocks with the stored pattern so the grid can be tapped.
        draw(lock.findViewById(R.id.lockPatternView), 0, 1, 2, 5);
        idle(100);

        // Two categories, padded with blank cells to 20.
        GridView grid = (GridView) home.findViewById(R.id.gridview_private_app);
        // Only positions 0 and 1 hold categories; positions 2 to 19 are blank.
        assertEquals(20, grid.getAdapter().getCount());
        assertEquals(home.getString(R.string.item_private_browser_name), cellTitle(grid, 0));
        assertEquals(home.getString(R.string.item_private_album_name), cellTitle(grid, 1));
        assertEquals("", cellTitle(grid, 2));

        // The chooser lists the installed browsers. The second is checked, then uninstalled:
        // confirming the shorter list with that row still checked starts nothing.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ListView apps = (ListView) dialog.findViewById(R.id.app_radio_choice_layout);
        assertEquals(2, apps.getAdapter().getCount());
        // Checks row 1, the second package; cancel closes the dialog without starting anything.
        apps.performItemClick(null, 1, 1);
        dialog.findViewById(R.id.list_dialog_cancel).performClick();
        // After this removal broadcast the chooser is rebuilt with a single row.
        home.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + firefox)));
        idle(0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        dialog = ShadowDialog.getLatestDialog();
        apps = (ListView) dialog.findViewById(R.id.app_radio_choice_layout);
        assertEquals(1, apps.getAdapter().getCount());
        // The check still points at a row that is gone, so confirming starts no activity.
        dialog.findViewById(R.id.list_dialog_confirm).performClick();
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        // Checking the browser and confirming clones it as private.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        dialog = ShadowDialog.getLatestDialog();
        ((ListView) dialog.findViewById(R.id.app_radio_choice_layout)).performItemClick(null, 0, 0);
        // Row 0 is now checked; confirming dismisses the dialog and starts the clone install for
        // that package.
        dialog.findViewById(R.id.list_dialog_confirm).performClick();
        assertFalse(dialog.isShowing());
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(PluginInstallActivity.class.getName(), install.getComponent().getClassName());
        assertEquals(chrome, install.getStringExtra("key_appclone_package_name"));
        // extra_private_app asks for the clone to be a private app.
        assertTrue(install.getBooleanExtra("extra_private_app", false));
        // Running the install screen, then 100 ms of looper time, is what records the package as
        // marked.
        Robolectric.buildActivity(PluginInstallActivity.class, install).setup();
        idle(100);
        assertTrue(SettingsUtils.isAppMarked(chrome));
        // Now the browser is the category's default and a tap launches it.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // With a marked package, the browser cell launches it directly instead of opening the
        // chooser.
        assertTrue(SettingsUtils.hasLaunched(chrome));

        // Cell 1, the album category, opens AlbumActivity.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(AlbumActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // An update removes and adds the browser again; it stays private.
        for (String action : new String[] {Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED}) {
            // EXTRA_REPLACING is true on both broadcasts, marking an update, so the mark is kept.
            home.sendBroadcast(new Intent(action, Uri.parse("package:" + chrome)).putExtra(Intent.EXTRA_REPLACING, true));
        }
        idle(0);
        assertTrue(SettingsUtils.isAppMarked(chrome));

        // Removing the browser empties the list: a tap shows the no-app bubble.
        home.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + chrome)));
        // A removal without EXTRA_REPLACING clears the mark, leaving the category with no browser.
        idle(0);
        assertFalse(SettingsUtils.isAppMarked(chrome));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(home.getString(R.string.toast_no_privateapp),
                ((TextView) latestPopup().getContentView().findViewById(R.id.tutorial_text)).getText().toString());
    }
}
