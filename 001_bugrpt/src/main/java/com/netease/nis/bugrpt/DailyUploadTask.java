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

    private Context context = null;

    public DailyUploadTask(Context context) {
        this.context = context;
    }

    private boolean dailyOnly = false;

    private static boolean initialized = false;

    @Override
    public final void run() {
        try {
            // When dailyOnly is set, the upload is skipped if today's date is already stored. The
            // date is saved only after a successful upload, so a failed day is retried on the next
            // run. Every failure is swallowed, so run never throws.
            if (!dailyOnly || !isUploadedToday()) {
                if (CrashUploader.upload(buildEncodedBody(),
                        AppConfig.START_UP_TYPE, true) && dailyOnly) {
                    saveUploadDate();
                }
            }
        } catch (Exception e) {
        }
    }

    private boolean isUploadedToday() {
        boolean uploadedToday = false;
        // The day is taken from the default time zone as "yyyy-MM-dd". Any error counts as not
        // uploaded, so the upload is still tried.
        try {
            SharedPreferences settings = context.getSharedPreferences(
                    "InitTag", Context.MODE_PRIVATE);
            // A missing "date" key yields "", which never equals a formatted date.
            String recordedDate = settings.getString("date", "");
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.CHINA);
            String todayDate = sdf.format(cal.getTime());

            if (recordedDate.equals(todayDate)) {
                uploadedToday = true;
            } else {
                uploadedToday = false;
            }
        } catch (Exception e) {
            uploadedToday = false;
        }
        return uploadedToday;
    }

    private void saveUploadDate() {
        try {
            SharedPreferences.Editor settings = context.getSharedPreferences(
                    "InitTag", Context.MODE_PRIVATE).edit();
            Calendar cal = Calendar.getInstance();
            // Pattern and locale must match isUploadedToday exactly, or the stored date would
            // never compare equal.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.CHINA);
            String todayDate = sdf.format(cal.getTime());
            settings.putString("date", todayDate);
            // commit writes synchronously, so the date is stored before run returns.
            settings.commit();
        } catch (Exception e) {
        }
    }

    private String buildReportJson() {
        String jsonStr = "";
        JSONObject jsObj = new JSONObject();
        try {
            AppInfo appInfo = new AppInfo();
            String appver = appInfo.getVersionName(context);
            String appname = appInfo.getAppName(context);
            String packagename = context.getPackageName();

            DeviceInfo devInf = new DeviceInfo();
            String imei = devInf.getImei(context);
            String osversion = devInf.getOsVersion();
            // Keeps only the screen-size bits. LARGE and XLARGE both count as a tablet.
            int mask = context.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK;
            boolean largeScreenDevice = (mask >= Configuration.SCREENLAYOUT_SIZE_LARGE);
            String device = "";
            if (largeScreenDevice) {
                device = "Tablet";
            } else {
                device = "phone";
            }
            String model = devInf.getModel();
            String company = devInf.getManufacturer();
            String mac = devInf.getMacAddress(context);
            String daid = devInf.getDeviceHash(context);
            String android_id = devInf.getAndroidId(context);
            String network = devInf.getNetworkType(context);
            String carrier = devInf.getOperatorName(context);
            String open_uuid = devInf.getDeviceIdentifier(context);

            // With org.json, a null value removes the key, so a field that could not be read is
            // left out rather than sent as null.
            jsObj.put("appname", appname);
            jsObj.put("appver", appver);
            jsObj.put("packagename", packagename);
            jsObj.put("imei", imei);
            jsObj.put("mac", mac);
            jsObj.put("daid", daid);
            jsObj.put("android_id", android_id);
            jsObj.put("open_uuid", open_uuid);
            jsObj.put("os", "Android");
            jsObj.put("osversion", osversion);
            jsObj.put("device", device);
            jsObj.put("model", model);
            jsObj.put("company", company);
            jsObj.put("carrier", carrier);
            jsObj.put("network", network);

            // Serializing last means any earlier exception yields "" instead of partial JSON.
            jsonStr = jsObj.toString();
        } catch (Exception e) {
        }

        return jsonStr;
    }

    private String buildEncodedBody() {
        String body = "";

        try {
            // The HashMap does not fix the order of "head" and "data" in the body. On failure the
            // body is "", which upload rejects without sending.
            Map contentMap = new HashMap();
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
