/*
 * Sends one startup report describing the app and the device through CrashUploader, on whatever
 * thread runs it. The body is form-encoded with a head field holding the JSON header from
 * CrashUploader.buildHeader and a data field holding a JSON object of app and device values. When
 * dailyOnly is true, a date marker stored under "date" in the "InitTag" preferences blocks a
 * second upload on the same calendar day. That marker is written only after an upload succeeds.
 * Every exception is caught, so run never throws.
 */
package com.netease.nis.bugrpt;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.netease.nis.bugrpt.util.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class DailyUploadTask implements Runnable {

    /**
     * Supplies the preferences, resources, package name and app/device lookups used below.
     */
    private Context context = null;

    public DailyUploadTask(Context context) {
        this.context = context;
    }

    /**
     * When false, every run uploads and the stored date is neither checked nor written.
     */
    private boolean dailyOnly = false;

    /**
     * Static, so it is shared by all instances. It is passed as the encoded flag to buildHeader
     * and decides whether isencoded is "1" or "0".
     */
    private static boolean initialized = false;

    @Override
    public final void run() {
        try {
            // Short-circuit: the preferences are read only when dailyOnly is true.
            if (!dailyOnly || !isUploadedToday()) {
                // Passing true triples the timeout. The date is saved only when the upload
                // returned true and dailyOnly is set, so a failed upload is retried on the next
                // run.
                if (CrashUploader.upload(buildEncodedBody(),
                        AppConfig.START_UP_TYPE, true) && dailyOnly) {
                    saveUploadDate();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Compares the stored yyyy-MM-dd string with today in the default time zone. A missing key
     * gives "", which never matches, and any error counts as not uploaded, so an upload is
     * attempted.
     */
    private boolean isUploadedToday() {
        boolean uploadedToday = false;
        try {
            SharedPreferences settings = context.getSharedPreferences(
                    "InitTag", Context.MODE_PRIVATE);
            String recordedDate = settings.getString("date", "");
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.CHINA);
            String todayDate = sdf.format(cal.getTime());

            uploadedToday = recordedDate.equals(todayDate);
        } catch (Exception e) {
            uploadedToday = false;
        }
        return uploadedToday;
    }

    /**
     * The pattern must match isUploadedToday exactly, or the comparison never succeeds. commit
     * writes synchronously.
     */
    private void saveUploadDate() {
        try {
            SharedPreferences.Editor settings = context.getSharedPreferences(
                    "InitTag", Context.MODE_PRIVATE).edit();
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.CHINA);
            String todayDate = sdf.format(cal.getTime());
            settings.putString("date", todayDate);
            settings.commit();
        } catch (Exception e) {
        }
    }

    /**
     * If any lookup or put throws, the whole result is "", so the data field is sent empty rather
     * than partly filled.
     */
    private String buildReportJson() {
        String jsonStr = "";
        JSONObject jsObj = new JSONObject();
        try {
            String appver = AppInfo.getVersionName(context);
            String appname = AppInfo.getAppName(context);
            String packagename = context.getPackageName();

            DeviceInfo deviceInfo = new DeviceInfo();
            String imei = deviceInfo.getImei(context);
            String osversion = deviceInfo.getOsVersion();
            // Keeps only the screen-size bits. LARGE and XLARGE map to "Tablet", while SMALL,
            // NORMAL and UNDEFINED (0) fall below LARGE and map to "phone".
            int mask = context.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK;
            boolean largeScreenDevice = (mask >= Configuration.SCREENLAYOUT_SIZE_LARGE);
            String device = "";
            if (largeScreenDevice) {
                device = "Tablet";
            } else {
                device = "phone";
            }
            String model = deviceInfo.getModel();
            String company = DeviceInfo.getManufacturer();
            String mac = deviceInfo.getMacAddress(context);
            String daid = deviceInfo.getDeviceHash(context);
            String androidId = deviceInfo.getAndroidId(context);
            String network = DeviceInfo.getNetworkType(context);
            String carrier = DeviceInfo.getOperatorName(context);
            String openUuid = deviceInfo.getDeviceIdentifier(context);

            jsObj.put("appname", appname);
            jsObj.put("appver", appver);
            jsObj.put("packagename", packagename);
            jsObj.put("imei", imei);
            jsObj.put("mac", mac);
            jsObj.put("daid", daid);
            jsObj.put("android_id", androidId);
            jsObj.put("open_uuid", openUuid);
            jsObj.put("os", "Android");
            jsObj.put("osversion", osversion);
            jsObj.put("device", device);
            jsObj.put("model", model);
            jsObj.put("company", company);
            jsObj.put("carrier", carrier);
            jsObj.put("network", network);

            jsonStr = jsObj.toString();
        } catch (Exception e) {
        }

        return jsonStr;
    }

    /**
     * Produces something like "head=%7B...%7D&data=%7B...%7D", with field order set by HashMap
     * iteration. If an exception leaves the body "", upload returns false without a request.
     */
    private String buildEncodedBody() {
        String body = "";

        try {
            Map<String, String> contentMap = new HashMap<String, String>();
            String headJson = CrashUploader.buildHeader(CrashHandler
                    .getInstance().getAppID(), initialized);
            String dataJson = buildReportJson();
            contentMap.put("head", headJson);
            contentMap.put("data", dataJson);
            body = CrashUploader.buildQuery(contentMap, "UTF-8");
        } catch (Exception e) {
        }

        return body;
    }
}
