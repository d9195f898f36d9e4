/*
 * Keeps one LockShadeWindow per package name in a map, so repeated requests reuse the same shade
 * and its state. Shades are created on demand and never removed; the map has no locking.
 */
package com.bellevo.appclonemultiaccount.ui.a;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * One lock shade per package, created on first request and kept for later shows.
 */
public class LockShadeRegistry {
    private static final LockShadeRegistry instance = new LockShadeRegistry();
    private final Map<String, LockShadeWindow> windows = new HashMap<>();

    public static LockShadeRegistry getInstance() {
        return instance;
    }

    /** The package's shade, or null if none was created yet. */
    public LockShadeWindow getWindow(String packageName) {
        return windows.get(packageName);
    }

    /**
     * The handler is used only when the shade is first created; later calls return the existing
     * shade and ignore the handler given.
     */
    public LockShadeWindow obtainWindow(String packageName, Handler handler) {
        LockShadeWindow window = windows.get(packageName);
        if (window == null) {
            window = new LockShadeWindow(packageName, handler);
            windows.put(packageName, window);
        }
        return window;
    }

    /** Hides every shade that is shown. */
    public void hideShown() {
        // Since shades never leave the map, this walks every shade created so far and hides only
        // the visible ones.
        for (LockShadeWindow window : windows.values()) {
            if (window.isShown()) {
                window.hide();
            }
        }
    }
}
