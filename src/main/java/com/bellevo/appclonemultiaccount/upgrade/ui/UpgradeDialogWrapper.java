/*
 * Decides whether to show an upgrade prompt and shows it, using settings parsed by
 * UpgradePopupJsonParser and localized text from MultilingualProcessor. shouldShowUpgradeDialog
 * requires the settings to be loaded, a minimum interval since the last prompt and the running
 * version code to lie in a configured range, and it records the show time when all of these pass.
 * showUpgradeDialog then builds the dialog. Its confirm button opens a downloaded APK that exists
 * and matches its MD5 on the domestic build, and otherwise a store or web page.
 */
package com.bellevo.appclonemultiaccount.upgrade.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.talvalia.support.util.Md5Util;
import com.bellevo.appclonemultiaccount.R;
import com.bellevo.appclonemultiaccount.upgrade.cloud.NewVersionExplainBean;
import com.bellevo.appclonemultiaccount.upgrade.cloud.PopupUpgradeSettings;
import com.bellevo.appclonemultiaccount.upgrade.cloud.UpgradePopupJsonParser;
import com.bellevo.appclonemultiaccount.upgrade.common.Constants;
import com.bellevo.appclonemultiaccount.upgrade.notification.MultilingualProcessor;
import com.bellevo.appclonemultiaccount.upgrade.pref.CommonPreferencesManager;
import com.bellevo.appclonemultiaccount.upgrade.util.LogUtils;
import com.bellevo.appclonemultiaccount.utils.AppContext;
import com.bellevo.appclonemultiaccount.utils.PackageUtils;

import java.io.File;
import java.io.IOException;

public class UpgradeDialogWrapper {


    private static final String TAG = "UpgradeDialogWrapper";
    private static UpgradeDialogWrapper mInstance = null;

    private UpgradeDialogWrapper() {
    }

