/*
 * Lists the lockable packages from SettingsUtils, each with a switch, and toggles their lock for
 * one feature chosen by the key_startup_type extra. "float_win" uses the float-window flags and
 * "notify_bar" uses the notification-bar flags. isAppLocked and setAppLocked route every read and
 * write through that type; with any other type, reads return false and writes store nothing.
 * Tapping a row flips the switch image and the stored flag, and onStop reports each package's
 * state to Statistics.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvalia.common.statistics.Statistics;
import com.onebw.twoaccount.whatsmessage.R;
import com.bellevo.appclonemultiaccount.utils.AppContext;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;

import java.util.HashMap;
import java.util.List;

public class AppSwitchSettingActivity extends BasicActivity {

    /**
     * Selects which lock flag this screen edits. It is null if the extra is missing, and then
     * every row reads as unlocked.
     */
    private String startupType = null;

    private ListView appListView = null;

    private List<String> appPackages = null;

    private AppListAdapter adapter = null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_app_switch_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        startupType = intent.getStringExtra("key_startup_type");
        RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.inc_top_title);
        TextView tv_title = (TextView) rlTitle.findViewById(R.id.tv_title);
        appListView = (ListView) findViewById(R.id.lv_app);
        // The adapter reads this list directly, so it is loaded before setAdapter.
        appPackages = SettingsUtils.getLockableAppList();
        adapter = new AppListAdapter();
        appListView.setAdapter(adapter);
        if ("float_win".equals(startupType)) {
            tv_title.setText(getString(R.string.float_selected_apps));
        } else if ("notify_bar".equals(startupType)) {
            tv_title.setText(getString(R.string.ont_selected_apps));
        }
        rlTitle.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSwitchSettingActivity.this.finish();
            }
        });
        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The holder kept as the row's tag carries the package name set in getView, so the
                // click acts on the package the row currently shows even after views are recycled.
                AppViewHolder holder = (AppViewHolder) view.getTag();
                ImageView imageView = holder.lockView;
                String pkgName = holder.packageName;
                if (isAppLocked(pkgName)) {
                    imageView.setImageResource(R.drawable.btn_off);
                    setAppLocked(pkgName, false);
                } else {
                    imageView.setImageResource(R.drawable.btn_on);
                    setAppLocked(pkgName, true);
                }
                // For the notification bar, the per-package preferences file named after the
                // package also gets notbar set to true on every tap, whether locking or unlocking.
                if ("notify_bar".equals(startupType)) {
                    SharedPreferences sp = AppContext.get().getSharedPreferences(pkgName, Context.MODE_MULTI_PROCESS);
                    sp.edit().putBoolean("notbar", true).commit();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        String eventName = "";
        String appKey = "";
        if ("float_win".equals(startupType)) {
            eventName = "multiapplock_coverpage_set";
            appKey = "coverpage_app_list";
        } else if ("notify_bar".equals(startupType)) {
            eventName = "multiapplock_notifitionbar_set";
            appKey = "notificationbar_app_list";
        }
        // Sends one event per listed package with status 1 for locked and 2 for unlocked; the
        // event name and package key depend on the startup type.
        for (String pkg : appPackages) {
            HashMap<String, String> params = new HashMap<>();
            params.put(appKey, pkg);
            int status = isAppLocked(pkg) ? 1 : 2;
            params.put("status", status + "");
            Statistics.onEvent(eventName, params);
        }
    }

    private boolean isAppLocked(String pkg) {
        if ("float_win".equals(startupType)) {
            return SettingsUtils.isFloatWindowLocked(pkg);
        } else if ("notify_bar".equals(startupType)) {
            return SettingsUtils.isNotifyBarLocked(pkg);
        } else {
            return false;
        }
    }

    /**
     * Unlocking for the float window also marks the package as notified. For the notification bar,
     * a broadcast carrying the package name is sent: RefreshApp on lock and ClearApp on unlock.
     */
    private void setAppLocked(String pkg, boolean isLocked) {
        if ("float_win".equals(startupType)) {
            SettingsUtils.setFloatWindowLocked(pkg, isLocked);
            if (!isLocked) {
                SettingsUtils.setFloatWindowNotified(pkg, true);
            }
        } else if ("notify_bar".equals(startupType)) {
            SettingsUtils.setNotifyBarLocked(pkg, isLocked);
            if (isLocked) {
                Intent notbarIntent = new Intent("com.secondaccount.intent.action.RefreshApp");
                notbarIntent.putExtra("key_appclone_package_name", pkg);
                sendBroadcast(notbarIntent);
            } else {
                Intent notbarIntent = new Intent("com.secondaccount.intent.action.ClearApp");
                notbarIntent.putExtra("key_appclone_package_name", pkg);
                sendBroadcast(notbarIntent);
            }
        }
    }

    /**
     * Cached row views plus the package the row currently shows, stored as the row's tag.
     */
    private class AppViewHolder {
        public ImageView iconView;
        public TextView labelView;
        public ImageView lockView;
        public String packageName;
    }

    private class AppListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list shows no rows.
            if (AppSwitchSettingActivity.this.appPackages == null) {
                return 0;
            }
            return AppSwitchSettingActivity.this.appPackages.size();
        }

        @Override
        public Object getItem(int position) {
            return AppSwitchSettingActivity.this.appPackages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            AppViewHolder holder;
            // New rows inflate the item layout and create a holder; recycled rows reuse the holder
            // kept in their tag.
            if (convertView == null) {
                view = LayoutInflater.from(AppContext.get()).inflate(R.layout.pref_app_item, null);
                holder = new AppViewHolder();
                holder.iconView = (ImageView) view.findViewById(R.id.iv_icon);
                holder.labelView = (TextView) view.findViewById(R.id.tv_label);
                holder.lockView = (ImageView) view.findViewById(R.id.iv_lock);
            } else {
                view = convertView;
                holder = (AppViewHolder) view.getTag();
            }
            ImageView icon = holder.iconView;
            TextView tv_label = holder.labelView;
            ImageView iv_lock = holder.lockView;
            String pkgName = (String) getItem(position);
            Drawable img = null;
            String label = null;
            PackageManager packageManager = AppSwitchSettingActivity.this.getPackageManager();
            // If the package cannot be found, the exception is logged and the row shows a null
            // label and icon.
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, 0);
                label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                img = packageInfo.applicationInfo.loadIcon(packageManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
            tv_label.setText(label);
            icon.setImageDrawable(img);
            boolean isLocked = AppSwitchSettingActivity.this.isAppLocked(pkgName);
            if (isLocked) {
                iv_lock.setImageResource(R.drawable.btn_on);
            } else {
                iv_lock.setImageResource(R.drawable.btn_off);
            }
            // The tag is set on every call, so the click listener always sees the package bound
            // last.
            holder.packageName = pkgName;
            view.setTag(holder);
            return view;
        }
    }
}
