/*
 * Shows the app-lock password screen around an AppLockScreenView and returns RESULT_OK when that
 * view reports an unlock. onCreate sets up the views from the stored safe-question settings, then
 * onResume applies extras from the launching intent, which can override the reset status,
 * background and title. A back press that came from the window can ask the AppCloneController
 * handler to show the reset prompt for a package, and the forgot-password link hands over to the
 * safe-question screen.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellevo.appclonemultiaccount.AppCloneController;
import com.bellevo.appclonemultiaccount.R;
import com.bellevo.appclonemultiaccount.ui.view.AppLockScreenView;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;

public class AppLockPasswordActivity extends BasicActivity implements View.OnClickListener {
    /**
     * These values are read from extras in onResume and only assigned when the matching extra is
     * present, so each keeps its last value otherwise.
     */
    private boolean jumpFromWindow = false;
    private String appClonePackageName = "";

    private String titleText = "";
    private boolean launchMode = false;
    private boolean passwordBackground = false;

    private TextView forgotPasswordButton;
    private AppLockScreenView lockScreenView;
    private TextView titleView;

    /**
     * Unlocking is the only path that sets RESULT_OK; the title-bar button and back press finish
     * with the default cancelled result.
     */
    private AppLockScreenView.OnUnlockListener unlockListener = new AppLockScreenView.OnUnlockListener() {
        @Override
        public void onUnlock() {
            setResult(Activity.RESULT_OK);
            finish();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_applock_password;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.layout_title_bar);
        titleBar.findViewById(R.id.rl_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView = ((TextView) findViewById(R.id.txt_title));
        // Default title; updateTitle replaces it in onResume when a non-empty extra_title arrived.
        titleView.setText(R.string.input_main_account);

        // Must run before onResume, which uses lockScreenView and forgotPasswordButton.
        initViews();
    }

    private void updateTitle() {
        if (titleView != null && !TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
        }
    }

    /**
     * 初始化Views
     */
    protected void initViews() {
        forgotPasswordButton = (TextView) findViewById(R.id.btnForgotPassword);
        forgotPasswordButton.setOnClickListener(this);


        lockScreenView = (AppLockScreenView) findViewById(R.id.password_screen);
        lockScreenView.setOnUnlockListener(unlockListener);
        lockScreenView.init();

        // Without a stored question, or with the feature turned off, the forgot link is hidden and
        // the view is put in reset status; otherwise the link shows and the view uses the white
        // background.
        if (TextUtils.isEmpty(SettingsUtils.getSafeQuestion()) || !SettingsUtils.isSafeQuestionEnabled()) {
            // 如果没有设置问题之类的
            forgotPasswordButton.setVisibility(View.GONE);
            lockScreenView.setResetStatus(true);
        } else {
            forgotPasswordButton.setVisibility(View.VISIBLE);
            lockScreenView.setIsWhiteBackground(true);
            lockScreenView.setResetStatus(false);
        }

        // Applies the status and background set above.
        lockScreenView.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent i = getIntent();

        if (i != null) {
            if (i.hasExtra("key_jump_from_window")) {
                jumpFromWindow = getIntent().getBooleanExtra("key_jump_from_window", false);
            }

            if (i.hasExtra("key_appclone_package_name")) {
                appClonePackageName = getIntent().getStringExtra("key_appclone_package_name");
            }

            if (i.hasExtra("extra_title")) {
                titleText = i.getStringExtra("extra_title");
            }

            // Overrides the reset status chosen in initViews; true also hides the forgot link, but
            // false does not show it again.
            if (i.hasExtra("launch_mode")) {
                launchMode = i.getBooleanExtra("launch_mode", false);
                lockScreenView.setResetStatus(launchMode);
                if (launchMode) {
                    forgotPasswordButton.setVisibility(View.GONE);
                }
            }

            // Overrides the background set in initViews, which sets it only when a safe question
            // is in use.
            if (i.hasExtra("password_background")) {
                passwordBackground = i.getBooleanExtra("password_background", true);
                lockScreenView.setIsWhiteBackground(passwordBackground);
            }

            // Runs whenever an intent exists, so any overrides above take effect.
            lockScreenView.refresh();
        }

        updateTitle();
    }

    @Override
    public void onPause() {
        super.onPause();
        lockScreenView.pause();
    }

    @Override
    public void onBackPressed() {
        // Only a back press from the window sends MSG_SHOW_RESET with the package name. It is
        // skipped when the handler is null or the name is empty. The title-bar button finishes
        // without sending it.
        if (jumpFromWindow) {
            Handler h = AppCloneController.getHandler();

            if (h != null && !TextUtils.isEmpty(appClonePackageName)) {
                Message msg = h.obtainMessage(AppCloneController.MSG_SHOW_RESET);
                msg.obj = appClonePackageName;
                h.sendMessage(msg);
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnForgotPassword: {
                // finish sits in finally, so the password screen closes even if starting the
                // question screen throws, and that exception still propagates.
                try {
                    Intent intent = new Intent(this, AppLockSafeQuestionActivity.class);
                    intent.putExtra("title", getString(R.string.set_password_title));
                    intent.putExtra("password_reset", true);
                    startActivity(intent);
                } finally {
                    finish();
                }

                break;
            }
            default:
                break;
        }
    }

}
