/*
 * Builds the same report layout as the Java handler, but for native crashes, which arrive as text.
 * data.tag is "ndk" here, and no start report is produced. interceptHandleException judges each
 * crash from the text it is given. A single instance lives in NdkHandlerHolder, and userId,
 * deviceId and startTime are set from outside.
 */
package com.netease.nis.ocr.report;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import com.netease.nis.basesdk.Logger;
import com.netease.nis.crashreport.BaseNdkHandler;
import com.netease.nis.ocr.OcrScanner;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NdkCrashHandler extends BaseNdkHandler {

    public static boolean enabled = false;

    public static class NdkHandlerHolder {
        /**
         * INSTANCE is created lazily when NdkHandlerHolder is first used.
         */
        @SuppressLint("StaticFieldLeak")
        public static final NdkCrashHandler INSTANCE = new NdkCrashHandler();
    }


    public String userId;
    public long startTime = 0;
    public String deviceId;

    @Override
    public Map<String, String> buildStartInfo() {
        // Always null: this handler supplies no start report.
        return null;
    }

    @Override
    public boolean interceptHandleException(String throwable) {
        // True only when the crash text names neither this SDK's package prefix nor the
        // ocr_scan.so library.
        return !throwable.contains("com.netease.nis.ocr.") && !throwable.contains("ocr_scan.so");
    }

    @Override
    public Map<String, String> buildCrashInfo(String crashInfo) {
        // Same fields as the Java crash report apart from tag. A JSONException is only logged, and
        // the partly filled objects are still returned.
        JSONObject head = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject machineInfoJson = new JSONObject();
        JSONObject extraInfo = new JSONObject();
        try {
            head.put("version", "1.0.1");
            head.put("appid", "YOUR_APP_ID");
            head.put("uploadtime", System.currentTimeMillis());
            head.put("isencoded", 0);

            data.put("appname", "示例身份证检测SDK");
            data.put("version", OcrScanner.SDK_VERSION);
            data.put("packagename", "com.netease.nis.ocr");
            data.put("tag", "ndk");
            data.put("exceptiontype", "exception");
            data.put("crashinfo", crashInfo);

            machineInfoJson.put("OS", Build.VERSION.CODENAME);
            machineInfoJson.put("OSVERSION", Build.VERSION.RELEASE);
            machineInfoJson.put("STARTTIME", startTime);
            machineInfoJson.put("CRASHTIME", System.currentTimeMillis());
            machineInfoJson.put("DEVICEID", deviceId);
            machineInfoJson.put("FINGERPRINT", Build.FINGERPRINT);
            machineInfoJson.put("MANUFACTURER", Build.MANUFACTURER);
            machineInfoJson.put("DEVICE", Build.DEVICE);
            machineInfoJson.put("MODEL", Build.MODEL);
            String cpuAbi;
            // On API 21 and above, all supported ABIs are comma-joined; older devices give CPU_ABI
            // plus CPU_ABI2 when that is non-empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cpuAbi = TextUtils.join(",", Build.SUPPORTED_ABIS);
            } else {
                cpuAbi = Build.CPU_ABI;
                cpuAbi = TextUtils.isEmpty(Build.CPU_ABI2) ? cpuAbi : (cpuAbi + "," + Build.CPU_ABI2);
            }
            machineInfoJson.put("CPU_ABI", cpuAbi);
            data.put("machineInfo", machineInfoJson.toString());
            // A null or empty userId is sent as an empty string.
            extraInfo.put("UserId", TextUtils.isEmpty(userId) ? "" : userId);
            data.put("extraInfo", extraInfo.toString());
        } catch (JSONException exception) {
            Logger.e(exception.getMessage());
        }
        Map<String, String> infoMap = new HashMap<>();
        infoMap.put("head", head.toString());
        infoMap.put("data", data.toString());
        return infoMap;
    }
}
