/*
 * Long-running, restartable service with two jobs that share the monitored set and the settings.
 * Broadcasts and start intents keep the per-app notifications current: each cloned package gets
 * one ongoing notification with its hashCode as id, carrying three buttons that open
 * AccountSwitchActivity. A self-rescheduling runnable polls usage events every second and tracks
 * the last package to come to the front. When that package changes to a monitored, installed clone
 * with its shade locked, it asks AppCloneController's handler to show the shade. The monitored set
 * starts from the installed clones and grows through start-intent extras; nothing here removes
 * from it.
 */
package com.bellevo.appclonemultiaccount.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bellevo.appclonemultiaccount.AppCloneController;
import com.bellevo.appclonemultiaccount.monitor.AccountInfo;
import com.bellevo.appclonemultiaccount.ui.activity.AccountSwitchActivity;
import com.bellevo.appclonemultiaccount.utils.AccountManager;
import com.bellevo.appclonemultiaccount.utils.AppContext;
import com.bellevo.appclonemultiaccount.utils.PackageUtils;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;
import com.onebw.twoaccount.whatsmessage.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps one account-switch notification per cloned app whose notification bar is on, and, while
 * the float window is on and usage access is granted, watches the foreground app: a monitored
 * clone with its shade on coming to the front sends the controller message 1.
 */
public class SecondaryAccountService extends Service {
    private static final String ACTION_REFRESH_APP = "com.secondaccount.intent.action.RefreshApp";
    private static final String ACTION_CLEAR_APP = "com.secondaccount.intent.action.ClearApp";
    private static final String ACTION_REFRESH_ALL = "com.secondaccount.intent.action.RefreshAll";
    private static final String ACTION_CLEAR_ALL = "com.secondaccount.intent.action.ClearAll";
    private static final String CHANNEL_ID = "account_switch";
    /**
     * Poll period in milliseconds for the foreground check.
     */
    private static final long WATCH_INTERVAL = 1000;

