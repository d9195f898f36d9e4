/*
 * Owns one main-looper handler that turns small integer messages into overlay actions, so callers
 * on any thread can post work while the windows are only touched on the main thread. init must run
 * before getHandler returns anything usable; the application calls it at start. start sends the
 * user to the usage-access settings when that access is missing, then starts the monitor service
 * in either case.
 */
package com.bellevo.appclonemultiaccount;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.bellevo.appclonemultiaccount.service.SecondaryAccountService;
import com.bellevo.appclonemultiaccount.ui.a.BackDismissPopup;
import com.bellevo.appclonemultiaccount.ui.a.LockShadeRegistry;
import com.bellevo.appclonemultiaccount.ui.a.LockShadeWindow;
import com.bellevo.appclonemultiaccount.ui.a.PasswordResetRegistry;
import com.bellevo.appclonemultiaccount.utils.AppContext;

/**
 * Holds the main-looper handler through which screens and the service drive the overlay windows.
 * Message 1 (obj = package) shows the lock shade, 2 hides the shown shade, 4 (obj = package)
 * shows the pattern reset popup and 5 shows the reminder popup.
 */
public class AppCloneController {
    public static final int MSG_SHOW_SHADE = 1;
    public static final int MSG_HIDE_SHADE = 2;
    public static final int MSG_SHOW_RESET = 4;
    public static final int MSG_SHOW_REMINDER = 5;

    private static Handler handler;

    /** Called once by the application; creates the handler on the main looper. */
    public static synchronized void init() {
        // A second call keeps the first handler, so messages already queued and any window given
        // that handler stay tied to one object.
        if (handler != null) {
            return;
        }
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message codes other than 1, 2, 4 and 5 match no case and are dropped without
                // effect.
                switch (msg.what) {
                    case MSG_SHOW_SHADE: {
                        // msg.obj must be the package name as a String; the registry is also
                        // handed this handler along with it.
                        LockShadeWindow window = LockShadeRegistry.getInstance()
                                .obtainWindow((String) msg.obj, this);
                        window.bindAccounts();
                        window.show();
                        break;
                    }
                    case MSG_HIDE_SHADE:
                        LockShadeRegistry.getInstance().hideShown();
                        break;
                    case MSG_SHOW_RESET:
                        PasswordResetRegistry.getInstance().obtainPopup((String) msg.obj, this).show();
                        break;
                    case MSG_SHOW_REMINDER:
                        BackDismissPopup.getInstance().show();
                        break;
                }
            }
        };
    }

    /** Null until the application has called {@link #init()}. */
    public static Handler getHandler() {
        return handler;
    }

    /**
     * Starts the monitor service; without usage access it first opens the system's usage-access
     * settings.
     */
    public static void start(Context context) {
        // The settings screen opens in a new task because context need not be an activity; the
        // service still starts, and its foreground checks return early until access is granted.
        if (!AppContext.hasUsageAccess()) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        context.startService(new Intent(context, SecondaryAccountService.class));
    }
}
