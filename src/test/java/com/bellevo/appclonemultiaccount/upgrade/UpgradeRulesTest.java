/*
 * Checks two rules of the upgrade feature without any UI: which download states count as
 * downloading, and when the upgrade dialog may show, given the settings file, its version range
 * and the time since the last show.
 */
package com.bellevo.appclonemultiaccount.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bellevo.appclonemultiaccount.upgrade.download.IDownloadState;
import com.bellevo.appclonemultiaccount.upgrade.pref.CommonPreferencesManager;
import com.bellevo.appclonemultiaccount.upgrade.ui.UpgradeDialogWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class UpgradeRulesTest {

    @Test
    public void onlyWaitDownloadingAndStopCountAsDownloading() {
        // Sweeps -1 to 13, so values outside the defined states are also checked to give false
        // from both methods.
        for (int state = -1; state <= 13; state++) {
            boolean expected = state == IDownloadState.STATE_WAIT || state == IDownloadState.STATE_DOWNLOADING
                    || state == IDownloadState.STATE_STOP;
            assertEquals(expected, IDownloadState.isDownloading(state));
            assertEquals(expected, IDownloadState.hasDownloadState(state));
        }
    }

    @Test
    public void dialogRefusesWithoutFileBeforeIntervalAndOutOfRange() throws Exception {
        UpgradeDialogWrapper wrapper = UpgradeDialogWrapper.getInstance();
        // Before any settings file is written, the dialog is refused.
        assertFalse(wrapper.shouldShowUpgradeDialog());
        UpgradeJobsTest.writeSettings(1000, 2000, 24);
        assertFalse(wrapper.shouldShowUpgradeDialog());
        // 720 hours (30 days) would overflow an int of millis.
        UpgradeJobsTest.writeSettings(0, 2000, 720);
        // The long literal keeps 25 × day and 31 × day in long arithmetic. 720 hours is 720 ×
        // 3,600,000 = 2,592,000,000 ms, above Integer.MAX_VALUE of 2,147,483,647.
        long day = 24 * 3600000L;
        CommonPreferencesManager.getInstance().setLastUpgradeDialogShowTime(System.currentTimeMillis() - 25 * day);
        // 25 days falls inside the 30-day interval, so the dialog is refused; 31 days is past it,
        // so the dialog is allowed.
        assertFalse(wrapper.shouldShowUpgradeDialog());
        CommonPreferencesManager.getInstance().setLastUpgradeDialogShowTime(System.currentTimeMillis() - 31 * day);
        assertTrue(wrapper.shouldShowUpgradeDialog());
    }
}
