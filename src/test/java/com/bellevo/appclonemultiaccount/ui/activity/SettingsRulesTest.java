/*
 * Checks that `LanguageActivity.applyLanguage`, with no language chosen, derives
 * `current_language` from the default Locale and leaves `choose_language` empty.
 * `Locale.setDefault` is process-wide, so the default is restored after each test.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * The rule beneath the language setting: the language follows the system locale while none is
 * chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    /**
     * Captured when the test instance is constructed, before any test changes it.
     */
    private final Locale systemLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(systemLocale);
    }

    @Test
    public void languageFollowsTheSystemLocaleUntilChosen() {
        // zh-HK falls back to TW like zh-TW. en-IN gives EN rather than IN, so the country alone
        // does not decide. Other locales, such as France, give EN.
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
