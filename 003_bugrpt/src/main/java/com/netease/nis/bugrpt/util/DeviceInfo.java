/*
 * Gathers device, network, storage, CPU and build details for crash reports. Instance getters
 * cache identifiers in string fields, where an empty string means not yet read, while static
 * helpers query system services, Build fields, /proc and /system files on every call.
 * buildCrashInfo is the main assembly path: it stamps times and identifiers, copies the Build
 * fields by reflection with a native fallback, then adds memory sizes, a sampled CPU usage, a root
 * flag, resolution and orientation into one JSONObject. Most helpers swallow exceptions and return
 * empty strings, "unknown", or negative size sentinels instead of throwing.
 */
package com.netease.nis.bugrpt.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.netease.nis.bugrpt.NativeCrashHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.UUID;

import org.json.JSONObject;

public final class DeviceInfo {
    /**
     * Caches for the instance getters; each starts empty, and its getter re-reads the source
     * whenever the value is empty or null, so a failed or empty read is retried on the next call.
     */
    private String deviceId = "";
    private String osVersion = "";
    private String androidId = "";
    private String macAddress = "";
    private String model = "";
    private String deviceHash = "";

    /**
     * Joins a String array with commas and no spaces, e.g. {"arm64-v8a","armeabi-v7a"} gives
     * "arm64-v8a,armeabi-v7a"; a null or non-String-array argument fails inside the try and yields
     * an empty string.
     */
    public static String joinArray(Object obj) {
        StringBuffer sb = new StringBuffer("");
        try {
            String[] values = (String[]) obj;
            int count = 0;
            for (String s : values) {
                count++;
                sb.append(s);
                // Comparing the running count with the length keeps a comma off the last element.
                if (count != values.length) {
                    sb.append(',');
                }
            }
        } catch (Exception e) {
        }
        return sb.toString();
    }

