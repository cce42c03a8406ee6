/*
 * Builds and uploads a startup report: run wraps app and device details into a form body and hands
 * it to CrashUploader as a startup log. The context comes through the constructor, while the SDK
 * version and the user strategy come through chained setters. setUserStrategy must be called
 * before run, since the app version and app ID are read from the strategy. While the static flag
 * is set, the report's JSON is encrypted through Utils.encodeData, and the same flag is passed
 * into the request head.
 */
package com.netease.nis.bugrpt.report;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.nis.bugrpt.CrashHandler;
import com.netease.nis.bugrpt.user.UserStrategy;
import com.netease.nis.bugrpt.util.AppInfo;
import com.netease.nis.bugrpt.util.CrashUploader;
import com.netease.nis.bugrpt.util.DeviceInfo;
import com.netease.nis.bugrpt.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class ReportTask implements Runnable {

    private Context context = null;
    private UserStrategy userStrategy = null;
    /**
     * Sent as a nested JSON object under sdkversion; it stays empty unless setSdkVersion is
     * called.
     */
    private JSONObject sdkVersion = new JSONObject();

    // flag indicating if the sent data is encrypted.
    private static boolean encryptEnabled = true;

    public ReportTask(Context context) {
        this.context = context;
    }

    public ReportTask setSdkVersion(JSONObject sdkVersion) {
        this.sdkVersion = sdkVersion;
        return this;
    }

    public ReportTask setUserStrategy(UserStrategy userStrategy) {
        this.userStrategy = userStrategy;
        return this;
    }

    @Override
    public void run() {
        try {
            // Any failure, including one thrown while building the body, is swallowed, so a run
            // that cannot send leaves no trace.
            CrashUploader.uploadData(buildRequestBody(), CrashHandler.LOGTYPE_STARTUP, true);
        } catch (Exception e) {
        }
    }

    private boolean isSentToday() {
        try {
            SharedPreferences sp = context.getSharedPreferences(
                    "InitTag",
                    Context.MODE_PRIVATE);

            String date = sp.getString("date", "");

            Calendar now = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.CHINA);

            String today = dateFormat.format(now.getTime());

            if (date.equals(today)) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private void markSentToday() {
        try {
            SharedPreferences sp = context.getSharedPreferences(
                    "InitTag",
                    Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sp.edit();

            Calendar now = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.CHINA);

            String date = dateFormat.format(now.getTime());

            editor.putString("date", date);
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Collects app and device fields into one flat JSON object and returns it as text, encrypted
     * while the flag is set. Any exception is printed and yields an empty string, because result
     * is only assigned after every field has been put.
     */
    private String buildReportBody() {
        String result = "";
        JSONObject jsonObject = new JSONObject();
        try {
            String appname = AppInfo.getAppName(context);

            // With a null user strategy this line throws, and the report body becomes an empty
            // string.
            String appver = userStrategy.getAppVersion(context);
            String packageName = context.getPackageName();

            DeviceInfo deviceInfo = new DeviceInfo();
            String imei = deviceInfo.getImei(context);
            String osversion = deviceInfo.getOsVersion();
            String device = DeviceInfo.getDeviceType(context);
            String model = deviceInfo.getModel();
            String company = DeviceInfo.getManufacturer();
            String mac = deviceInfo.getMacAddress(context);

            String network = DeviceInfo.getNetworkType(context);
            String carrier = DeviceInfo.getOperatorName(context);

            String daid = deviceInfo.getDeviceHash(context);

            String androidid = deviceInfo.getAndroidId(context);
            String openUUid = deviceInfo.getDeviceIdentifier(context);

            // namespace app
            jsonObject.put("appname", appname);
            jsonObject.put("appver", appver);
            jsonObject.put("packagename", packageName);

            // namespace device
            jsonObject.put("imei", imei);
            jsonObject.put("mac", mac);

            jsonObject.put("daid", daid);
            jsonObject.put("android_id", androidid);
            jsonObject.put("open_uuid", openUUid);

            jsonObject.put("", "Android");
            jsonObject.put("osversion", osversion);
            jsonObject.put("device", device);
            jsonObject.put("model", model);
            jsonObject.put("company", company);
            jsonObject.put("carrier", carrier);
            jsonObject.put("network", network);

            jsonObject.put("sdkversion", sdkVersion);

            if (encryptEnabled) {
                result = Utils.encodeData(jsonObject.toString());
            } else {
                result = jsonObject.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Form-encodes two parameters in UTF-8: head, built from the app ID and the encryption flag,
     * and data, the report body. If anything throws, for example with a missing user strategy, the
     * whole result is an empty string rather than a partial one.
     */
    private String buildRequestBody() {
        String encodeParamResult = "";
        try {
            Map<String, String> params = new HashMap<String, String>();
            String head = CrashUploader.buildBaseParams(userStrategy.getAppID(context),
                    encryptEnabled);
            String body = buildReportBody();
            params.put("head", head);
            params.put("data", body);
            encodeParamResult = CrashUploader.encodeParams(params, "UTF-8");
        } catch (Exception e) {
        }
        return encodeParamResult;
    }
}