    /**
     * Created lazily on first call and reused; the class holds no other state, so every decision
     * reads the preference store and parser afresh.
     */
    public static UpgradeDialogWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new UpgradeDialogWrapper();
        }
        return mInstance;
    }

    /**
     * The interval is in hours: notify 24 gives 24*60*60*1000 = 86,400,000 ms, so a prompt last
     * shown 25 hours ago passes and one shown 23 hours ago does not; a stored time of 0 means
     * never shown and always passes.
     */
    private boolean isOverHours(int notify) {
        long lastShowTime = CommonPreferencesManager.getInstance().getLastUpgradeDialogShowTime();
        if (lastShowTime == 0) return true;
        if ((System.currentTimeMillis() - lastShowTime) > notify * 60L * 60 * 1000) {
            return true;
        }
        return false;
    }

    private boolean isApkAvailable(PopupUpgradeSettings upgradPopupSettings) {
        // The APK is expected under Constants.getFileDir(100) with the name from the settings; the
        // confirm handler rebuilds the same path.
        String fileName = Constants.getFileDir(100) + "/" + upgradPopupSettings.getApkName();
        File file = new File(fileName);
        if (!file.exists()) {
            LogUtils.LOGD(TAG, "isApkAvailable: give up cause apk file is not pulled ok yet..");
            return false;
        }
        try {
            // A file that exists but whose MD5 differs from the configured value is rejected, as
            // is any IO error while hashing.
            String md5 = Md5Util.getFileMd5(file);
            if (!md5.equals(upgradPopupSettings.getApkMD5())) {
                LogUtils.LOGD(TAG, "isApkAvailable: give up cause apk file md5 is wrong..");
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean shouldShowUpgradeDialog() {
        PopupUpgradeSettings upgradPopupSettings = UpgradePopupJsonParser.getInstance().getUpgradPopupSettings();
        if (upgradPopupSettings == null) {
            LogUtils.LOGD(TAG, "shouldShowUpgradeDialog: give up cause json file is not OK yet..");
            return false;
        }

        if (!isOverHours(upgradPopupSettings.getNotifyInterval())) {
            LogUtils.LOGD(TAG, "shouldShowUpgradeDialog: not exceed notify interval..");
            return false;
        }

        long runningVersionCode = PackageUtils.getVersionCode(AppContext.getContext().getPackageName());
        long versionCodeLow = upgradPopupSettings.getForceDialogVersionLow();
        long versionCodeHigh = upgradPopupSettings.getForceDialogVersionHigh();
        // Both bounds are inclusive: with low 10 and high 20, versions 10 and 20 qualify and 21
        // does not.
        if (runningVersionCode >= versionCodeLow &&
                runningVersionCode <= versionCodeHigh) {
            // The show time is saved when the decision is made, not when the dialog appears, so a
            // true result starts the next interval even if showUpgradeDialog is never called.
            CommonPreferencesManager.getInstance().setLastUpgradeDialogShowTime(System.currentTimeMillis());
            return true;
        } else {
            LogUtils.LOGD(TAG, "shouldShowUpgradeDialog: give up cause not in upgrade range..");
            return false;
        }
    }

    public void showUpgradeDialog(final Context context) {

        LogUtils.LOGD(TAG, "showUpgradeDialog...");
        final PopupUpgradeSettings mPopupUpgradeSettings = UpgradePopupJsonParser.getInstance().getUpgradPopupSettings();
        if (mPopupUpgradeSettings == null) return;
        long upgradeToVersion = mPopupUpgradeSettings.getVersionCode();


        String exampleA = null;
        String exampleB = null;
        String exampleC = null;
        NewVersionExplainBean explainBean = MultilingualProcessor.getInstance().getNewVersionExplainBeanBySystemLocale();
        // Without localized release notes for the system locale, no dialog is shown at all.
        if (explainBean == null) {
            LogUtils.LOGD(TAG, "NewVersionExplainBean get failed by MultilingualProcessor");
            return;
        } else {
            exampleA = explainBean.getExampleA();
            exampleB = explainBean.getExampleB();
            exampleC = explainBean.getExampleC();
        }
        final Dialog dialog = new Dialog(context, R.style.normal_dialog);
        // Back presses and outside touches both dismiss the dialog, and nothing further happens.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        View view = View.inflate(context, R.layout.auto_popup_upgrade_dialog, null);
        TextView msgView = (TextView) view.findViewById(R.id.msg);
        // The target version code from the settings, a long, fills the placeholder in the message
        // string resource.
        msgView.setText(String.format(context.getResources().getString(R.string.upgrade_dialog_msg), upgradeToVersion));
        TextView exampleAView = (TextView) view.findViewById(R.id.example_A);
        TextView exampleBView = (TextView) view.findViewById(R.id.example_B);
        TextView exampleCView = (TextView) view.findViewById(R.id.example_C);
        exampleAView.setText(exampleA);
        exampleBView.setText(exampleB);
        exampleCView.setText(exampleC);
        TextView okButton = (TextView) view.findViewById(R.id.ok);
        TextView cancelButton = (TextView) view.findViewById(R.id.cancel);

        dialog.setContentView(view);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent;
                // The local APK is offered only on the domestic build, and only after
                // isApkAvailable checks the file and its MD5 again at click time; every other case
                // goes to the store.
                if (AppContext.isDomesticVersion() && isApkAvailable(mPopupUpgradeSettings)) {
                    intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    String fileName = Constants.getFileDir(100) + "/" + mPopupUpgradeSettings.getApkName();
                    intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                    // When no app resolves the store scheme, the data falls back to a web URL
                    // chosen by build; on the domestic branch the package name is appended
                    // directly to the base URL.
                    if (!AppContext.canResolveIntent(intent)) {
                        if (AppContext.isDomesticVersion()) {
                            intent.setData(Uri.parse("http://downloads.example/app/api/submit" + context.getPackageName()));
                        } else {
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                        }
                    }
                }
                context.startActivity(intent);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        dialog.show();
    }
}
