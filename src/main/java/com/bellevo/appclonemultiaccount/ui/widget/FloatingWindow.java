/*
 * Full-screen overlay host. Content goes into a FrameLayout root whose key handling turns the back
 * key into close, and a system-dialog close broadcast does the same while the window is shown.
 * close only calls the listener, so the owner must call dismiss itself. show and dismiss pair
 * addView with removeView and registration with unregistration, guarded by showing; overlayParams
 * and registerCloseReceiver also serve other popups.
 */
package com.bellevo.appclonemultiaccount.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Full-screen overlay window added through WindowManager. The back key or the system's
 * system-dialog close (home, recent apps) calls the close listener; the owner decides whether to
 * dismiss.
 */
public class FloatingWindow {

    public interface OnCloseListener {
        void onClose();
    }

    private final Context context;
    private final WindowManager windowManager;
    private final FrameLayout rootView;
    /**
     * May be null, in which case close does nothing and the window stays.
     */
    private OnCloseListener onCloseListener;
    private boolean showing;

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The system names a reason (home key, recent apps); an app collapsing the status bar
            // sends none.
            if (intent.getStringExtra("reason") != null) {
                close();
            }
        }
    };

    public FloatingWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        rootView = new FrameLayout(context) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Both the press and the release of back are consumed so nothing else reacts;
                // close fires once, on the release.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        close();
                    }
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };
    }

    /** Layout of an overlay above other apps that takes keys, so the back key reaches it. */
    public static WindowManager.LayoutParams overlayParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.format = PixelFormat.TRANSLUCENT;
        // TYPE_APPLICATION_OVERLAY is required from Android O for windows over other apps, and
        // older releases use TYPE_PHONE; both need the draw-over-apps permission.
        lp.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Places the window within the whole screen, status bar area included.
        lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        return lp;
    }

    /** Registers for ACTION_CLOSE_SYSTEM_DIALOGS, which the system sends on home and recent apps. */
    public static void registerCloseReceiver(Context context, BroadcastReceiver receiver, Handler handler) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // From API 33 registerReceiver takes an export flag; EXPORTED lets the system's broadcast
        // reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, null, handler, Context.RECEIVER_EXPORTED);
        } else {
            // The handler chooses the thread for onReceive; null means the main thread.
            context.registerReceiver(receiver, filter, null, handler);
        }
    }

    public void setContentView(View view) {
        // A later call replaces the earlier view rather than stacking it.
        rootView.removeAllViews();
        rootView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    public void show() {
        if (showing) {
            return;
        }
        windowManager.addView(rootView, overlayParams());
        // Made focusable in touch mode so requestFocus can succeed while the user is touching the
        // screen.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // No handler is passed, so onReceive runs on the main thread.
        registerCloseReceiver(context, closeReceiver, null);
        showing = true;
    }

    public void dismiss() {
        if (!showing) {
            return;
        }
        // Unregistered before the view is removed; the flag makes this match the single
        // registration in show.
        context.unregisterReceiver(closeReceiver);
        windowManager.removeView(rootView);
        showing = false;
    }

    private void close() {
        // Nothing is dismissed here; the listener decides what closing means.
        if (onCloseListener != null) {
            onCloseListener.onClose();
        }
    }
}
