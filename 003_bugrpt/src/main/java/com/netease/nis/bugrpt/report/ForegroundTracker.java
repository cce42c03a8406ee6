/*
 * Decides whether the process is in the background from two signals: a count of started
 * activities, and whether the current call stack passes through android.app.Activity. The count is
 * kept by lifecycle callbacks that the constructor registers on the Application. Those callbacks
 * live in one static field, so each new tracker takes the place of the one before, and only the
 * latest tracker's count moves. unregisterCallbacks detaches them from outside.
 */
package com.netease.nis.bugrpt.report;

import android.app.Application;
import android.content.Context;
import android.os.Build;

// This class is used to track if a process goes to background or foreground.
public final class ForegroundTracker {

    // Android 4.0 is required
    private static Application.ActivityLifecycleCallbacks callbacks = null;

    /**
     * Written only by ActivityCountCallbacks, going up on each start and down on each stop, so
     * after three starts and two stops it is 1.
     */
    int startedActivityCount = 0;

    private Context context = null;

    public ForegroundTracker(Context context) {
        this.context = context;

        // register activity lifecycle callbacks
        Application application = null;
        // Below API level 14, or when the application context is not an Application, no callbacks
        // are registered and the count stays 0, so isBackground then rests on the stack check
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (context.getApplicationContext() instanceof Application) {
                application = (Application) context.getApplicationContext();
            }
            if (application == null) {
                return;
            }
            try {
                // the callbacks of an earlier tracker count for that one: they give way to this one's
                if (callbacks != null) {
                    application.unregisterActivityLifecycleCallbacks(callbacks);
                }
                callbacks = new ActivityCountCallbacks(this);
                application.registerActivityLifecycleCallbacks(callbacks);
            } catch (Exception e) {
            }
        } else {
            return;
        }
    }

    // Android 4.0 is required
    private void registerCallbacks() {

        Application application = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (context.getApplicationContext() instanceof Application) {
                application = (Application) context.getApplicationContext();
            }

            if (application == null) {
                return;
            }

            try {
                if (callbacks != null) {
                    application.unregisterActivityLifecycleCallbacks(callbacks);
                }
                callbacks = new ActivityCountCallbacks(this);
                application.registerActivityLifecycleCallbacks(callbacks);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Removes the callbacks registered by the latest tracker and swallows any failure of that
     * call; the static field still holds them afterwards.
     */
    public static void unregisterCallbacks(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Application application = null;

            if (context.getApplicationContext() instanceof Application) {
                application = (Application) context.getApplicationContext();
            }

            if (application == null) {
                return;
            }

            try {
                if (callbacks != null) {
                    application.unregisterActivityLifecycleCallbacks(callbacks);
                }
            } catch (Exception e) {
            }
        }
    }

    private static boolean hasActivityInStack() {

        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        boolean has = false;

        for (int i = 0; i < stack.length; i++) {
            // Only an exact class-name match counts, and the loop goes on past the first match.
            if (stack[i].getClassName().equals("android.app.Activity")) {
                has = true;
            }
        }

        return has;
    }

    // Returns true if the app is in background.
    public final boolean isBackground() {

        // Reports background only when no activity is started and the caller is not inside
        // android.app.Activity code; either signal alone makes the answer false.
        if (startedActivityCount == 0) {
            if (!hasActivityInStack()) {
                return true;
            }
        }

        return false;
    }
}
