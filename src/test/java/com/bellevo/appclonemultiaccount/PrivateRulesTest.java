/*
 * Checks the rules under the private space screens without walking the whole flow. It covers how a
 * drawn pattern becomes a cell string and a stored hash, and how many days the day list holds for
 * each month and year. It also checks how two wheel drags become the month/day answer of the
 * default question. Pattern and wheel input use real touch events, with PrivateJobsTest.draw
 * feeding a bare LockPatternView.
 */
package com.bellevo.appclonemultiaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.bellevo.appclonemultiaccount.ui.activity.AppLockSafeQuestionActivity;
import com.bellevo.appclonemultiaccount.ui.view.LockPatternUtils;
import com.bellevo.appclonemultiaccount.ui.view.LockPatternView;
import com.bellevo.appclonemultiaccount.ui.view.LockPatternView.Cell;
import com.bellevo.appclonemultiaccount.utils.PasswordHasher;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;
import com.onebw.twoaccount.whatsmessage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules beneath the private space: pattern, date lists, wheel answer. */
@RunWith(RobolectricTestRunner.class)
public class PrivateRulesTest {

    @Test
    public void patternIsStoredAsHashAndCheckedAgainstIt() {
        // cellsToString writes each cell as row * 3 + column, so (0,0), (1,1), (2,2) give "048".
        List<Cell> diagonal = Arrays.asList(Cell.of(0, 0), Cell.of(1, 1), Cell.of(2, 2));
        assertEquals("048", LockPatternUtils.cellsToString(diagonal));
        // No pattern has been saved yet at this point, so the check fails.
        assertFalse(LockPatternUtils.checkPattern(diagonal));

        // A drag from corner to corner takes in the middle dot.
        final List<Cell> detected = new ArrayList<>();
        // Laid out at 300×300 so draw's points fall on cell centres 100 px apart.
        LockPatternView view = new LockPatternView(Robolectric.setupActivity(android.app.Activity.class));
        view.layout(0, 0, 300, 300);
        view.setOnPatternListener(new LockPatternView.OnPatternListener() {
            public void onPatternStart() { }
            public void onPatternCleared() { }
            public void onPatternCellAdded(List<Cell> pattern) { }
            public void onPatternDetected(List<Cell> pattern) {
                detected.addAll(pattern);
            }
        });
        // Only cells 0 and 8 are touched; the view fills in cell 4 between them, so the listener
        // receives 0, 4, 8.
        PrivateJobsTest.draw(view, 0, 8);
        LockPatternUtils.savePattern(detected);

        // The stored value is the hash of the cell string, and the private lock password holds the
        // same value.
        assertEquals(LockPatternUtils.hashPattern("048"), SettingsUtils.getLockPattern());
        assertEquals(SettingsUtils.getLockPattern(), SettingsUtils.getPrivateLockPassword());
        assertTrue(LockPatternUtils.checkPattern(diagonal));
        // Order counts: the reversed diagonal is "840" and does not match. An empty list does not
        // match either.
        assertFalse(LockPatternUtils.checkPattern(Arrays.asList(Cell.of(2, 2), Cell.of(1, 1), Cell.of(0, 0))));
        assertFalse(LockPatternUtils.checkPattern(new ArrayList<Cell>()));
    }

    @Test
    public void dayListFollowsMonthAndLeapYears() {
        // Months are 1-based: 1 is January with 31 days, 4 is April with 30.
        AppLockSafeQuestionActivity activity = new AppLockSafeQuestionActivity();
        assertEquals(31, activity.buildDayList(2016, 1).size());
        assertEquals(30, activity.buildDayList(2016, 4).size());
        assertEquals(29, activity.buildDayList(2016, 2).size());
        // Leap years follow the Gregorian rule: 2000 is divisible by 400 and gets 29, while 1900
        // is divisible only by 100 and gets 28.
        assertEquals(29, activity.buildDayList(2000, 2).size());
        assertEquals(28, activity.buildDayList(1900, 2).size());
        assertEquals(28, activity.buildDayList(2015, 2).size());
        // Days are two characters wide, with single digits padded by a leading space: index 6 is "
        // 7" and index 30 is "31".
        assertEquals(" 7", activity.buildDayList(2016, 12).get(6));
        assertEquals("31", activity.buildDayList(2016, 12).get(30));
    }

    @Test
    public void wheelsGiveMonthSlashDayAnswer() {
        AppLockSafeQuestionActivity activity = Robolectric.setupActivity(AppLockSafeQuestionActivity.class);
        View month = activity.findViewById(R.id.month_wheel_view);
        View day = activity.findViewById(R.id.day_wheel_view);
        // June 15 at start; four rows down is February, whose days end at 29.
        float row = 40 * activity.getResources().getDisplayMetrics().density;
        // A row is 40 dp in pixels; dragging down four rows moves the month from 6 to 2.
        drag(month, row * 4);
        // Dragging up 40 rows from day 15 runs past the end and stops at February's last day, 29.
        drag(day, -row * 40);
        // With no question picked, saving uses the default question key and hashes "month/day"
        // without padding, here "2/29".
        activity.findViewById(R.id.bt_save).performClick();

        assertTrue(activity.isFinishing());
        assertTrue(SettingsUtils.isUseDefaultQuestion());
        assertEquals("app_lock_safe_question_zero", SettingsUtils.getQuestionKey());
        assertEquals(PasswordHasher.hash("2/29"), SettingsUtils.getAnswerHash());
    }

    /**
     * DOWN at the wheel's centre, then MOVE and UP both dy away, all at time 0.
     */
    private static void drag(View wheel, float dy) {
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, a == MotionEvent.ACTION_DOWN ? y : y + dy, 0));
        }
    }
}
