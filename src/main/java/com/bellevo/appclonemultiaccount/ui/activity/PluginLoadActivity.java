/*
 * Shows a loading screen while a sandboxed app starts, then launches that app's intent.
 * applyIntent pulls the target intent out through IntentHelper and arms a 15-second timeout that
 * closes the screen. If PluginManager is already connected, it schedules the launch one second
 * later; otherwise it registers a ServiceConnection whose callback schedules the launch when the
 * connection arrives. onNewIntent runs the same path, so a newer request replaces the pending
 * target. A broadcast receiver closes this screen when the sandbox reports that a different
 * activity resumed, and onDestroy removes the connection, the receiver and both pending callbacks.
 */
package com.bellevo.appclonemultiaccount.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvalia.helper.IntentHelper;
import com.talvalia.sandbox.pm.PluginManager;
import com.talvalia.sandbox.reflect.ReflectUtils;
import com.onebw.twoaccount.whatsmessage.R;
import com.bellevo.appclonemultiaccount.application.AppConfigManager;
import com.bellevo.appclonemultiaccount.utils.PackageUtils;

public class PluginLoadActivity extends Activity {

    private Intent pluginIntent;
    private Handler handler = new Handler();
    /**
     * 15 * 1000 = 15000 ms; the timeout is re-posted with this delay on every applyIntent call and
     * again when the service connects.
     */
    private final int timeoutMillis = 15 * 1000;
    private ProgressBar progressBar;
    private ImageView loadingIcon;
    private ImageView appIcon;
    private TextView messageText;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
     * because unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private ActivityResumeReceiver resumeReceiver = new ActivityResumeReceiver();

    private class ActivityResumeReceiver extends BroadcastReceiver {
        void register(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.talvalia.sandbox.action.ACTIVITY_RESUME");
            context.registerReceiver(this, filter);
        }

        void unregister(Context context) {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Reads the ActivityInfo sent under the OldInfo extra; a null intent or a
                // broadcast without this extra is ignored.
                ActivityInfo info = intent.getParcelableExtra("com.talvalia.sandbox.OldInfo");
                if (info != null) {
                    ComponentName componentName = new ComponentName(info.packageName, info.name);
                    // Finishes only when the resumed component is some other activity; a resume
                    // report for this loading activity itself keeps the screen open.
                    if (!componentName.equals(getComponentName())) {
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Created in applyIntent only while the manager is not connected, and reused while non-null,
     * so each instance registers at most one connection until onDestroy clears it.
     */
    ServiceConnection serviceConnection = null;

    Runnable startActivityRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing while no target is known; in that case the timeout runnable eventually
            // finishes the screen.
            if (pluginIntent != null) {
                try {
                    // Calls setDrawDuringWindowsAnimating(true) on the progress bar's view root
                    // through reflection; any failure is only printed, and the launch still goes
                    // ahead.
                    Object viewRootImpl = ReflectUtils.invoke(progressBar, "getViewRootImpl");
                    if (viewRootImpl != null) {
                        ReflectUtils.invoke(viewRootImpl, "setDrawDuringWindowsAnimating", true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // setFlags replaces any flags the target intent already had with NEW_TASK |
                // CLEAR_TASK, so the app starts in a task that is cleared first.
                pluginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(pluginIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    };

    // Closes the loading screen if the plugin did not start in time
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fades this screen in, matching the fade used when the target is launched.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.app_load_layout);
        progressBar = (ProgressBar) findViewById(R.id.app_load_progress);
        progressBar.setIndeterminate(true);
        loadingIcon = (ImageView) findViewById(R.id.ic_loading);
        appIcon = (ImageView) findViewById(R.id.icon_app_unlock);
        messageText = (TextView) findViewById(R.id.title_app_unlock);
        resumeReceiver.register(this);

        // Runs before the header setup, so the timeout and the launch are scheduled even if the
        // icon, text or animation code below throws.
        applyIntent(getIntent());

        Intent intent = new Intent(getIntent());
        // Any Throwable from icon lookup, formatting or animation is printed and swallowed, so a
        // display problem never stops the load flow.
        try {
            String packageName = intent.getStringExtra("key_appclone_package_name");
            appIcon.setBackground(PackageUtils.getAppIcon(packageName));
            // Locked apps get the safe-lock message and all others the applock message; both
            // insert the app name looked up from the package name.
            if (!TextUtils.isEmpty(packageName) && AppConfigManager.getInstance().isAppLocked(packageName)) {
                messageText.setText(String.format(getString(R.string.safe_lock_screen_content), PackageUtils.getAppName(PluginLoadActivity.this, packageName)));
            } else {
                messageText.setText(String.format(getString(R.string.applock_message), PackageUtils.getAppName(PluginLoadActivity.this, packageName)));
            }
            // The icon grows from 0 to full size about its centre while fading from 0 to 1, both
            // over 2000 ms and repeating without end; AnimationSet(true) makes the two share one
            // interpolator.
            ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(2000);
            scaleAnimation.setRepeatMode(Animation.RESTART);
            scaleAnimation.setRepeatCount(Animation.INFINITE);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(2000);
            alphaAnimation.setRepeatMode(Animation.RESTART);
            alphaAnimation.setRepeatCount(Animation.INFINITE);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(scaleAnimation);
            animationSet.addAnimation(alphaAnimation);
            loadingIcon.startAnimation(animationSet);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void applyIntent(Intent intent) {
        Intent target = IntentHelper.getTargetIntent(intent);
        // Only a non-null target replaces pluginIntent, so a later intent without a target keeps
        // the earlier one.
        if (target != null) {
            this.pluginIntent = target;
        }
        // Removing before posting leaves a single pending timeout and restarts its 15 s count on
        // each call.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, timeoutMillis);

        if (PluginManager.getInstance().isConnected()) {
            // Connected but with no target means there is nothing to launch, so the screen closes
            // at once.
            if (pluginIntent == null) {
                finish();
            } else {
                handler.removeCallbacks(startActivityRunnable);
                // Remove-then-post keeps one pending launch, running 1000 ms from the latest
                // request.
                handler.postDelayed(startActivityRunnable, 1000);
            }
        } else {
            if (serviceConnection == null) {
                serviceConnection = new ServiceConnection() {

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        // On connection, the launch is scheduled and the timeout restarted, giving
                        // the launch a fresh 15 s window after the service becomes available.
                        handler.removeCallbacks(startActivityRunnable);
                        handler.postDelayed(startActivityRunnable, 1000);
                        handler.removeCallbacks(timeoutRunnable);
                        handler.postDelayed(timeoutRunnable, timeoutMillis);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                };
                PluginManager.getInstance().addServiceConnection(serviceConnection);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        applyIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels only the timeout, so a stopped screen is not finished by the timer; a pending
        // launch runnable stays in place.
        handler.removeCallbacks(timeoutRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the connection from PluginManager so its callback can no longer post to this
        // destroyed activity's handler.
        if (serviceConnection != null) {
            PluginManager.getInstance().removeServiceConnection(serviceConnection);
            serviceConnection = null;
        }
        resumeReceiver.unregister(this);
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(startActivityRunnable);
    }
}