    /**
     * Only packages in this set can trigger the shade; it lasts as long as this service instance.
     */
    private final Set<String> monitoredPackages = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NotificationManager notificationManager;
    private UsageStatsManager usageStatsManager;
    /**
     * End of the previous usage query; each new query starts here so consecutive windows meet.
     */
    private long lastQueryTime;
    /**
     * Last front package seen, so the shade message goes out once per switch rather than on every
     * poll.
     */
    private String foregroundPackage;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ClearApp without a package does nothing, and RefreshApp without one stops at
            // postNotification's null check.
            String packageName = intent.getStringExtra("key_appclone_package_name");
            String action = intent.getAction();
            if (ACTION_REFRESH_APP.equals(action)) {
                postNotification(packageName);
            } else if (ACTION_CLEAR_APP.equals(action)) {
                if (packageName != null) {
                    // This is the id postNotification uses, so only that app's notification is
                    // removed.
                    notificationManager.cancel(packageName.hashCode());
                }
            } else if (ACTION_REFRESH_ALL.equals(action)) {
                postAllNotifications();
            } else if (ACTION_CLEAR_ALL.equals(action)) {
                notificationManager.cancelAll();
            }
        }
    };

    private final Runnable watchRunnable = new Runnable() {
        @Override
        public void run() {
            checkForeground();
            // Reschedules itself after each check, so the single post in onCreate starts a loop
            // that only removeCallbacks in onDestroy ends.
            handler.postDelayed(this, WATCH_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        // A sticky restart brings no extras: watch the clones that are already installed.
        monitoredPackages.addAll(SettingsUtils.getClonedPackages());
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REFRESH_APP);
        filter.addAction(ACTION_CLEAR_APP);
        filter.addAction(ACTION_REFRESH_ALL);
        filter.addAction(ACTION_CLEAR_ALL);
        // Android 13 added the export flag to runtime receivers; RECEIVER_NOT_EXPORTED limits this
        // one to broadcasts from within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        postAllNotifications();
        // Polling starts from now, so usage events from before the service started are never read.
        lastQueryTime = System.currentTimeMillis();
        handler.postDelayed(watchRunnable, WATCH_INTERVAL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String target = intent.getStringExtra("add_app_monitor_target");
            if (target != null) {
                // Both extras feed the same set; a target also needs SettingsUtils to report it
                // installed before it can trigger the shade.
                monitoredPackages.add(target);
            }
            target = intent.getStringExtra("add_applock_monitor_target");
            if (target != null) {
                monitoredPackages.add(target);
            }
            // The texts follow the new language.
            if (intent.getBooleanExtra("locale_changed", false)) {
                postAllNotifications();
            }
        }
        // START_STICKY lets the system restart the service with a null intent, which the seeding
        // from installed clones in onCreate covers.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The loop is cancelled before the receiver goes, so polling does not outlive the service.
        handler.removeCallbacks(watchRunnable);
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void checkForeground() {
        // With the float window off or no usage access the poll returns before touching
        // lastQueryTime, so the next query covers the whole gap.
        if (!SettingsUtils.isFloatWindowOn() || !AppContext.hasUsageAccess()) {
            return;
        }
        long now = System.currentTimeMillis() + 1;
        UsageEvents events = usageStatsManager.queryEvents(lastQueryTime, now);
        lastQueryTime = now;
        String top = null;
        UsageEvents.Event event = new UsageEvents.Event();
        // Only the last MOVE_TO_FOREGROUND in the window counts; e.g. A then B coming to the front
        // within one poll gives top = B.
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                top = event.getPackageName();
            }
        }
        // No foreground event, or the same app as last time, sends nothing.
        if (top == null || top.equals(foregroundPackage)) {
            return;
        }
        foregroundPackage = top;
        Handler controller = AppCloneController.getHandler();
        // foregroundPackage is already updated, so a locked clone shows its shade once per arrival
        // at the front; a null handler means the controller was never initialised.
        if (controller != null && monitoredPackages.contains(top)
                && SettingsUtils.isPluginInstalled(top) && SettingsUtils.isFloatWindowLocked(top)) {
            controller.obtainMessage(AppCloneController.MSG_SHOW_SHADE, top).sendToTarget();
        }
    }

    private void postAllNotifications() {
        // Everything is cleared first, so apps that are no longer clones lose their notifications,
        // since the loop below only covers cloned packages.
        notificationManager.cancelAll();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel updates its name, so a language refresh also renames
            // it.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.shade_notify_channel), NotificationManager.IMPORTANCE_LOW));
        }
        for (String packageName : SettingsUtils.getClonedPackages()) {
            postNotification(packageName);
        }
    }

    /** Posts the package's notification, or cancels it when the package no longer qualifies. */
    private void postNotification(String packageName) {
        if (packageName == null) {
            return;
        }
        // If any of the three settings is off, the notification is cancelled instead, so
        // RefreshApp also serves to remove one.
        if (!SettingsUtils.isNotifyBarOn() || !SettingsUtils.isNotifyBarApp(packageName)
                || !SettingsUtils.isPluginInstalled(packageName)) {
            notificationManager.cancel(packageName.hashCode());
            return;
        }
        String mainUser = null;
        String cloneUser = null;
        // When several accounts share a type, the last one listed wins.
        for (AccountInfo info : AccountManager.getAccounts(packageName)) {
            if (info.getAccountType() == 1) {
                mainUser = info.getUser();
            } else if (info.getAccountType() == 2) {
                cloneUser = info.getUser();
            }
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.shade_notify_icon)
                .setLargeIcon(PackageUtils.getAppIcon(packageName, 96))
                .setContentTitle(AppContext.getAppName(packageName))
                .setContentText(getString(R.string.shade_notify_text))
                .setOngoing(true)
                .addAction(0, getString(R.string.shade_notify_home), switchIntent(packageName, -1, null))
                .addAction(0, getString(R.string.account_main_title), switchIntent(packageName, 0, mainUser))
                .addAction(0, getString(R.string.account_clone_title), switchIntent(packageName, 1, cloneUser));
        // Reusing the hashCode id replaces the package's earlier notification rather than adding
        // another.
        notificationManager.notify(packageName.hashCode(), builder.build());
    }

    private PendingIntent switchIntent(String packageName, int accountIcon, String accountName) {
        Intent intent = new Intent(this, AccountSwitchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ClickAccountIcon", accountIcon);
        intent.putExtra("app_name", packageName);
        intent.putExtra("account_name", accountName);
        // accountIcon -1, 0 and 1 add offsets 0, 1 and 2, so each button gets its own request
        // code, e.g. hashCode 10 gives 30, 31 and 32; PendingIntents that differ only in extras
        // match, so with a shared code FLAG_UPDATE_CURRENT would give all three buttons the last
        // extras.
        return PendingIntent.getActivity(this, packageName.hashCode() * 3 + accountIcon + 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
