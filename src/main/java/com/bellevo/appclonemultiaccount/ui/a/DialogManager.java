/*
 * Shows app-wide alert dialogs from a bundle; only type 3 is handled, and any other type, or a
 * bundle without the key (read as 0), returns at once. The dialog is built on the application
 * context, typed as an overlay window, and kept so repeat requests while it is up are ignored. Its
 * positive button opens the system usage-access settings in a new task.
 */
package com.bellevo.appclonemultiaccount.ui.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import com.bellevo.appclonemultiaccount.utils.AppContext;
import com.bellevo.appclonemultiaccount.utils.LogUtils2;
import com.onebw.twoaccount.whatsmessage.R;

/**
 * Shows the app's overlay dialogs, chosen by the "key_dialog_type" extra of the bundle. Type 3
 * tells the user that usage access was revoked and offers the usage-access settings.
 */
public class DialogManager {
    public static final int TYPE_USAGE_ACCESS_REVOKED = 3;

    private static final String TAG = LogUtils2.makeTag(DialogManager.class);
    /**
     * Created lazily in getInstance, which is synchronized so two threads cannot each create one.
     */
    private static DialogManager instance;

    /**
     * The last dialog that showed; it stays set after the dialog closes, and isShowing decides
     * whether a new one may open.
     */
    private AlertDialog shownDialog;

    public static synchronized DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    public void showDialog(Bundle bundle) {
        int type = bundle.getInt("key_dialog_type", 0);
        if (type != TYPE_USAGE_ACCESS_REVOKED) {
            return;
        }
        // Only one copy at a time, since every resume of the switch screen asks again.
        if (shownDialog != null && shownDialog.isShowing()) {
            return;
        }
        final Context context = AppContext.getContext();
        AlertDialog dialog = new AlertDialog.Builder(context,
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setMessage(R.string.usage_dialog_message)
                .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        // Needed because the context is not an activity, and starting an activity
                        // from a non-activity context without a new task fails.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.settings_cancel, null)
                .create();
        // Built on the application context, so it is an overlay window like the lock shade.
        dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE);
        try {
            dialog.show();
            // Assigned only after show succeeds, so a failed show keeps the previous reference and
            // the next request tries again.
            shownDialog = dialog;
        } catch (WindowManager.BadTokenException e) {
            // Without the overlay permission the window cannot be added.
            LogUtils2.log(TAG, "cannot show dialog: " + e);
        }
    }
}
