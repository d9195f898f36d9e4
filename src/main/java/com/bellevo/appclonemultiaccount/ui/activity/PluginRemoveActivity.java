/*
 * Confirms removal of a cloned app in a dialog-styled activity and offers a toggle for also
 * clearing its data. Every exit path sets RESULT_OK, and the key_remove_confirm extra tells the
 * caller whether removal was confirmed. On confirm, data is cleared here through PluginManager
 * when the toggle is on, and the result also carries the clear flag and the package name. Showing
 * the popup, cancelling and removing each log a multiapplock_remove_popup event with select_type
 * and action values.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvalia.common.statistics.StatisticsAgent;
import com.talvalia.sandbox.pm.PluginManager;
import com.onebw.twoaccount.whatsmessage.R;
import com.bellevo.appclonemultiaccount.application.AppConfigManager;
import com.bellevo.appclonemultiaccount.utils.PackageUtils;

import java.util.HashMap;
import java.util.Map;

public class PluginRemoveActivity extends Activity {

    /**
     * Starts as true, so the popup opens with data clearing selected; the toggle flips it, and
     * updateIcon shows the matching drawable.
     */
    private boolean clearData = true;
    private ImageView iconView;
    private String packageName;
    private String appName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.popup_window_remove_account);
        // Touches outside do not close it, so it closes only through cancel, remove or back, each
        // of which sets a result.
        setFinishOnTouchOutside(false);

        Intent intent = getIntent();
        packageName = intent.getStringExtra("key_appclone_package_name");
        appName = PackageUtils.getAppName(this, packageName);

        TextView messageView = (TextView) findViewById(R.id.text_window_title);
        // Picks the locked-app message or the plain delete message according to the app's lock
        // state, with the app name inserted.
        messageView.setText(String.format(getString(AppConfigManager.getInstance().isAppLocked(packageName) ? R.string.delete_locked_app_message : R.string.multiwindow_delete_app_message), appName));

        // icon view
        iconView = (ImageView) findViewById(R.id.image_remove_data);
        updateIcon(clearData);

        // toggle
        findViewById(R.id.layout_remove_data_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearData = !clearData;
                updateIcon(clearData);
            }
        });

        // cancel button
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel still returns RESULT_OK, so callers must read key_remove_confirm (false
                // here) instead of the result code.
                Intent intent = new Intent();
                intent.putExtra("key_remove_confirm", false);
                setResult(Activity.RESULT_OK, intent);
                finish();
                // select_type is 1 when data clearing is selected and 2 when data is kept; action
                // 3 marks cancel.
                byte selectType = clearData ? (byte) 1 : (byte) 2;
                Map<String, String> map = new HashMap<>();
                map.put("select_type", selectType + "");
                map.put("action", "3");
                StatisticsAgent.onEvent("multiapplock_remove_popup", map);
            }
        });

        // remove button
        findViewById(R.id.button_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The deleted toast appears only for apps that are not locked.
                if (!AppConfigManager.getInstance().isAppLocked(packageName)) {
                    Toast.makeText(PluginRemoveActivity.this, String.format(getString(R.string.account_deleted_toast), appName), Toast.LENGTH_LONG).show();
                }
                if (clearData) {
                    // Data is cleared before the result is set; a RemoteException is only printed,
                    // and the result still reports key_clear_data as true.
                    try {
                        PluginManager.getInstance().clearPackageData(packageName);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("key_remove_confirm", true);
                intent.putExtra("key_clear_data", clearData);
                intent.putExtra("key_appclone_package_name", packageName);
                setResult(Activity.RESULT_OK, intent);
                finish();
                byte selectType = clearData ? (byte) 1 : (byte) 2;
                Map<String, String> map = new HashMap<>();
                map.put("select_type", selectType + "");
                // Action 2 marks a confirmed removal.
                map.put("action", "2");
                StatisticsAgent.onEvent("multiapplock_remove_popup", map);
            }
        });

        // Logged when the popup is shown with action 1; clearData is still true at this point, so
        // select_type is always 1.
        byte selectType = clearData ? (byte) 1 : (byte) 2;
        Map<String, String> map = new HashMap<>();
        map.put("select_type", selectType + "");
        map.put("action", "1");
        StatisticsAgent.onEvent("multiapplock_remove_popup", map);
    }

    @Override
    public void onBackPressed() {
        // Back gives the same cancel result as the cancel button but logs no statistics event.
        Intent intent = new Intent();
        intent.putExtra("key_remove_confirm", false);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void updateIcon(boolean clearData) {
        if (clearData) {
            iconView.setImageResource(R.drawable.ic_remove_popup_data_clear);
        } else {
            iconView.setImageResource(R.drawable.ic_remove_popup_data_keep);
        }
    }
}
