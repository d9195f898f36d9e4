/*
 * Keeps one process-wide list of the album's activities, in registration order. Activities add
 * themselves when created and remove themselves when destroyed. Other screens use the list to look
 * up or finish an activity by its exact class. All methods lock on the single instance.
 */
package com.talvalia.privatealbum.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the album's open activities, so one screen can find or finish another.
 */
public class ActivityStack {
    /**
     * The instance is created when the class loads, so getInstance needs no locking.
     */
    private static final ActivityStack INSTANCE = new ActivityStack();

    /**
     * Activities are appended in registration order, so the last entry is the newest.
     */
    private final List<Activity> activities = new ArrayList<>();

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Activity activity) {
        activities.add(activity);
    }

    public synchronized void unregister(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Returns the most recently registered activity of the class, or null.
     */
    public synchronized Activity findActivity(Class<? extends Activity> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            // Only the exact class matches; a subclass of cls is not returned.
            if (activities.get(i).getClass() == cls) {
                return activities.get(i);
            }
        }
        return null;
    }

    /**
     * Finishes every registered activity of the class.
     */
    public synchronized void finishActivity(Class<? extends Activity> cls) {
        // The loop runs over a copy, so the list can change during it without throwing
        // ConcurrentModificationException.
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity.getClass() == cls) {
                activity.finish();
            }
        }
    }
}
