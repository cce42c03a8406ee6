/*
 * Supplies what a base crash handler needs for Java crashes. interceptHandleException judges each
 * crash from its stack-trace text. buildCrashInfo and buildStartInfo each return a map whose
 * "head" and "data" entries hold JSON strings. A single instance lives in JavaHandlerHolder, and
 * userId, deviceId and startTime are plain fields set from outside before reports are built.
 */
package com.netease.nis.ocr.report;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.netease.nis.basesdk.Logger;
import com.netease.nis.basesdk.crash.BaseJavaCrashHandler;
import com.netease.nis.ocr.OcrScanner;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaCrashHandler extends BaseJavaCrashHandler {

    public static boolean enabled = false;

    /**
     * INSTANCE is created when JavaHandlerHolder is first used, following the JVM's class
     * initialization rules.
     */
    public static class JavaHandlerHolder {
        @SuppressLint("StaticFieldLeak")
        public static final JavaCrashHandler INSTANCE = new JavaCrashHandler();
    }
    public String userId;

    /**
     * Zero until set; copied into STARTTIME in each crash report.
     */
    public long startTime = 0;
    public String deviceId;

    @Override
    public boolean interceptHandleException(Throwable throwable) {
        // Returns false when the trace text is null. Otherwise it returns true only when the text
        // never contains this SDK's package prefix.
        String msg = Log.getStackTraceString(throwable);
        if (msg == null)
            return false;
        return !msg.contains("com.netease.nis.ocr.");
    }

    @Override
    public Map<String, String> buildCrashInfo(String crashInfo) {
        // A JSONException partway through is only logged, and the map still carries whatever
        // fields had been put before it.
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
            data.put("tag", "java");
            data.put("exceptiontype", "exception");
            data.put("crashinfo", crashInfo);

            // machineInfo and extraInfo are stored in data as JSON strings rather than nested
            // objects, so they appear escaped inside the data entry.
            machineInfoJson.put("OS", Build.VERSION.CODENAME);
            machineInfoJson.put("OSVERSION", Build.VERSION.RELEASE);
            machineInfoJson.put("STARTTIME", startTime);
            machineInfoJson.put("CRASHTIME", System.currentTimeMillis());
            machineInfoJson.put("DEVICEID", deviceId);
            machineInfoJson.put("FINGERPRINT", Build.FINGERPRINT);
            machineInfoJson.put("MANUFACTURER", Build.MANUFACTURER);
            machineInfoJson.put("DEVICE", Build.DEVICE);
            machineInfoJson.put("MODEL", Build.MODEL);
            // On API 21 and above, all supported ABIs are comma-joined, for example
            // "arm64-v8a,armeabi-v7a". Older devices give CPU_ABI, with CPU_ABI2 appended when it
            // is non-empty.
            String cpuAbi;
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

    @Override
    public Map<String, String> buildStartInfo() {
        JSONObject head = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            head.put("version", "1.0.1");
            head.put("appid", "YOUR_APP_ID");
            head.put("uploadtime", System.currentTimeMillis());
            head.put("isencoded", 0);

            data.put("appname", "示例身份证检测SDK");
            data.put("appver", OcrScanner.SDK_VERSION);
            data.put("packagename", "com.netease.nis.ocr");
            data.put("open_udid", deviceId);

            data.put("os", Build.VERSION.CODENAME);
            data.put("osVersion", Build.VERSION.RELEASE);
            data.put("device", Build.DEVICE);
            data.put("model", Build.MODEL);
        } catch (JSONException exception) {
            Logger.e(exception.getMessage());
        }
        Map<String, String> infoMap = new HashMap<>();
        infoMap.put("head", head.toString());
        infoMap.put("data", data.toString());
        return infoMap;
    }
}
