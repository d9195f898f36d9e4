package com.bellevo.appclonemultiaccount.ui.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bellevo.appclonemultiaccount.utils.SettingsUtils;
import com.onebw.twoaccount.whatsmessage.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * The rules beneath the settings screens: browser mode and option index, and the language that
 * follows the system locale while none is chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    private final Locale systemLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(systemLocale);
    }

    @Test
    public void browserModeMapsToOptionIndexBothWays() {
        int[] modes = {-1, 1, 3, 10};
        String[] labels = {"Standard", "Private", "Incognito", "Incognito, no history"};
        PrivateBrowserSettingActivity activity = Robolectric.setupActivity(PrivateBrowserSettingActivity.class);
        for (int index = 3; index >= 0; index--) {
            SettingsJobsTest.chooseBrowserMode(activity, index);
            assertEquals(modes[index], SettingsUtils.getBrowserMode());

            PrivateBrowserSettingActivity again = Robolectric.setupActivity(PrivateBrowserSettingActivity.class);
            assertEquals(labels[index], subtitle(again));
        }
        // An unknown stored mode shows as the standard option.
        SettingsUtils.setBrowserMode(7);
        PrivateBrowserSettingActivity unknown = Robolectric.setupActivity(PrivateBrowserSettingActivity.class);
        assertEquals("Standard", subtitle(unknown));
    }

    private static String subtitle(PrivateBrowserSettingActivity activity) {
        return SettingsJobsTest.subtitle(activity, R.id.layout_browser_setting_choose_type);
    }

    @Test
    public void languageFollowsTheSystemLocaleUntilChosen() {
        assertFallback(new Locale("zh", "TW"), "TW");
        assertFallback(new Locale("zh", "HK"), "TW");
        assertFallback(new Locale("zh", "CN"), "CN");
        assertFallback(new Locale("hi", "IN"), "IN");
        assertFallback(new Locale("en", "IN"), "EN");
        assertFallback(Locale.FRANCE, "EN");
    }

    private static void assertFallback(Locale system, String expected) {
        Context context = RuntimeEnvironment.getApplication();
        Locale.setDefault(system);
        LanguageActivity.applyLanguage(context, false);
        assertEquals(expected, context.getSharedPreferences("language_setting", 0)
                .getString("current_language", ""));
        assertEquals("", context.getSharedPreferences("language_setting", 0)
                .getString("choose_language", ""));
    }
}
