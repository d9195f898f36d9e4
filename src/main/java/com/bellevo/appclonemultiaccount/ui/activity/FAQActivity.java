/*
 * Shows whether AppContext.isPermissionGranted reports the permission as granted and, if it does
 * not, offers a link that starts AppCloneController and a background poll for the grant. onResume
 * redraws the status line each time the screen returns, stops any running poll and logs a
 * Statistics event. The poll checks once a second for up to 30 checks. On success it brings this
 * activity back to the front, sets the permission step to 2 on the main thread and logs the grant.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvalia.common.statistics.Statistics;
import com.onebw.twoaccount.whatsmessage.R;
import com.bellevo.appclonemultiaccount.AppCloneController;
import com.bellevo.appclonemultiaccount.utils.AppContext;

import java.util.HashMap;

public class FAQActivity extends BasicActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_questions;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.inc_top_title);
        rlTitle.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAQActivity.this.finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.common_signin_button_text);
        actionText = (TextView) findViewById(R.id.tv_action);
        statusIcon = (ImageView) findViewById(R.id.iv_status);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When granted, the action becomes a plain green, non-clickable label with the status
        // icon; otherwise it becomes an underlined link to settings.
        boolean isPermissionOpened = AppContext.isPermissionGranted();
        if (isPermissionOpened) {
            statusIcon.setVisibility(View.VISIBLE);
            actionText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            actionText.setTextColor(AppContext.get().getResources().getColor(R.color.green_bright));
            actionText.setClickable(false);
            actionText.setText(R.string.usage_access);
        } else {
            statusIcon.setVisibility(View.INVISIBLE);
            actionText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            actionText.setTextColor(AppContext.get().getResources().getColor(R.color.purple_neon));
            actionText.setText(R.string.go_to_settings);
            // Each tap starts a new poll thread and keeps it in permissionThread so the next
            // onResume can stop it.
            actionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppCloneController.start(AppContext.get());
                    permissionThread = new PermissionCheckThread();
                    permissionThread.start();
                    HashMap<String, String> params = new HashMap<>();
                    params.put("action_type", "2");
                    params.put("action", "2");
                    Statistics.onEvent("multiapplock_faq_info", params);
                }
            });
        }
        // Returning to the screen ends any poll, because the status has just been read above. The
        // interrupt makes the thread exit at its next check or during its sleep.
        if (permissionThread != null) {
            permissionThread.interrupt();
            permissionThread = null;
        }
        // action_type is 1 when granted and 2 otherwise; action 1 marks a screen view, while the
        // link tap logs action 2.
        byte actionType = (byte) (isPermissionOpened ? 1 : 2);
        HashMap<String, String> params = new HashMap<>();
        params.put("action_type", "" + actionType);
        params.put("action", "1");
        Statistics.onEvent("multiapplock_faq_info", params);
    }

    private TextView actionText;
    private ImageView statusIcon;
    private PermissionCheckThread permissionThread;

    // Polls the permission state once a second and brings this screen back once it is granted
    private class PermissionCheckThread extends Thread {

        /**
         * Last polled result, read only inside run.
         */
        private boolean granted = false;

        @Override
        public void run() {
            try {
                long intervalMills = 1000;
                int repeatTimes = 30;
                // Thirty checks one second apart give roughly 30 seconds before the thread stops
                // without further action.
                for (int i = 0; i < repeatTimes; i++) {
                    granted = AppContext.isPermissionGranted();
                    // interrupted() also clears the flag. An interrupt during sleep throws
                    // InterruptedException instead, which ends the loop through the empty catch.
                    if (interrupted()) {
                        return;
                    }
                    if (granted) {
                        // FLAG_ACTIVITY_CLEAR_TOP clears whatever sits above FAQActivity in its
                        // task and shows it again, and its onResume then draws the granted state.
                        Intent intent = new Intent(FAQActivity.this, FAQActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        // The step update is posted to the main looper because this code runs on
                        // the poll thread.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppContext.setPermissionStep(2);
                            }
                        });
                        HashMap<String, String> params = new HashMap<>();
                        params.put("permission_type", "1");
                        params.put("source", "2");
                        Statistics.onEvent("multiapplock_permission_info", params);
                        return;
                    }
                    Thread.sleep(intervalMills);
                }
            } catch (InterruptedException e) {
            }
        }
    }

}
