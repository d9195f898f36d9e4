/*
 * Shows a four-row language picker and applies the chosen locale to the app's resources. A row
 * click stores its code under both "choose_language" and "current_language", sends the refresh
 * broadcast, restarts the secondary-account service, and then calls the static applyLanguage.
 * applyLanguage reads the stored choice, sets the Configuration locale, ticks the matching row
 * and, when asked, relaunches the home screen. With no choice stored, applyLanguage derives one
 * from the system locale and writes only "current_language". Tapping the row that is already
 * current just closes the screen.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.onebw.twoaccount.whatsmessage.R;
import com.bellevo.appclonemultiaccount.HomeActivity;
import com.bellevo.appclonemultiaccount.service.SecondaryAccountService;
import com.bellevo.appclonemultiaccount.utils.LogUtils2;

import java.util.Locale;

/**
 * Lets the user pick one of four app languages ("EN", "CN", "TW", "IN"), stored in the
 * "language_setting" preferences. The check icons are static so the static applyLanguage can
 * update them. They stay null until this activity's onCreate has run in the process, and are
 * dropped again when that activity is destroyed.
 */
public class LanguageActivity extends BasicActivity {
    public static final String TAG = LogUtils2.makeTag(LanguageActivity.class);
    private static ImageView enCheckIcon;
    private static ImageView cnCheckIcon;
    private static ImageView twCheckIcon;
    private static ImageView inCheckIcon;
    /**
     * Opened in onCreate; the click handlers read "current_language" from it to decide whether to
     * switch languages or just close.
     */
    private SharedPreferences languagePrefs;
    private RelativeLayout enLayout;
    private RelativeLayout cnLayout;
    private RelativeLayout twLayout;
    private RelativeLayout inLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_language;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // applyLanguage opens the same file with the same mode.
        this.languagePrefs = getApplicationContext().getSharedPreferences("language_setting", Context.MODE_MULTI_PROCESS);
        ((RelativeLayout) findViewById(R.id.title_bar_layout)).findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                LanguageActivity.this.finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.language);
        this.enLayout = (RelativeLayout) findViewById(R.id.english);
        this.cnLayout = (RelativeLayout) findViewById(R.id.chinese);
        this.twLayout = (RelativeLayout) findViewById(R.id.chinese_tw);
        this.inLayout = (RelativeLayout) findViewById(R.id.indian);
        // Assigned before the applyLanguage call below, so that call finds all four icons non-null
        // and ticks the current row.
        enCheckIcon = (ImageView) findViewById(R.id.en_check_icon);
        cnCheckIcon = (ImageView) findViewById(R.id.cn_check_icon);
        twCheckIcon = (ImageView) findViewById(R.id.tw_check_icon);
        inCheckIcon = (ImageView) findViewById(R.id.in_check_icon);
        // With needStart false this call only applies the locale and the tick marks when the
        // screen opens; it never starts HomeActivity.
        applyLanguage(getApplicationContext(), false);
        this.enLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Compares against current_language, not choose_language, so a language derived
                // from the system (which sets only current_language) also counts as current.
                // Example: system zh-CN with no stored choice yields "CN", so tapping Chinese just
                // finishes.
                if (!LanguageActivity.this.languagePrefs.getString("current_language", "").equals("EN")) {
                    // commit writes synchronously, so applyLanguage, which reads choose_language,
                    // sees the new code at once.
                    LanguageActivity.this.languagePrefs.edit().putString("choose_language", "EN").putString("current_language", "EN").commit();
                    LanguageActivity.this.notifyLanguageChanged();
                    LanguageActivity.applyLanguage(LanguageActivity.this.getApplicationContext(), true);
                    return;
                }
                LanguageActivity.this.finish();
            }
        });
        // Same flow as the English row with "CN"; the four handlers differ only in their code
        // string.
        this.cnLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!LanguageActivity.this.languagePrefs.getString("current_language", "").equals("CN")) {
                    LanguageActivity.this.languagePrefs.edit().putString("choose_language", "CN").putString("current_language", "CN").commit();
                    LanguageActivity.this.notifyLanguageChanged();
                    LanguageActivity.applyLanguage(LanguageActivity.this.getApplicationContext(), true);
                    return;
                }
                LanguageActivity.this.finish();
            }
        });
        this.twLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!LanguageActivity.this.languagePrefs.getString("current_language", "").equals("TW")) {
                    LanguageActivity.this.languagePrefs.edit().putString("choose_language", "TW").putString("current_language", "TW").commit();
                    LanguageActivity.this.notifyLanguageChanged();
                    LanguageActivity.applyLanguage(LanguageActivity.this.getApplicationContext(), true);
                    return;
                }
                LanguageActivity.this.finish();
            }
        });
        this.inLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!LanguageActivity.this.languagePrefs.getString("current_language", "").equals("IN")) {
                    LanguageActivity.this.languagePrefs.edit().putString("choose_language", "IN").putString("current_language", "IN").commit();
                    LanguageActivity.this.notifyLanguageChanged();
                    LanguageActivity.applyLanguage(LanguageActivity.this.getApplicationContext(), true);
                    return;
                }
                LanguageActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared static icons only if they were found in this instance. A newer
        // LanguageActivity may already have replaced them, and nulling those would stop
        // applyLanguage from updating its ticks.
        if (enCheckIcon != null && enCheckIcon.getContext() == this) {
            enCheckIcon = cnCheckIcon = twCheckIcon = inCheckIcon = null;
        }
    }

    /**
     * Mutates the Configuration object returned by context's resources in place, then pushes it
     * back with updateConfiguration. The icons are touched only while all four are set. needStart
     * is true only from row clicks.
     */
    public static void applyLanguage(Context context, boolean needStart) {
        // Stays -1 when the code matches none of the four cases, and the second switch then leaves
        // all icons untouched.
        int checkedIndex = -1;
        SharedPreferences preferences = context.getSharedPreferences("language_setting", Context.MODE_MULTI_PROCESS);
        String newLanguage = preferences.getString("choose_language", "");
        Configuration conf = context.getResources().getConfiguration();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Country of the locale in effect before this call, read before setLocale changes conf;
        // the final relaunch check compares it with the language code.
        String country = conf.locale.getCountry();
        // An empty or unrecognised choose_language falls to the default branch.
        switch (newLanguage) {
            case "EN":
                conf.setLocale(Locale.ENGLISH);
                break;
            case "CN":
                conf.setLocale(Locale.SIMPLIFIED_CHINESE);
                break;
            case "TW":
                conf.setLocale(Locale.TRADITIONAL_CHINESE);
                break;
            case "IN":
                // Hindi in India; Locale has no constant for it.
                conf.setLocale(new Locale("hi", "IN"));
                break;
            default:
                // No explicit choice yet: follow the system locale
                String sysCountry = Locale.getDefault().getCountry();
                String sysLanguage = Locale.getDefault().getLanguage();
                // Trace: country TW or HK skips this block and gets Traditional Chinese; CN gets
                // Simplified; IN with language "hi" gets Hindi; anything else, including en-IN,
                // gets English.
                if (!sysCountry.equals("TW") && !sysCountry.equals("HK")) {
                    if (sysCountry.equals("CN")) {
                        conf.setLocale(Locale.SIMPLIFIED_CHINESE);
                        // Only current_language is written, so choose_language stays empty and the
                        // next call derives the language from the system again.
                        preferences.edit().putString("current_language", "CN").commit();
                        break;
                    }
                    if (sysCountry.equals("IN") && sysLanguage.equals("hi")) {
                        conf.setLocale(new Locale("hi", "IN"));
                        preferences.edit().putString("current_language", "IN").commit();
                        break;
                    }
                    conf.setLocale(Locale.ENGLISH);
                    preferences.edit().putString("current_language", "EN").commit();
                    break;
                }
                conf.setLocale(Locale.TRADITIONAL_CHINESE);
                preferences.edit().putString("current_language", "TW").commit();
                break;
        }
        // An explicit choice wins; otherwise the value just derived in the default branch is used.
        // Example: empty choice and system en-US give "EN".
        String currentLanguage = preferences.getString("choose_language", "").equals("") ? preferences.getString("current_language", "") : preferences.getString("choose_language", "");
        // All four icons are set only after LanguageActivity's onCreate has run and before it is
        // destroyed; otherwise just the locale is applied.
        if (!(enCheckIcon == null || cnCheckIcon == null || twCheckIcon == null || inCheckIcon == null)) {
            switch (currentLanguage) {
                case "CN":
                    checkedIndex = 1;
                    break;
                case "EN":
                    checkedIndex = 0;
                    break;
                case "IN":
                    checkedIndex = 3;
                    break;
                case "TW":
                    checkedIndex = 2;
                    break;
            }
            // Exactly one icon becomes VISIBLE; the rest become INVISIBLE and keep their space in
            // the layout.
            switch (checkedIndex) {
                case 0:
                    enCheckIcon.setVisibility(View.VISIBLE);
                    cnCheckIcon.setVisibility(View.INVISIBLE);
                    twCheckIcon.setVisibility(View.INVISIBLE);
                    inCheckIcon.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    cnCheckIcon.setVisibility(View.VISIBLE);
                    enCheckIcon.setVisibility(View.INVISIBLE);
                    twCheckIcon.setVisibility(View.INVISIBLE);
                    inCheckIcon.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    twCheckIcon.setVisibility(View.VISIBLE);
                    cnCheckIcon.setVisibility(View.INVISIBLE);
                    enCheckIcon.setVisibility(View.INVISIBLE);
                    inCheckIcon.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    inCheckIcon.setVisibility(View.VISIBLE);
                    enCheckIcon.setVisibility(View.INVISIBLE);
                    cnCheckIcon.setVisibility(View.INVISIBLE);
                    twCheckIcon.setVisibility(View.INVISIBLE);
                    break;
            }
        }
        // Strings loaded from these resources afterwards use the new locale.
        context.getResources().updateConfiguration(conf, dm);
        // Compares the stored language code with the old locale's country code. Example: choice
        // "TW" over a previous zh-TW locale gives "TW" == "TW", so there is no relaunch; over
        // en-US, "TW" != "US" and HomeActivity starts.
        if (!currentLanguage.equals(country) && needStart) {
            startHomeActivity(context);
        }
    }

    /**
     * NEW_TASK is needed because callers pass the application context, not an activity.
     */
    private static void startHomeActivity(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        // CLEAR_TOP finishes any activities above an existing HomeActivity in its task, so screens
        // built under the old locale are removed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void notifyLanguageChanged() {
        // Sends the refresh-all broadcast, then starts SecondaryAccountService with the extra
        // locale_changed set to true.
        sendBroadcast(new Intent("com.secondaccount.intent.action.RefreshAll"));
        Intent intent = new Intent(this, SecondaryAccountService.class);
        intent.putExtra("locale_changed", true);
        startService(intent);
    }
}
