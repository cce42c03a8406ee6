/*
 * Keeps a running count of started activities in a ForegroundTracker. Each start adds one and each
 * stop takes one away, and every other lifecycle event is ignored, so the count is zero when no
 * activity of the process is between start and stop.
 */
package com.netease.nis.bugrpt.report;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

final class ActivityCountCallbacks implements Application.ActivityLifecycleCallbacks {
    final ForegroundTracker tracker;

    ActivityCountCallbacks(ForegroundTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        tracker.startedActivityCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        tracker.startedActivityCount--;
    }
}
