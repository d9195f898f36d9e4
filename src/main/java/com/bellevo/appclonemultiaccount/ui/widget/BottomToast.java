/*
 * Shows a one-line message in its own window pinned to the bottom of the screen, added directly
 * through WindowManager. show removes any current message, inflates a fresh view, adds it and
 * schedules dismissal on a Handler bound to the main looper. dismiss cancels that schedule and
 * removes the window. The view field holds the window on screen, or null.
 */
package com.bellevo.appclonemultiaccount.ui.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bellevo.appclonemultiaccount.R;

public class BottomToast {
    private Context context;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private Handler handler;
    private View view;
    private final int layoutId = 2130968639;
    private final int messageId = R.id.toast_message;

    public BottomToast(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        handler = new Handler(context.getMainLooper());

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // TYPE_PHONE is a system overlay window type, so adding it requires the overlay
        // permission. NOT_TOUCHABLE lets touches pass through to whatever lies below.
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // BOTTOM|LEFT with x and y at 0 and MATCH_PARENT width pins the message flush to the
        // bottom, across the full width.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        layoutParams.x = 0;
        layoutParams.y = 0;
    }

    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    /**
     * Shows the message row at the bottom of the screen, replacing one already shown, and
     * dismisses it after a short delay.
     */
    public void show(String message) {
        // Calling dismiss first removes the previous window and its pending timer, so repeated
        // calls never stack windows or timers.
        dismiss();
        view = LayoutInflater.from(context).inflate(layoutId, null);
        ((TextView) view.findViewById(messageId)).setText(message);
        windowManager.addView(view, layoutParams);
        // The message is removed 3500 ms after it is shown.
        handler.postDelayed(dismissRunnable, 3500);
    }

    public void dismiss() {
        handler.removeCallbacks(dismissRunnable);
        // Checking getParent skips views that were never added or were already removed.
        if (this.view != null && this.view.getParent() != null) {
            windowManager.removeView(view);
        }
        this.view = null;
    }
}
