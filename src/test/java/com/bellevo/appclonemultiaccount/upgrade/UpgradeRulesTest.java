package com.bellevo.appclonemultiaccount.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.bellevo.appclonemultiaccount.upgrade.download.DownloadBean;
import com.bellevo.appclonemultiaccount.upgrade.download.IDownloadState;
import com.bellevo.appclonemultiaccount.upgrade.pref.CommonPreferencesManager;
import com.bellevo.appclonemultiaccount.upgrade.ui.UpgradeDialogWrapper;
import com.talvalia.support.util.Md5Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpgradeRulesTest {

    @Test
    public void onlyWaitDownloadingAndStopCountAsDownloading() {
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
        assertFalse(wrapper.shouldShowUpgradeDialog());
        UpgradeJobsTest.writeSettings(1000, 2000, 24);
        assertFalse(wrapper.shouldShowUpgradeDialog());
        // 720 hours (30 days) would overflow an int of millis.
        UpgradeJobsTest.writeSettings(0, 2000, 720);
        long day = 24 * 3600000L;
        CommonPreferencesManager.getInstance().setLastUpgradeDialogShowTime(System.currentTimeMillis() - 25 * day);
        assertFalse(wrapper.shouldShowUpgradeDialog());
        CommonPreferencesManager.getInstance().setLastUpgradeDialogShowTime(System.currentTimeMillis() - 31 * day);
        assertTrue(wrapper.shouldShowUpgradeDialog());
    }

    @Test
    public void downloadBeanSurvivesAParcel() {
        DownloadBean bean = new DownloadBean(5, "http://127.0.0.1/a.apk", "pkg", "A");
        bean.setState(IDownloadState.STATE_STOP);
        bean.setCurrentSize(10);
        bean.setTotalSize(20);
        bean.setFilePath("/x/a.apk");
        Parcel parcel = Parcel.obtain();
        bean.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        DownloadBean copy = DownloadBean.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(5, copy.getId());
        assertEquals("http://127.0.0.1/a.apk", copy.getUrl());
        assertEquals("pkg", copy.getPkgName());
        assertEquals("A", copy.getTitle());
        assertEquals("/x/a.apk", copy.getFilePath());
        assertEquals(IDownloadState.STATE_STOP, copy.getState());
        assertEquals(10, copy.getCurrentSize());
        assertEquals(20, copy.getTotalSize());
    }

    @Test
    public void md5MatchesTheKnownDigest() throws Exception {
        File file = File.createTempFile("md5", ".bin");
        Files.write(file.toPath(), "abc".getBytes("US-ASCII"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.getFileMd5(file));
        file.delete();
    }
}
