/*
 * Keeps one PasswordResetPopup per package name in a HashMap with no locking, created on the first
 * obtainPopup and never removed, so each package always reuses one popup.
 */
package com.bellevo.appclonemultiaccount.ui.a;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * One pattern reset popup per package, created on first request and kept for later shows.
 */
public class PasswordResetRegistry {
    private static final PasswordResetRegistry instance = new PasswordResetRegistry();
    private final Map<String, PasswordResetPopup> popups = new HashMap<>();

    public static PasswordResetRegistry getInstance() {
        return instance;
    }

    /** The package's popup, or null if none was created yet. */
    public PasswordResetPopup getPopup(String packageName) {
        return popups.get(packageName);
    }

    /**
     * The handler reaches only a newly created popup; for a package already in the map the stored
     * popup is returned and this handler is ignored.
     */
    public PasswordResetPopup obtainPopup(String packageName, Handler handler) {
        PasswordResetPopup popup = popups.get(packageName);
        if (popup == null) {
            popup = new PasswordResetPopup(packageName, handler);
            popups.put(packageName, popup);
        }
        return popup;
    }
}
