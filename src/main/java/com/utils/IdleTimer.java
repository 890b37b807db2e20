package com.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the screen on while the user reads. start(ms) keeps it on for ms from now, and each call
 * restarts that time; after it the system may turn the screen off as usual. start() keeps it on
 * until stop(). Needs the WAKE_LOCK permission.
 */
public class IdleTimer {
    private final PowerManager.WakeLock wakeLock;

    @SuppressWarnings("deprecation")
    public IdleTimer(Context context, String tag) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, tag);
        // One holder: a new start replaces the previous one instead of stacking.
        wakeLock.setReferenceCounted(false);
    }

    public void start(long timeoutMs) {
        try {
            wakeLock.acquire(timeoutMs);
        } catch (SecurityException e) {
            Logger.error("IdleTimer", e);
        }
    }

    public void start() {
        try {
            wakeLock.acquire();
        } catch (SecurityException e) {
            Logger.error("IdleTimer", e);
        }
    }

    public void stop() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
