/*
 * Installs one app into the clone engine behind a progress screen, then finishes. onCreate shows
 * the app's name and posts install, which reads the APK path of the installed app, hands it to
 * PluginManager, records the result in SettingsUtils, broadcasts RefreshApp with the package and
 * launches the clone. On failure a toast appears instead, and finish follows either way.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import com.bellevo.appclonemultiaccount.R;
import com.bellevo.appclonemultiaccount.utils.PackageUtils;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;
import com.talvalia.sandbox.pm.PluginManager;

/**
 * A short progress screen: installs the app named by key_appclone_package_name into the clone
 * engine from its APK, marks it installed (and private with extra_private_app), sends RefreshApp,
 * launches the clone and finishes.
 */
public class PluginInstallActivity extends Activity {
    private String mPackageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugin_install);
        mPackageName = getIntent().getStringExtra("key_appclone_package_name");
        ((TextView) findViewById(R.id.text_install_message)).setText(
                getString(R.string.home_installing_clone, PackageUtils.getAppName(this, mPackageName)));
        // Posted so that the progress screen is drawn before the install runs.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                install();
                // install runs on the main thread and blocks it until done; finish follows whether
                // or not it succeeded.
                finish();
            }
        });
    }

    private void install() {
        String apkPath;
        try {
            apkPath = getPackageManager().getApplicationInfo(mPackageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            apkPath = null;
        }
        if (!PluginManager.getInstance().installPackage(mPackageName, apkPath)) {
            Toast.makeText(this, R.string.home_install_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Settings are written only after installPackage returns true, so a failed install leaves
        // no installed or private mark.
        SettingsUtils.setPluginInstalled(mPackageName, true);
        if (getIntent().getBooleanExtra("extra_private_app", false)) {
            SettingsUtils.setPrivateAppEnabled(mPackageName, true);
        }
        // Carries the package name so receivers can tell which clone changed.
        Intent refresh = new Intent("com.secondaccount.intent.action.RefreshApp");
        refresh.putExtra("key_appclone_package_name", mPackageName);
        sendBroadcast(refresh);
        // The clone is launched only on the success path, after the settings and the broadcast.
        PackageUtils.launchApp(mPackageName, null, true, 1);
    }
}
