/*
 * Keeps per-day counters in the "CrashTimes" shared preferences so the reporter can cap its daily
 * reports and mobile traffic. Both limit checks compare the stored date with today's yyyy-MM-dd.
 * On a new day they rewrite the date and zero every counter. The increment methods never look at
 * the date, so a check should run before counting; otherwise a count added on a new day lands on
 * yesterday's tally and is wiped by the next check.
 */
package com.netease.nis.bugrpt.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.nis.bugrpt.crash.CrashReportData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class CrashCounter {
	public final static String prefsName = "CrashTimes";
	public final static String keyDate = "date";
	public final static String keyCatchedTimes = "catchedExcepitonTimes";
	public final static String keyUserLogTimes = "userLogTimes";
	public final static String keyCrashTimes = "crashTimes";
	public final static String keyMobileTraffic = "mobileTraffic";
	private Context context = null;
	
	public CrashCounter(Context context){
		this.context = context;
	}
	
	/**
	 * Caught exceptions and user logs are capped at 100 per day, crashes at 200; a
	 * caught-exception flag wins over a user-log flag when picking the counter. Example: with
	 * today's date stored and a caught exception, a stored count of 100 gives true and 99 gives
	 * false.
	 */
	public boolean isDailyLimitReached(CrashReportData data){
		    boolean ret = false;
			try {
				SharedPreferences preferences = context.getSharedPreferences(
						CrashCounter.prefsName, Context.MODE_PRIVATE);
				String date = preferences.getString(CrashCounter.keyDate, "");
				Calendar cal = Calendar.getInstance();
				String curDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
						.format(cal.getTime());

				String key = CrashCounter.keyCrashTimes;
				if (data.isCatchedException()) {
					key = CrashCounter.keyCatchedTimes;
				} else if (data.isUserLog()) {
					key = CrashCounter.keyUserLogTimes;
				}

				int curCount = preferences.getInt(key, 0);
				if (date.equals(curDate)) {
					if (data.isCatchedException() || data.isUserLog()) {
						if (curCount >= 100)
							ret = true;
					} else if (curCount >= 200)
						ret = true;
				} else {
					// On the first check of a new day the counters are reset and false is
					// returned, even if the old count was over the cap.
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString(CrashCounter.keyDate, curDate);
					editor.putInt(CrashCounter.keyCatchedTimes, 0);
					editor.putInt(CrashCounter.keyUserLogTimes, 0);
					editor.putInt(CrashCounter.keyCrashTimes, 0);
					editor.putInt(CrashCounter.keyMobileTraffic, 0);
					editor.commit();
				}
			} catch (Exception e) {
				// Any failure, such as a null context or null data, is logged and reported as not
				// limited.
				e.printStackTrace();
			}
			return ret;
		}
		
		/**
		 * Picks the counter the same way as isDailyLimitReached and stores count plus one with a
		 * synchronous commit.
		 */
		public void incrementCrashCount(CrashReportData data ) {
			try {
				String key = CrashCounter.keyCrashTimes;
				if (data.isCatchedException()) {
					key = CrashCounter.keyCatchedTimes;
				} else if (data.isUserLog()) {
					key = CrashCounter.keyUserLogTimes;
				}
				SharedPreferences preferences = context.getSharedPreferences(
						CrashCounter.prefsName, Context.MODE_PRIVATE);
				int count = preferences.getInt(key, 0);
				count++;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(key, count);
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Adds len to the running traffic total without checking the date.
		 */
		public void addMobileTraffic(int len){
			try {
				SharedPreferences preferences = context.getSharedPreferences(
						CrashCounter.prefsName, Context.MODE_PRIVATE);
				int count = preferences.getInt(CrashCounter.keyMobileTraffic, 0);
				count += len;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(CrashCounter.keyMobileTraffic, count);
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public boolean isTrafficLimitReached() {
			boolean ret = false;
			try {
				SharedPreferences preferences = context.getSharedPreferences(
						CrashCounter.prefsName, Context.MODE_PRIVATE);
				String date = preferences.getString(CrashCounter.keyDate, "");
				Calendar cal = Calendar.getInstance();
				String curDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
						.format(cal.getTime());

				int len = preferences.getInt(CrashCounter.keyMobileTraffic, 0);
				if (date.equals(curDate)) {
					// True once today's traffic total is at or above 20971520; a new day resets
					// all counters just as isDailyLimitReached does.
					if (len >= 20971520)
						ret = true;
				} else {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString(CrashCounter.keyDate, curDate);
					editor.putInt(CrashCounter.keyCatchedTimes, 0);
					editor.putInt(CrashCounter.keyUserLogTimes, 0);
					editor.putInt(CrashCounter.keyCrashTimes, 0);
					editor.putInt(CrashCounter.keyMobileTraffic, 0);
					editor.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}


}
