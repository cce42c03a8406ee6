/*
 * Counts started minus stopped activities through lifecycle callbacks on the Application, so that
 * isAppBackground can tell whether any activity is visible. The constructor registers at once. The
 * callback object sits in a static field, so a new monitor first removes the earlier monitor's
 * callbacks. From then on only the newest instance's count changes, because the anonymous
 * callbacks update the activityCount of the instance that created them.
 */
package com.netease.nis.bugrpt.init;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

public class ActivityStatusMonitor {
	/**
	 * Only starts seen after registration are counted; a stop of an activity started earlier still
	 * lowers it.
	 */
	private int activityCount = 0;
	private Context mContext = null;
	private static Application.ActivityLifecycleCallbacks mactivityLifecycleCallbacks = null;

	public ActivityStatusMonitor(Context ctx) {
		mContext = ctx;
		registerActiLifeCallbacks();
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void registerActiLifeCallbacks() {
		// Application lifecycle callbacks exist from API 14; on older devices nothing registers
		// and the count stays 0.
		if (Build.VERSION.SDK_INT >= 14) {
			Application application = null;
			if (mContext.getApplicationContext() instanceof Application) {
				application = (Application) mContext.getApplicationContext();
			}
			if (application != null) {
				// A failure to register is swallowed, leaving the count at 0.
				try {
					// the callbacks of an earlier monitor count for that one: they give way to this one's
					if (mactivityLifecycleCallbacks != null) {
						application.unregisterActivityLifecycleCallbacks(mactivityLifecycleCallbacks);
					}
					mactivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
						@Override
						public void onActivityStopped(Activity activity) {
							activityCount--;
						}

						@Override
						public void onActivityStarted(Activity activity) {
							activityCount++;
						}

						@Override
						public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

						}

						@Override
						public void onActivityResumed(Activity activity) {

						}

						@Override
						public void onActivityPaused(Activity activity) {

						}

						@Override
						public void onActivityDestroyed(Activity activity) {

						}

						@Override
						public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

						}
					};
					application.registerActivityLifecycleCallbacks(mactivityLifecycleCallbacks);
				} catch (Exception e2) {

				}
			}
		}
	}

	/**
	 * Removes whatever callbacks the static field holds, which are the newest monitor's even when
	 * called on an older instance.
	 */
	public void unregisterActiLifeCallbacks(Context ctx) {
		if (Build.VERSION.SDK_INT >= 14) {
			Application application = null;
			if (ctx.getApplicationContext() instanceof Application) {
				application = (Application) ctx.getApplicationContext();
			}
			try {
				if (application != null && mactivityLifecycleCallbacks != null) {
					application.unregisterActivityLifecycleCallbacks(mactivityLifecycleCallbacks);
				}
			} catch (Exception e2) {

			}
		}
	}

	/**
	 * True when any frame of the current thread belongs to android.app.Activity, that is, when the
	 * call runs beneath an Activity method.
	 */
	private boolean InForegroundByStackTrace() {
		boolean bForeground = false;
		StackTraceElement [] statckele = Thread.currentThread().getStackTrace();
		for(int j=0;j<statckele.length;j++){
			StackTraceElement cls = statckele[j];
			if(cls.getClassName().equals("android.app.Activity")){
				bForeground = true;
			}
		}
		return bForeground;
	}

	/**
	 * Example: a count of 0 still gives false when called from inside an Activity method.
	 */
	public boolean isAppBackground(){
		return (activityCount==0 && !InForegroundByStackTrace());
	}

}
