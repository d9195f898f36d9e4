/*
 * Settings screen for two features, the floating window and the notification bar, each with an
 * on/off switch, a row of up to three cloned-app icons with a count, and a link to
 * AppSwitchSettingActivity. The state lives in SettingsUtils: setFloatWindowEnabled and
 * setNotifyBarEnabled write it, swap the switch image and rebuild the icon rows through
 * refreshAppLists, while updateSwitchRow dims or highlights a row. From Lollipop on, turning the
 * floating window on needs usage access; without it the user is sent to the system usage-access
 * settings, and an AppOpsManager watcher turns the feature on once access is granted.
 * setupListeners runs in onCreate and again in every onResume, re-reading the stored state each
 * time. onCreate also loads an interstitial ad, and Back, when the screen was opened from the
 * floating window, asks the controller's handler to show that window again.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.talvalia.common.statistics.Statistics;
import com.onebw.twoaccount.whatsmessage.R;
import com.bellevo.appclonemultiaccount.AppCloneController;
import com.bellevo.appclonemultiaccount.ui.a.DialogManager;
import com.bellevo.appclonemultiaccount.utils.AppContext;
import com.bellevo.appclonemultiaccount.utils.LogUtils2;
import com.bellevo.appclonemultiaccount.utils.PackageUtils;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewSwitchSettingActivity extends BasicActivity{

    public static final String TAG = LogUtils2.makeTag(NewSwitchSettingActivity.class);
    private ImageView floatWindowSwitchIcon;
    private ImageView notifyBarSwitchIcon;
    private TextView floatWindowCountView;
    private ImageView floatWindowStatusIcon;
    private TextView notifyBarCountView;
    /**
     * Typed as Object and cast to AppOpsManager.OnOpChangedListener at each use, always behind a
     * LOLLIPOP check. Non-null once registered; that guards against registering twice and tells
     * onDestroy to unregister.
     */
    private Object appOpsListener;
    /**
     * Set from the key_appclone_package_name extra in onCreate, which replaces the "" default with
     * null when the extra is absent; sent as msg.obj with MSG_SHOW_SHADE on Back.
     */
    private String windowAppName = "";
    /**
     * True only when the key_jump_from_window extra was set; only then does onBackPressed post
     * MSG_SHOW_SHADE.
     */
    private boolean jumpFromWindow = false;

    /**
     * Creates and loads a new interstitial each time onCreate runs. The listener shows it as soon
     * as it reports loaded, and a load failure is ignored.
     */
    private void MyInterstitial() {
        final InterstitialAd mInterstitialAd = new InterstitialAd(this);
        // The ad unit id is written as space-separated binary groups and turned into text by
        // decode.
        mInterstitialAd.setAdUnitId(decode("01100011 01100001 00101101 01100001 01110000 01110000 00101101 01110000 01110101 01100010 00101101 00110001 00111001 00110100 00111000 00110001 00110010 00110011 00110101 00111001 00110101 00110111 00110110 00111000 00111001 00110100 00110000 00101111 00110010 00110001 00111000 00110000 00110111 00110010 00110001 00110011 00110001 00110101"));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() { if (mInterstitialAd.isLoaded()) { mInterstitialAd.show(); } }
            @Override
            public void onAdFailedToLoad(int errorCode) { }
            @Override
            public void onAdOpened() { }
            @Override
            public void onAdLeftApplication() { }
            @Override
            public void onAdClosed() { } });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_new_switch_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyInterstitial();
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.app_name);
        jumpFromWindow = getIntent().getBooleanExtra("key_jump_from_window", false);
        windowAppName = getIntent().getStringExtra("key_appclone_package_name");
        LogUtils2.log(TAG, "mJumpFromWindow=" + jumpFromWindow);
        LogUtils2.log(TAG, "mWindowAppName=" + windowAppName);
        floatWindowSwitchIcon = (ImageView) findViewById(R.id.floatwindow_on_off_switch);
        notifyBarSwitchIcon = (ImageView) findViewById(R.id.notifybar_on_off_switch);
        floatWindowCountView = (TextView) findViewById(R.id.floatwindow_count);
        notifyBarCountView = (TextView) findViewById(R.id.notifybar_count);
        floatWindowStatusIcon = (ImageView) findViewById(R.id.floatwindow_start_icons_layout_icon);
        // Also syncs switches and icon rows to the stored state; onResume calls it again.
        setupListeners();
    }

    // Turns space-separated groups of 8 binary digits into an ASCII string
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String decode(String s) {
        // Input with k groups has 9k-1 characters (k groups of 8 plus k-1 spaces), so (length+1)/9
        // gives k. Example: 3 groups are 26 characters, and (26+1)/9 = 3.
        int n = (s.length() + 1) / 9;
        byte[] b = new byte[n];
        int start = 0;
        // Each match is 8 binary digits followed by a space or the end of input.
        Pattern p = Pattern.compile("([01]{8})(?: |$)");
        Matcher m = p.matcher(s);
        int i = 0;
        while (m.find()) {
            // A match must start exactly where the previous one ended, so any stray character
            // between groups throws IllegalArgumentException.
            if (m.start() != start) {
                throw new IllegalArgumentException();
            }
            // parseInt with radix 2 gives a value from 0 to 255; the byte cast keeps its low 8
            // bits.
            b[i++] = (byte) Integer.parseInt(m.group(1), 2);
            start = m.end();
        }
        // Rejects leftover characters after the last full group.
        if (start != s.length()) {
            throw new IllegalArgumentException();
        }
        // Bytes above 127 are not valid US-ASCII and become the charset's replacement character.
        return new String(b, StandardCharsets.US_ASCII);
    }

    /**
     * Wires both switch rows and both app-list links, registers the usage-access watcher once, and
     * then syncs the UI. setOnClickListener replaces any earlier listener, so the repeated calls
     * from onResume don't stack click handlers.
     */
    private void setupListeners() {
        LinearLayout floatWindowSwitchLayout = (LinearLayout) findViewById(R.id.floatwindow_switch_layout);
        LinearLayout notifyBarSwitchLayout = (LinearLayout) findViewById(R.id.notifybar_switch_layout);
        floatWindowSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> map = new HashMap<>();
                // Event values as set in this class: key 1 is this switch, 2 the notification
                // switch, 3 and 4 the two app-list links; status 2 when turned off, 1 otherwise, 0
                // for a link.
                map.put("key", "1");
                if (SettingsUtils.isFloatWindowOn()) {
                    setFloatWindowEnabled(false);
                    map.put("status", "2");
                } else {
                    // Below Lollipop the switch turns on directly; from Lollipop it also needs
                    // usage access.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (AppContext.hasUsageAccess()) {
                            setFloatWindowEnabled(true);
                        } else {
                            LogUtils2.log(TAG, "disable -> enable | above API 21 | usage access off : guide user to enable permission");
                            try {
                                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                intent.putExtra("cmsh_cmx_extra_instance",true);
                                SettingsUtils.putBoolean("key_dialog_to_usage_stat", true);
                                startActivity(intent);
                                // The guide is posted 400 ms after the settings screen is
                                // launched, on a Handler bound to the main thread.
                                new android.os.Handler().postDelayed(
                                        new Runnable() {
                                            public void run() {
                                                AppContext.showUsageAccessGuide();
                                            }
                                        },
                                        400);
                            } catch (ActivityNotFoundException e) {
                                LogUtils2.log(TAG, "not found usage access setting activity");
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        setFloatWindowEnabled(true);
                    }
                    // Status "1" is logged on both paths, including the one that only opens the
                    // usage-access settings.
                    map.put("status", "1");
                }
                // Recolors the row from the stored state, whichever branch ran.
                updateSwitchRow(R.id.applist_onfloat_layout);
                Statistics.logEvent("multiapplock_switch_set", map);
            }
        });
        findViewById(R.id.floatwindow_start_icons_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewSwitchSettingActivity.this, AppSwitchSettingActivity.class);
                intent.putExtra("key_startup_type", "float_win");
                // CLEAR_TOP reuses an AppSwitchSettingActivity already in the task and closes
                // anything above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                HashMap<String, String> map = new HashMap<>();
                map.put("key", "3");
                map.put("status", "0");
                Statistics.logEvent("multiapplock_switch_set", map);
            }
        });
        // Register the usage access watcher only once, so it is not leaked on every resume
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && appOpsListener == null) {
            // Uses the application context and this app's own package name; both are captured by
            // the callback below.
            final AppOpsManager appOps = (AppOpsManager) AppContext.getContext().getSystemService("appops");
            final String packageName = AppContext.getContext().getPackageName();
            appOpsListener = new AppOpsManager.OnOpChangedListener() {
                public void onOpChanged(String op, String pkg) {
                    LogUtils2.log(TAG, "op=" + op + " pkg=" + pkg);
                    // Only changes reported for this app's package are acted on.
                    if (packageName.equals(pkg)) {
                        if (AppContext.hasUsageAccess()) {
                            // Granting access turns the floating window on even though this
                            // screen's switch was not tapped again.
                            SettingsUtils.setFloatWindowOn(true);
                            SettingsUtils.putBoolean("key_jump_from_cmx", false);
                            // key_guide_to_usage_stat is consumed once: it is cleared, then this
                            // screen is brought back with CLEAR_TOP.
                            if (SettingsUtils.getBoolean("key_guide_to_usage_stat", false)) {
                                SettingsUtils.putBoolean("key_guide_to_usage_stat", false);
                                Intent intent = new Intent(NewSwitchSettingActivity.this, NewSwitchSettingActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }
                    }
                }
            };
            // Watches the usage-stats op for this package until onDestroy calls stopWatchingMode.
            appOps.startWatchingMode("android:get_usage_stats", packageName, (AppOpsManager.OnOpChangedListener) appOpsListener);
        }
        notifyBarSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> map = new HashMap<>();
                map.put("key", "2");
                // The notification bar needs no permission, so the switch just flips the stored
                // state.
                if (SettingsUtils.isNotifyBarOn()) {
                    setNotifyBarEnabled(false);
                    map.put("status", "2");
                } else {
                    setNotifyBarEnabled(true);
                    map.put("status", "1");
                }
                updateSwitchRow(R.id.applist_onnotify_layout);
                Statistics.logEvent("multiapplock_switch_set", map);
            }
        });
        findViewById(R.id.notifybar_start_icons_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewSwitchSettingActivity.this, AppSwitchSettingActivity.class);
                intent.putExtra("key_startup_type", "notify_bar");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                HashMap<String, String> map = new HashMap<>();
                map.put("key", "4");
                map.put("status", "0");
                Statistics.logEvent("multiapplock_switch_set", map);
            }
        });
        // Rebuilds the icon rows, reapplies both stored switch states, then recolors both rows.
        // setNotifyBarEnabled sends RefreshAll or ClearAll every time this runs.
        refreshAppLists();
        setFloatWindowEnabled(SettingsUtils.isFloatWindowOn());
        setNotifyBarEnabled(SettingsUtils.isNotifyBarOn());
        updateSwitchRow(R.id.applist_onfloat_layout);
        updateSwitchRow(R.id.applist_onnotify_layout);
    }

    /**
     * Walks the cloned packages once, adding up to three icons per feature and counting every app
     * that has the feature. An app in both features appears in both rows, sharing one bitmap and
     * one LayoutParams. Example: five floating-window apps give three icons and a count of 5.
     */
    private void refreshAppLists() {
        LinearLayout floatWindowIconsLayout = (LinearLayout) findViewById(R.id.floatwindow_icons_layout);
        LinearLayout notifyBarIconsLayout = (LinearLayout) findViewById(R.id.notifybar_icons_layout);
        int notifyCount = 0;
        int floatCount = 0;
        // Old icons are removed first because this runs on every toggle and resume.
        floatWindowIconsLayout.removeAllViews();
        notifyBarIconsLayout.removeAllViews();
        for (String pkgName : SettingsUtils.getClonedPackages()) {
            if (SettingsUtils.isNotifyBarApp(pkgName) || SettingsUtils.isFloatWindowApp(pkgName)) {
                // The icon is loaded only for apps in at least one feature, at the dimen width.
                Bitmap bitmap = PackageUtils.getAppIcon(pkgName, (int) getResources().getDimension(R.dimen.applist_single_icon_width));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.applist_single_icon_width), (int) getResources().getDimension(R.dimen.applist_single_icon_width));
                lp.leftMargin = 0;
                lp.rightMargin = AppContext.dpToPx(NewSwitchSettingActivity.this, 12.0f);
                if (SettingsUtils.isFloatWindowApp(pkgName)) {
                    if (floatCount < 3) {
                        ImageView floatWinIcon = new ImageView(this);
                        floatWinIcon.setImageBitmap(bitmap);
                        floatWinIcon.setLayoutParams(lp);
                        floatWindowIconsLayout.addView(floatWinIcon);
                    }
                    floatCount++;
                }
                if (SettingsUtils.isNotifyBarApp(pkgName)) {
                    if (notifyCount < 3) {
                        ImageView notifyBarIcon = new ImageView(this);
                        notifyBarIcon.setImageBitmap(bitmap);
                        notifyBarIcon.setLayoutParams(lp);
                        notifyBarIconsLayout.addView(notifyBarIcon);
                    }
                    notifyCount++;
                }
            }
        }
        // The string resource is a format pattern that takes the count; counts above 3 get a
        // leading "..." to show that some icons are hidden.
        String floatCountTxt = String.format(getResources().getString(R.string.setting_item_applist_onfloat_count), floatCount);
        if (floatCount > 3) {
            floatCountTxt = "..." + floatCountTxt;
        }
        floatWindowCountView.setText(floatCountTxt);
        String notifyCountTxt = String.format(getResources().getString(R.string.setting_item_applist_onnotify_count), notifyCount);
        if (notifyCount > 3) {
            notifyCountTxt = "..." + notifyCountTxt;
        }
        notifyBarCountView.setText(notifyCountTxt);
    }

    /**
     * resId picks the row, the float layout id or the notify layout id; any other id returns
     * without changes. Enabled rows get the "on" background at full opacity; disabled rows get the
     * "off" background, icons at 0.3 alpha and the count at 0.6.
     */
    private void updateSwitchRow(int resId) {
        LinearLayout iconsLayout;
        TextView countView;
        RelativeLayout floatWinLayout;
        boolean isFuncEnabled = false;
        if (resId == R.id.applist_onfloat_layout) {
            iconsLayout = (LinearLayout) findViewById(R.id.floatwindow_icons_layout);
            floatWinLayout = (RelativeLayout) findViewById(R.id.floatwindow_start_icons_layout);
            countView = (TextView) findViewById(R.id.floatwindow_count);
            isFuncEnabled = SettingsUtils.isFloatWindowOn();
            if (isFuncEnabled) {
                ((ImageView) findViewById(R.id.floatwindow_start_icons_layout_icon)).setImageResource(R.drawable.icon_setting_yellow);
            } else {
                ((ImageView) findViewById(R.id.floatwindow_start_icons_layout_icon)).setImageResource(R.drawable.icon_setting_gray);
            }
        } else if (resId == R.id.applist_onnotify_layout) {
            iconsLayout = (LinearLayout) findViewById(R.id.notifybar_icons_layout);
            floatWinLayout = (RelativeLayout) findViewById(R.id.notifybar_start_icons_layout);
            countView = (TextView) findViewById(R.id.notifybar_count);
            isFuncEnabled = SettingsUtils.isNotifyBarOn();
            if (isFuncEnabled) {
                ((ImageView) findViewById(R.id.notifybar_icons_layout_icon)).setImageResource(R.drawable.icon_setting_yellow_lightbule);
            } else {
                ((ImageView) findViewById(R.id.notifybar_icons_layout_icon)).setImageResource(R.drawable.icon_setting_gray);
            }
        } else {
            return;
        }
        if (!isFuncEnabled) {
            // Both rows use the same onfloat background drawables.
            findViewById(resId).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.applist_item_onfloat_off, null));

            iconsLayout.setAlpha(0.3f);
            countView.setAlpha(0.6f);
        } else {
            findViewById(resId).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.applist_item_onfloat_on, null));
            iconsLayout.setAlpha(1.0f);
            countView.setAlpha(1.0f);
        }
    }

    public void onResume() {
        super.onResume();
        // The floating window is on but usage access was revoked. The usage-access dialog is shown
        // only if some app actually uses the floating window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !AppContext.hasUsageAccess() && SettingsUtils.isFloatWindowOn()) {
            boolean hasFloatWindowApp = false;
            // Stops at the first cloned package that uses the floating window.
            for (String pkg : SettingsUtils.getClonedPackages()) {
                if (SettingsUtils.isFloatWindowApp(pkg)) {
                    hasFloatWindowApp = true;
                    break;
                }
            }
            if (hasFloatWindowApp) {
                Bundle bundle = new Bundle();
                bundle.putInt("key_dialog_type", DialogManager.TYPE_USAGE_ACCESS_REVOKED);
                bundle.putString("call_in_app", "");
                DialogManager.getInstance().showDialog(bundle);
            }
        }
        // Re-syncs switches and icon rows so that changes made elsewhere show on return.
        setupListeners();
    }

    public void onDestroy() {
        // Unregisters the watcher from the same system service before the activity is torn down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && appOpsListener != null) {
            AppOpsManager appOps = (AppOpsManager) AppContext.getContext().getSystemService("appops");
            appOps.stopWatchingMode((AppOpsManager.OnOpChangedListener) appOpsListener);
        }
        super.onDestroy();
    }

    /**
     * Stores the state, swaps the switch image, makes the app-list link clickable only while on,
     * and rebuilds the icon rows.
     */
    private void setFloatWindowEnabled(boolean enabled) {
        if (enabled) {
            floatWindowSwitchIcon.setImageResource(R.drawable.icon_switch_on);
            SettingsUtils.setFloatWindowOn(true);
            findViewById(R.id.floatwindow_start_icons_layout).setClickable(true);
        } else {
            floatWindowSwitchIcon.setImageResource(R.drawable.icon_switch_off);
            SettingsUtils.setFloatWindowOn(false);
            findViewById(R.id.floatwindow_start_icons_layout).setClickable(false);
        }
        refreshAppLists();
    }

    /**
     * Same as setFloatWindowEnabled, and it also broadcasts RefreshAll when turned on and ClearAll
     * when turned off.
     */
    private void setNotifyBarEnabled(boolean enabled) {
        if (enabled) {
            notifyBarSwitchIcon.setImageResource(R.drawable.icon_switch_on);
            SettingsUtils.setNotifyBarOn(true);
            findViewById(R.id.notifybar_start_icons_layout).setClickable(true);
            sendBroadcast(new Intent("com.secondaccount.intent.action.RefreshAll"));
        } else {
            notifyBarSwitchIcon.setImageResource(R.drawable.icon_switch_off);
            SettingsUtils.setNotifyBarOn(false);
            findViewById(R.id.notifybar_start_icons_layout).setClickable(false);
            sendBroadcast(new Intent("com.secondaccount.intent.action.ClearAll"));
        }
        refreshAppLists();
    }

    @Override
    public void onBackPressed() {
        // Only when opened from the floating window: MSG_SHOW_SHADE with the package name asks the
        // main handler to show the window again. It is sent only if the window is still on; with
        // no handler nothing is sent, and the screen always finishes.
        if (jumpFromWindow) {
            Handler mainHandler = AppCloneController.getHandler();
            if (mainHandler != null) {
                if (SettingsUtils.isFloatWindowOn()) {
                    Message msg = mainHandler.obtainMessage(AppCloneController.MSG_SHOW_SHADE);
                    msg.obj = windowAppName;
                    LogUtils2.log(TAG, "show window: " + windowAppName);
                    mainHandler.sendMessage(msg);
                }
            }
        }
        finish();
    }
}
