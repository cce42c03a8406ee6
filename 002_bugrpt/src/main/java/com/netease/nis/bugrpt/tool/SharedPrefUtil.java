/*
 * Throttles crash reports per day with three counters in the private preference file CrashTimes:
 * caught exceptions, user logs and unhandled crashes, stored with the date they belong to.
 * isReachLimitCount resets all counters when the stored date is not today; otherwise it compares
 * the bean's counter with that counter's cap. increaseCrashSendCount adds one to the same counter.
 * Only isReachLimitCount moves the date, so it has to run before the increment each day for counts
 * to start from zero.
 */
package com.netease.nis.bugrpt.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.netease.nis.bugrpt.crash.CrashDetailBean;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SharedPrefUtil {
    public static final String SHARED_PREFERENCE_NAME = "CrashTimes";
    public static final String SHARED_DATE = "date";
    public static final String SHARED_CATCHED_EXCEPTION_LIMIT = "catchedExcepitonTimes";
    public static final String SHARED_USER_LOG_LIMIT = "userLogTimes";
    public static final String SHARED_UNHANDLED_EXCEPTION_LIMIT = "crashTimes";

    private Context mContext = null;

    public SharedPrefUtil(Context ctx) {
        mContext = ctx;
    }

    public boolean isReachLimitCount(CrashDetailBean bean) {
        Boolean bRet = false;
        try {
            SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFERENCE_NAME, mContext.MODE_PRIVATE);
            String date = preferences.getString(SHARED_DATE, "");
            // get the current date
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat =
                    new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            // Dates are compared as yyyy-MM-dd strings in the device's default time zone, so the
            // day rolls over at local midnight.
            String today = dateFormat.format(calendar.getTime());

            String exceptionTimesDesc;
            // A bean flagged as both caught and user log counts as caught. increaseCrashSendCount
            // uses the same order, so both methods touch the same key.
            if (bean.isCatchedException()) {
                exceptionTimesDesc = SHARED_CATCHED_EXCEPTION_LIMIT;
            } else if (bean.isUserLog()) {
                exceptionTimesDesc = SHARED_USER_LOG_LIMIT;
            } else {
                exceptionTimesDesc = SHARED_UNHANDLED_EXCEPTION_LIMIT;
            }

            int crashTimes = preferences.getInt(exceptionTimesDesc, 0);
            Log.d("bugrpt", exceptionTimesDesc + ":" + crashTimes);
            // For example, a caught exception with 100 already sent today is limited. An unhandled
            // crash is allowed up to a count of 999 and blocked at 1000.
            if (date.equals(today)) {
                if (bean.isCatchedException() || bean.isUserLog()) {
                    if (crashTimes >= 100) {
                        Log.d("bugrpt", "user define exception is limited");
                        bRet = true;
                    }
                } else {
                    if (crashTimes >= 1000) {
                        Log.d("bugrpt", "unhandle exception is limited");
                        bRet = true;
                    }
                }
            } else {
                // save the today's date
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(SHARED_DATE, today);
                editor.putInt(SHARED_CATCHED_EXCEPTION_LIMIT, 0);
                editor.putInt(SHARED_USER_LOG_LIMIT, 0);
                editor.putInt(SHARED_UNHANDLED_EXCEPTION_LIMIT, 0);
                editor.commit();
            }
        } catch (Exception ex) {
            // Any failure, including a null bean or context, leaves the result false, so the
            // report is not blocked.
            ex.printStackTrace();
        }

        return bRet;
    }

    /**
     * Reads and writes the counter without checking the date. A count made before the day's first
     * isReachLimitCount call is therefore wiped by that call's reset.
     */
    public void increaseCrashSendCount(CrashDetailBean bean) {
        try {
            String exceptionTimesDesc;
            if (bean.isCatchedException()) {
                exceptionTimesDesc = SHARED_CATCHED_EXCEPTION_LIMIT;
            } else if (bean.isUserLog()) {
                exceptionTimesDesc = SHARED_USER_LOG_LIMIT;
            } else {
                exceptionTimesDesc = SHARED_UNHANDLED_EXCEPTION_LIMIT;
            }
            SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFERENCE_NAME, mContext.MODE_PRIVATE);
            int crashTimes = preferences.getInt(exceptionTimesDesc, 0);
            crashTimes++;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(exceptionTimesDesc, crashTimes);
            // commit writes synchronously, so the new count is stored before the method returns.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
