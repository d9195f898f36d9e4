/*
 * Handles a tap on the account notification: it reads which icon was tapped from the launching
 * intent, acts on it and finishes at once, using the empty layout only as a host. Type -1 brings
 * HomeActivity to the front, while types 0 and 1 switch the named app to its major or minor
 * account through PackageUtils and post hide and reminder messages to the AppCloneController
 * handler. Each tap that carries an app name is reported to Statistics with an action code and
 * getShowState's result, and the last account used is kept in a preferences file per app.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talvalia.common.statistics.Statistics;
import com.bellevo.appclonemultiaccount.AppCloneController;
import com.bellevo.appclonemultiaccount.HomeActivity;
import com.bellevo.appclonemultiaccount.R;
import com.bellevo.appclonemultiaccount.monitor.AccountInfo;
import com.bellevo.appclonemultiaccount.utils.AccountManager;
import com.bellevo.appclonemultiaccount.utils.AppContext;
import com.bellevo.appclonemultiaccount.utils.LogUtils2;
import com.bellevo.appclonemultiaccount.utils.PackageUtils;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountSwitchActivity extends Activity {
    private static final String TAG = LogUtils2.getTag(AccountSwitchActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_empty);
        Intent i = getIntent();

        Handler h = AppCloneController.getHandler();

        // If the intent or the controller handler is missing nothing is done and the activity just
        // finishes.
        if ((i != null) && (h != null)) {
            // Defaults to -2 when the extra is missing; that matches none of the cases, so only
            // the notification report is sent, with no action key.
            int type = i.getIntExtra("ClickAccountIcon", -2);

            String appName = i.getStringExtra("app_name");
            String accountName = i.getStringExtra("account_name");
            // Broadcast before every action so the notification shade closes.
            final Intent collapseintent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

            LogUtils2.log(TAG, "click notification bar: " + type + ", app: " + appName);

            if (appName != null) {
                // The preferences file is named after the app, and its "last_account" key holds
                // "major" or "minor" after the first switch.
                SharedPreferences pref = AppContext.getContext().getSharedPreferences(appName,
                        Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                Map<String, String> params = new HashMap<>();
                params.put("login_app_type", appName);
                params.put("login_switch_type", "2");
                Map<String, String> paramsUtil = new HashMap<>();
                paramsUtil.put("app_name", appName);
                // MSG_HIDE_SHADE is sent at once and MSG_SHOW_REMINDER after 500 ms, in both
                // switch cases.
                Message msg = h.obtainMessage(AppCloneController.MSG_HIDE_SHADE);
                Message msgTip = h.obtainMessage(AppCloneController.MSG_SHOW_REMINDER);

                switch (type) {
                    case -1:
                        this.sendBroadcast(collapseintent);
                        Intent intent = new Intent(AppContext.getContext(), HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        paramsUtil.put("action", "4");
                        break;

                    case 0:
                        this.sendBroadcast(collapseintent);
                        SettingsUtils.setBoolean("key_jump_from_cmx", true);
                        PackageUtils.switchAccount(appName, accountName, false, 3);
                        h.sendMessage(msg);
                        h.sendMessageDelayed(msgTip, 500);

                        // The login-day event is reported only on an actual change from minor to
                        // major; a first switch, with no stored value, or a repeat of major
                        // reports nothing.
                        if ("minor".equals(pref.getString("last_account", ""))) {
                            Statistics.report("multiapplock_account_login_day", params);
                        }

                        // commit writes synchronously, so the stored value is in place before
                        // finish and the next tap compares against it.
                        pref.edit().putString("last_account", "major").commit();
                        paramsUtil.put("action", "2");
                        break;

                    case 1:
                        this.sendBroadcast(collapseintent);
                        SettingsUtils.setBoolean("key_jump_from_cmx", true);
                        // Mirrors case 0 with the flag set to true for the minor account,
                        // reporting only on a change from major to minor.
                        PackageUtils.switchAccount(appName, accountName, true, 3);
                        h.sendMessage(msg);
                        h.sendMessageDelayed(msgTip, 500);

                        if ("major".equals(pref.getString("last_account", ""))) {
                            Statistics.report("multiapplock_account_login_day", params);
                        }

                        pref.edit().putString("last_account", "minor").commit();
                        paramsUtil.put("action", "3");

                        break;
                }

                paramsUtil.put("show_state", getShowState(appName) + "");
                Statistics.report("multiapplock_notification_bar", paramsUtil);
            }
        }
        // Reached on every path, so the activity never stays on screen.
        finish();
    }

    /**
     * @param packageName
     * @return 1：两个账号，2：一个账号
     */
    private int getShowState(String packageName) {
        List<AccountInfo> accountInfos = AccountManager.getAccounts(packageName);
        AccountInfo major = null;
        AccountInfo minor = null;

        // Only presence matters: the result is 1 when both a type 1 and a type 2 account exist and
        // 2 otherwise, e.g. a list holding just a type 1 account, or an empty list, gives 2.
        for (AccountInfo account : accountInfos) {
            if (account.getAccountType() == 1) {
                major = account;
            }

            if (account.getAccountType() == 2) {
                minor = account;
            }
        }

        return (major == null || minor == null) ? 2 : 1;
    }
}
