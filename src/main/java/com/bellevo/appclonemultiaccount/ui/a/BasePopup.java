/*
 * Base for popups shown as full-screen overlays over other apps. show builds the view through the
 * subclass's createView, adds it with FloatingWindow's overlay layout, focuses it and registers
 * for system-dialog close broadcasts. dismiss undoes those steps and then lets the subclass drop
 * its view. The showing flag makes both calls no-ops when repeated, so each add and registration
 * is paired with exactly one removal and unregistration.
 */
package com.bellevo.appclonemultiaccount.ui.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.bellevo.appclonemultiaccount.ui.widget.FloatingWindow;

/**
 * Overlay popup added through WindowManager. Its view is built by {@link #createView()} on each
 * show and dropped by {@link #destroyView()} on dismiss; a system-dialog close (home, recent apps)
 * dismisses it.
 */
public abstract class BasePopup {
    protected Context context;
    protected View contentView;
    private final Handler handler;
    private final WindowManager windowManager;
    private boolean showing;

    /**
     * Runs on the handler passed to the constructor, since show registers with it; a home or
     * recent-apps press therefore dismisses the popup.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismiss();
        }
    };

    protected BasePopup(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /** Sets {@link #contentView}. */
    protected abstract void createView();

    protected abstract void destroyView();

    protected abstract void logState();

    public void show() {
        // A second show would add the same view twice and register the receiver again, so it
        // returns early.
        if (showing) {
            return;
        }
        createView();
        windowManager.addView(contentView, FloatingWindow.overlayParams());
        // Focus is asked for once the view is in the window, so the popup can take key events.
        contentView.requestFocus();
        FloatingWindow.registerCloseReceiver(context, closeReceiver, handler);
        showing = true;
        logState();
    }

    public void dismiss() {
        if (!showing) {
            return;
        }
        // Unregistered before the view is removed; because the flag guards both methods, this
        // always matches the single registration made in show.
        context.unregisterReceiver(closeReceiver);
        windowManager.removeView(contentView);
        showing = false;
        // destroyView runs after removeView, so the subclass drops a view the window no longer
        // holds.
        destroyView();
        logState();
    }

    public boolean isShowing() {
        return showing;
    }
}
