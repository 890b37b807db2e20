/*
 * Lazily created single instance around a synchronized list of activities. removeActivity() drops
 * the given instance if it is present, and does nothing otherwise.
 */
package com.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of the app's open activities.
 */
public class ActivityManager2 {
    private static ActivityManager2 instance = null;

    public static synchronized ActivityManager2 getInstance() {
        if (instance == null) {
            instance = new ActivityManager2();
        }
        return instance;
    }

    private final List<Activity> activities = new ArrayList<Activity>();

    private ActivityManager2() {
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