    /**
     * Scans /system/build.prop for the ABI list property or the single ABI property and returns
     * the first entry of its value; the result is empty when the file is missing, neither key is
     * present, or reading fails.
     */
    public static String getCpuAbi() {
        String cpuAbi = "";
        String filepath = "/system/build.prop";
        boolean isExist = Utils.fileExists(filepath);
        FileReader fr = null;
        BufferedReader br = null;
        if (isExist) {
            try {
                String cpuList = null;
                fr = new FileReader(filepath);
                br = new BufferedReader(fr, 2048);
                String line;
                // the first matching ABI property wins
                while ((line = br.readLine()) != null) {
                    // Splitting with a limit of 2 keeps any further '=' characters inside the
                    // value, and lines without '=' are skipped.
                    String[] property = line.split("=", 2);
                    if (property.length != 2) {
                        continue;
                    }
                    if (property[0].equals("ro.product.cpu.abilist")) {
                        cpuList = property[1];
                        break;
                    } else if (property[0].equals("ro.product.cpu.abi")) {
                        cpuList = property[1];
                        break;
                    }
                }
                if (cpuList != null) {
                    // For a value such as "arm64-v8a,armeabi-v7a,armeabi" only "arm64-v8a" is
                    // kept.
                    cpuAbi = cpuList.split(",")[0];
                }
                return cpuAbi;
            } catch (FileNotFoundException e2) {
                e2.printStackTrace();
            } catch (IOException e3) {
                e3.printStackTrace();
            } catch (NullPointerException e4) {
                e4.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e2) {
                    }
                }
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (Exception e2) {
                    }
                }
            }
        }
        return cpuAbi;
    }

    /**
     * Reads the telephony device ID and caches it in deviceId; any exception, such as a
     * SecurityException when the phone-state permission is not granted, stores an empty string so
     * the lookup is tried again later.
     */
    public final String getImei(Context context) {
        if (this.deviceId == null || this.deviceId.equals("")) {
            try {
                this.deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (Exception e) {
                this.deviceId = "";
            }
        }
        return this.deviceId;
    }

    /**
     * Static and uncached; returns an empty string if reading the Build field throws.
     */
    private static String getSerial() {
        String serial = "";
        try {
            serial = android.os.Build.SERIAL;
        } catch (Exception e) {
        }
        return serial;
    }

    /**
     * Caches the release string from Build.VERSION on the first non-empty read.
     */
    public final String getOsVersion() {
        if (this.osVersion == null || this.osVersion.equals("")) {
            try {
                this.osVersion = Build.VERSION.RELEASE;
            } catch (Exception e) {
                this.osVersion = "";
            }
        }
        return this.osVersion;
    }

    public final String getModel() {
        if (this.model == null || this.model.equals("")) {
            try {
                this.model = Build.MODEL;
            } catch (Exception e) {
                this.model = "";
            }
        }
        return this.model;
    }

    private static String getFingerprint() {
        String f = "";
        try {
            f = Build.FINGERPRINT;
        } catch (Exception e) {
        }
        return f;
    }

    /**
     * Cached Android ID; the shared value in FAKE_ANDROID_ID is not filtered here, only by
     * getDeviceIdentifier and getDeviceHash.
     */
    public final String getAndroidId(Context context) {
        if (this.androidId == null || this.androidId.equals("")) {
            try {
                this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                this.androidId = "";
            }
        }
        return this.androidId;
    }

    // Android ID shared by many devices, so it cannot identify a device
    public final static String FAKE_ANDROID_ID = "9774d56d682e549c";

    public static String getManufacturer() {
        String mf;
        try {
            mf = Build.MANUFACTURER;
        } catch (Exception e) {
            mf = "";
        }
        return mf;
    }

    public static String getDeviceType(Context context) {
        if (isTablet(context)) {
            return "Tablet";
        } else {
            return "phone";
        }
    }

    /**
     * Uncached static variant of getAndroidId, used by buildCrashInfo without creating a cache;
     * returns an empty string when the settings lookup throws.
     */
    public static String readAndroidId(Context context) {
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        return androidId;
    }

    /**
     * Picks the first usable identifier in a fixed order: IMEI, Android ID, hardware serial, Wi-Fi
     * MAC, and finally a random UUID persisted in preferences. Each source is skipped when null or
     * empty, and the Android ID is also skipped when it equals the shared value.
     */
    public final String getDeviceIdentifier(Context context) {
        String temp;
        if ((temp = getImei(context)) != null && !temp.equals("")) {
            return temp;
        } else if ((temp = getAndroidId(context)) != null && !temp.toLowerCase().equals(FAKE_ANDROID_ID) && !temp.equals("")) {
            return temp;
        } else if (!(temp = getSerial()).equals("")) {
            return temp;
        } else if ((temp = getMacAddress(context)) != null && !temp.equals("")) {
            return temp;
        }
        // Reached only when every hardware-based source came back empty, so the result is still
        // stable across calls once the UUID is stored.
        return getOpenUdid(context);
    }

    /**
     * Returns "WIFI" for Wi-Fi, a radio technology name for mobile data, and "unknown" when there
     * is no active network, the type is neither Wi-Fi nor mobile, or any lookup throws.
     */
    public static String getNetworkType(Context context) {
        String strNetworkType = "unknown";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                return strNetworkType;
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                strNetworkType = "WIFI";
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    int mobileType = tm.getNetworkType();
                    // Technologies without a case fall to the default branch, so a code of 20 is
                    // reported as "MOBILE(20)".
                    switch (mobileType) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            strNetworkType = "GPRS";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            strNetworkType = "EDGE";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            strNetworkType = "UMTS";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            strNetworkType = "HSDPA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            strNetworkType = "HSUPA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            strNetworkType = "HSPA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            strNetworkType = "CDMA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            strNetworkType = "EVDO_0";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            strNetworkType = "EVDO_A";
                            break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            strNetworkType = "1xRTT";
                            break;
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            strNetworkType = "iDen";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            strNetworkType = "EVDO_B";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            strNetworkType = "LTE";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            strNetworkType = "eHRPD";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            strNetworkType = "HSPA+";
                            break;
                        default:
                            strNetworkType = "MOBILE" + "(" + mobileType + ")";
                    }
                }
            }
        } catch (Exception e) {
        }
        return strNetworkType;
    }

    /**
     * Caches the Wi-Fi MAC address in lower case; if the connection info gives null, the field
     * stays null and the next call queries again.
     */
    public final String getMacAddress(Context context) {
        if (this.macAddress == null || this.macAddress.equals("")) {
            try {
                WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                macAddress = wifiInfo.getMacAddress();
                if (macAddress != null) {
                    macAddress = macAddress.toLowerCase();
                }
            } catch (Exception e) {
                this.macAddress = "";
            }
        }
        return this.macAddress;
    }

    /**
     * Maps the start of the subscriber ID to one of three fixed carrier labels, two prefixes
     * sharing the first label; any other prefix gives "unknown", and a null ID throws inside the
     * try, which also leaves "unknown".
     */
    public static String getOperatorName(Context context) {
        String operatorName = "unknown";
        try {
            String subscriberId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
            if (subscriberId.startsWith("46000")) {
                operatorName = "中国移动";
            } else if (subscriberId.startsWith("46002")) {
                operatorName = "中国移动";
            } else if (subscriberId.startsWith("46001")) {
                operatorName = "中国联通";
            } else if (subscriberId.startsWith("46003")) {
                operatorName = "中国电信";
            } else {
                operatorName = "unknown";
            }
        } catch (Exception e) {
        }
        return operatorName;
    }

    /**
     * Builds a stable device fingerprint from IMEI, Android ID, MAC address and model,
     * concatenated in that order with nulls replaced by empty strings, then SHA-1 hashed to hex
     * and cached.
     */
    public final String getDeviceHash(Context context) {
        if (this.deviceHash == null || this.deviceHash.equals("")) {
            try {
                String strDeviceHash = "";
                String strImei = getImei(context);
                String strAndroidId = getAndroidId(context);
                String strMacAddr = getMacAddress(context);
                String strModel = getModel();
                if (strImei == null) {
                    strImei = "";
                }
                // The shared Android ID is dropped so devices reporting it do not hash alike on
                // that part alone.
                if (strAndroidId == null || strAndroidId.toLowerCase().equals(FAKE_ANDROID_ID)) {
                    strAndroidId = "";
                }
                if (strMacAddr == null) {
                    strMacAddr = "";
                }
                if (strModel == null) {
                    strModel = "";
                }
                strDeviceHash = strImei + strAndroidId + strMacAddr + strModel;
                // If hashing fails, hashSha1 returns its input, so the cache then holds the raw
                // concatenation instead of a hash.
                this.deviceHash = hashSha1(strDeviceHash);

            } catch (Exception e) {
                this.deviceHash = "";
            }
        }
        return this.deviceHash;
    }


    /**
     * Every size is formatted in MiB with two decimals; sizes that come back as the -1 (not
     * mounted) or -2 (unknown) sentinels are written as "0".
     */
    public static JSONObject getMemoryInfo(Context context) {
        JSONObject memoryInfo = new JSONObject();
        try {
            long sdcardTotalSize = getSdCardTotalSize();
            long sdcardAvailSize = getSdCardAvailSize();
            long innerTotalSize = getInnerTotalSize();
            long innerAvailSize = getInnerAvailSize();
            long ramTotalSize = getRamTotalSize();
            long ramAvailSize = getRamAvailSize(context);
            memoryInfo.put("SDCard_TotalSize", formatSize(sdcardTotalSize));
            memoryInfo.put("SDCard_AvailSize", formatSize(sdcardAvailSize));
            memoryInfo.put("InnerStorage_TotalSize", formatSize(innerTotalSize));
            memoryInfo.put("InnerStorage_AvailSize", formatSize(innerAvailSize));
            memoryInfo.put("RAM_TotalSize", formatSize(ramTotalSize));
            memoryInfo.put("RAM_AvailSize", formatSize(ramAvailSize));
        } catch (Exception e) {
        }
        return memoryInfo;
    }

    private static long[] readCpuTimes() {
        // Both slots stay zero when /proc/stat cannot be opened or parsed, so callers always get a
        // two-element array.
        long[] ret = new long[2];
        ret[0] = 0;
        ret[1] = 0;
        BufferedReader cpuInfoReader = null;
        try {
            cpuInfoReader = new BufferedReader(new FileReader("/proc/stat"));
            String load = cpuInfoReader.readLine();
            // The first line of /proc/stat is "cpu" followed by two spaces, so split(" ") leaves
            // an empty token at index 1 and the counters start at index 2: ret[0] is the sum of
            // tokens 2 to 8 and ret[1] is the idle time, token 5.
            String[] toks = load.split(" ");
            long user = Long.parseLong(toks[2]);
            long nice = Long.parseLong(toks[3]);
            long system = Long.parseLong(toks[4]);
            long idle = Long.parseLong(toks[5]);
            ret[0] = user + nice + system + idle + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
            ret[1] = idle;
        } catch (Exception e) {
        } finally {
            if (cpuInfoReader != null) {
                try {
                    cpuInfoReader.close();
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    /**
     * Samples /proc/stat twice, 500 ms apart, and reports the busy share of the elapsed CPU time.
     * Example: totals 1000 then 1200 and idle 600 then 700 give busy = 200 - 100 = 100 and rate =
     * 100 / 200 * 100 = "50.00%". Returns an empty string on exception.
     */
    public static String getCpuUsage() {
        String usage = "";
        float rate = 0.0F;
        try {
            long[] prevs = readCpuTimes();
            // This blocks the calling thread for half a second, which buildCrashInfo inherits.
            Utils.sleepQuietly(500L);
            long[] curs = readCpuTimes();
            float busy = (float) ((curs[0] - prevs[0]) - (curs[1] - prevs[1]));
            rate = (busy / ((float) (curs[0] - prevs[0]))) * 100.0F;
            // Clamps negative results, which can appear when counters from the two samples are
            // inconsistent, to zero.
            if (rate < 0.0F) {
                rate = 0.0F;
            }
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            usage = decimalFormat.format((double) rate) + "%";
        } catch (Exception e) {
        }
        return usage;
    }

    /**
     * Checks only whether an su binary exists at the two usual system paths; whether it is
     * executable is not tested here.
     */
    private static boolean isRooted() {
        boolean rooted = false;
        File file = new File("/system/bin/su");
        if (file.exists() || new File("/system/xbin/su").exists()) {
            rooted = true;
        }
        return rooted;
    }

    /** True when "ls -l" shows the owner's s or x bit on the file. */
    public static boolean isExecutable(String filePath) {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("ls -l " + filePath);
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String str = in.readLine();
            // In output such as "-rwsr-xr-x" index 3 is the owner execute slot, where 's' means
            // setuid plus execute; only the first output line is read, and a missing or short line
            // gives false.
            return str != null && str.length() >= 4 && (str.charAt(3) == 's' || str.charAt(3) == 'x');
        } catch (IOException e) {
            return false;
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        try {
            // Read-only and absent media count as not mounted.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                mounted = true;
            }
        } catch (Exception e) {
        }
        return mounted;
    }

    /**
     * Returns null when the EXTERNAL_STORAGE variable is not set, which makes the SD card size
     * getters report -2.
     */
    private static String getExternalStorageDir() {
        return System.getenv("EXTERNAL_STORAGE");
    }

    /**
     * Returns -1 when external storage is not mounted read-write and -2 when the directory is
     * unknown or StatFs fails; otherwise the total size in bytes.
     */
    private static long getSdCardTotalSize() {
        long size;
        if (!isExternalStorageMounted()) {
            return -1;
        }
        size = -2;
        try {
            String externalStorageDir = getExternalStorageDir();
            if (externalStorageDir != null) {
                size = getTotalBytes(new StatFs(externalStorageDir));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Same sentinels as getSdCardTotalSize, but reports the bytes available to the app.
     */
    private static long getSdCardAvailSize() {
        long size;
        if (!isExternalStorageMounted()) {
            return -1;
        }
        size = -2;
        try {
            String externalStorageDir = getExternalStorageDir();
            if (externalStorageDir != null) {
                size = getAvailableBytes(new StatFs(externalStorageDir));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Measures the data partition from Environment.getDataDirectory, returning -2 if StatFs
     * throws.
     */
    private static long getInnerTotalSize() {
        long size = -2;
        try {
            size = getTotalBytes(new StatFs(Environment.getDataDirectory().getPath()));
        } catch (Exception e) {
        }
        return size;
    }

    private static long getInnerAvailSize() {
        long size = -2;
        try {
            size = getAvailableBytes(new StatFs(Environment.getDataDirectory().getPath()));
        } catch (Exception e) {
        }
        return size;
    }

    @SuppressWarnings("deprecation")
    private static long getRamTotalSize() {
        long size = -2;
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader("/proc/meminfo");
            bufferedReader = new BufferedReader(fileReader, 8192);
            // The first line of /proc/meminfo reads like "MemTotal:  2048000 kB", so token 1 is
            // kilobytes, and 2048000 * 1024 gives 2097152000 bytes; any read or parse failure
            // returns -2.
            return Long.parseLong(bufferedReader.readLine().split("\\s+")[1]) * 1024;
        } catch (Exception e) {
            return size;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e2) {
                }
            }
        }
    }

    /**
     * Uses ActivityManager's availMem, already in bytes, returning -2 if the service call fails.
     */
    private static long getRamAvailSize(Context context) {
        long size = -2;
        try {
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            return mi.availMem;
        } catch (Exception e) {
            return size;
        }
    }

    @SuppressWarnings("deprecation")
    private static long getTotalBytes(StatFs stat) {
        long size = -2;
        try {
            // The long getters exist from API 18 onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return stat.getBlockCountLong() * stat.getBlockSizeLong();
            }
            // Both factors are widened before multiplying, since a count of 1,000,000 blocks of
            // 4096 bytes is 4,096,000,000, which would overflow an int.
            return ((long)stat.getBlockCount() * (long)stat.getBlockSize());
        } catch (Exception e) {
            return size;
        }
    }

    /**
     * Mirrors getTotalBytes but counts only blocks available to non-root processes; -2 on failure.
     */
    @SuppressWarnings("deprecation")
    private static long getAvailableBytes(StatFs stat) {
        long size = -2;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            }
            return ((long)stat.getAvailableBlocks() * (long)stat.getBlockSize());
        } catch (Exception e) {
            return size;
        }
    }

    /**
     * Converts bytes to MiB with two decimals, e.g. 1572864 gives "1.50"; any negative sentinel
     * gives "0".
     */
    private static String formatSize(long size) {
        String formatSize = "0";
        try {
            if (size >= 0) {
                DecimalFormat decimalFormat = new DecimalFormat("#0.00");
                formatSize = decimalFormat.format((double) size / 1048576);
            }
            return formatSize;
        } catch (Exception e) {
            return formatSize;
        }
    }


    /**
     * Hashes the UTF-8 bytes with SHA-1 and renders the digest as an unsigned base-16 number; on
     * any exception the input string itself is returned.
     */
    private static String hashSha1(String input) {
        byte[] sha1hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            sha1hash = md.digest(input.getBytes("UTF-8"));
            BigInteger bi = new BigInteger(1, sha1hash);
            return bi.toString(16);
        } catch (Exception e) {
            return input;
        }
    }

    /**
     * Returns a random UUID stored under the key "OpenUdid" in the private preferences file of the
     * same name, creating and committing it synchronously on first use so later calls and later
     * runs reuse it; empty if preferences fail.
     */
    private static String getOpenUdid(Context context) {
        String openUdid = "";
        try {
            final SharedPreferences prefs = context.getSharedPreferences( "OpenUdid", Context.MODE_PRIVATE );
            openUdid = prefs.getString("OpenUdid", "");
            if (openUdid.equals("")) {
                openUdid = UUID.randomUUID().toString();
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString("OpenUdid", openUdid );
                editor.commit();
            }
        } catch (Exception e) {
        }
        return openUdid;
    }

    /**
     * Treats large and extra-large screen size buckets as tablets, since the masked size value is
     * compared with at least LARGE; false if the configuration cannot be read.
     */
    private static boolean isTablet(Context context) {
        boolean bTablet = false;
        try {
            bTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        } catch (Exception e) {
        }
        return bTablet;
    }

    /**
     * Formats the default display as "widthxheight" in pixels, e.g. "1080x1920"; empty string on
     * failure.
     */
    public static String getResolution(Context context) {
        StringBuffer sb = new StringBuffer("");
        try {
            WindowManager windowMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            windowMgr.getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            sb.append(Integer.toString(width)).append("x").append(Integer.toString(height));
        } catch (Exception e) {
        }
        return sb.toString();
    }

    /**
     * Encodes landscape as 1, portrait as 0, and any other orientation or an unreadable
     * configuration as -1.
     */
    private static int getOrientation(Context context) {
        Configuration config;
        try {
            config = context.getResources().getConfiguration();
            if(config == null) {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }

        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 1;
        } else if(config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Copies every declared field of android.os.Build into the JSON object under its own name,
     * then overrides CPU_ABI from build.prop. Returns true when at least one field read as "null"
     * and native device info had to be requested, which buildCrashInfo records as a failure flag;
     * an exception stops the loop but keeps the keys already written.
     */
    private static boolean fillBuildInfo(JSONObject device, Context context)
    {
        String jniBuildInfo = null;
        boolean nativeInfoRequested = false;
        try {
            device.put("OSVERSION", Build.VERSION.RELEASE);
            // getDeclaredFields also returns non-public fields, which is why setAccessible is
            // called before each read.
            Field[] fields = Build.class.getDeclaredFields();
            if(fields == null) {
                return false;
            }
            for (Field field : fields) {
                field.setAccessible(true);
                String key = field.getName();
                // String.valueOf on an array gives a type-and-hash string, so the known ABI array
                // fields are re-read below and joined with commas.
                String value = String.valueOf(field.get(null));
                if (key.equalsIgnoreCase("SUPPORTED_32_BIT_ABIS") || key.equalsIgnoreCase("SUPPORTED_64_BIT_ABIS") || key.equalsIgnoreCase("SUPPORTED_ABIS")) {
                    value = joinArray(field.get(null));
                } else if (key.equalsIgnoreCase("MODEL")) {
                    // Any model longer than 32 characters keeps only its first 32.
                    if(value != null && value.length() > 32) {
                        value = value.substring(0,32);
                    }
                }
                // String.valueOf turns a null field into the text "null", so this string check is
                // what detects missing values.
                if(value != null && !value.equalsIgnoreCase("null")) {
                    device.put(key, value);
                } else {
                    // native device info is collected once and reused for every missing field
                    if(!nativeInfoRequested) {
                        nativeInfoRequested = true;
                        jniBuildInfo = NativeCrashHandler.collectJniDeviceInfo(context, null);
                    }
                    if(jniBuildInfo != null && jniBuildInfo.length() > 0) {
                        JSONObject jniBuildObject = new JSONObject(jniBuildInfo);
                        if(jniBuildObject.has(key)) {
                            device.put(key, jniBuildObject.getString(key));
                        }
                    }
                }
            }
            // A non-empty ABI from build.prop replaces the reflected CPU_ABI value; CPU_ABI2 is
            // then written as an empty string in every case that reaches this point.
            if (!getCpuAbi().equals("")) {
                device.put("CPU_ABI", getCpuAbi());
            }
            device.put("CPU_ABI2", "");
        } catch (Exception e) {
        }
        return nativeInfoRequested;
    }

    /**
     * Assembles the crash report: timestamps, file hash, identifiers, Build fields, memory, CPU
     * usage, root flag, resolution and orientation, in that order. An exception stops at the
     * failing step, but the keys already written are still returned.
     */
    public static JSONObject buildCrashInfo(Context context, long startTime) {
        JSONObject jsonObj = new JSONObject();
        
        try {
            jsonObj.put("OS", "android");
            jsonObj.put("STARTTIME", startTime);
            jsonObj.put("CRASHTIME", System.currentTimeMillis());
            jsonObj.put("FILEHASH", AppInfo.getFileHash(context));
            // A fresh instance is used, so the IMEI is read from the telephony service again
            // rather than taken from any earlier cache.
            jsonObj.put("IMEI", new DeviceInfo().getImei(context));
            jsonObj.put("DEVICEID", readAndroidId(context));
            
            // The "java" key appears only when some Build field needed the native lookup.
            if(fillBuildInfo(jsonObj, context)) {
                jsonObj.put("java", "fail");
            }
            jsonObj.put("MemoryInfo", getMemoryInfo(context));
            jsonObj.put("CpuUsage", getCpuUsage());
            
            boolean bIsRoot = false;
            // The native check answers "True" or "False"; any other non-empty string leaves the
            // flag false, and only a null or empty answer falls back to the su file check.
            String strRoot = NativeCrashHandler.isRoot(context, null);
            if(strRoot != null && strRoot.equals("") == false) {
                if(strRoot.compareTo("True") == 0) {
                    bIsRoot = true;
                }
                if(strRoot.compareTo("False") == 0) {
                    bIsRoot = false;
                }
            } else {
                bIsRoot = isRooted();
            }
            jsonObj.put("IsRoot", bIsRoot);

            jsonObj.put("RESOLUTION", getResolution(context));
            jsonObj.put("DIRECTION", getOrientation(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return jsonObj;
    }
}
