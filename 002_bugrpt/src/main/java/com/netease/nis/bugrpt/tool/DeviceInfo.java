/*
 * Gathers Android device, OS, hardware, network, storage, memory, CPU and identifier details,
 * mostly for a crash report built as a JSONObject. The static collectDeviceInfo is the entry
 * point: it makes one instance and fills the report in a fixed order (timestamps, file hash, IMEI,
 * device ID, Build fields, memory, CPU usage, root state, screen). Several instance getters cache
 * their result in fields, where an empty string means not yet known, so a failed lookup is retried
 * on the next call. Nearly every method catches its own exceptions and falls back to "",
 * "unknown", -1/-2 or a partly filled object. Build fields and root state the Java side cannot
 * supply are taken from NativeCrashHandler.
 */
package com.netease.nis.bugrpt.tool;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.netease.nis.bugrpt.NativeCrashHandler;
import com.netease.nis.bugrpt.util.AppInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Description: The class about the info of the device.
 *
 */

public class DeviceInfo {

    /**
     * Per-instance caches for the getters below; "" (or null after a lookup returned null) makes
     * the next call query the system again, so only non-empty results stick.
     */
    private String imei = "";
    private String osversion = "";
    private String androidId = "";
    private String macAddress = "";
    private String model = "";
    private String daid = "";
    
    /**
     * Android IDs equal to this value, compared case-insensitively, are treated as absent by
     * getOpenUDID and getDaid.
     */
    public static final String INVALID_ANDROID_ID = "9774d56d682e549c";

    /**
     * Joins a String[] with commas, e.g. {"arm64-v8a","armeabi-v7a"} gives
     * "arm64-v8a,armeabi-v7a"; idx keeps a comma off the last item. A null or non-array argument
     * throws inside the try and yields "".
     */
    public static String  getCpuList(Object tmp)
    {
        StringBuffer tempret = new StringBuffer("");
        try{
            int idx = 0;
            String[] list = (String[])tmp;
            for(String item:list)
            {
                idx++;
                tempret.append(item);
                if(idx != list.length){
                    tempret.append(',');
                }
            }
        }
        catch(Exception pe)
        {

        }
        return tempret.toString();
    }

    /**
     * Reads /system/build.prop line by line and stops at whichever of the two ABI keys comes first
     * in the file; returns the first comma-separated entry, or "" if the file is absent,
     * unreadable or has neither key.
     */
    public static String getCpuAbi() {
        String cpuAbi = "";
        String filePath = "/system/build.prop";
        InputStreamReader inputStreamReader = null;
        BufferedReader br = null;
        if (Common.checkFileExist(filePath)) {
            try {
                String tempCpuAbi = null;
                String line = "";
                inputStreamReader = new FileReader(filePath);
                br = new BufferedReader(inputStreamReader, 2048);

                while ((line = br.readLine()) != null) {
                    // The limit of 2 keeps any '=' inside the value; lines with no '=' are
                    // skipped.
                    String[] split = line.split("=", 2);
                    if (split.length != 2) {
                        continue;
                    }
                    if (split[0].equals("ro.product.cpu.abilist")) {
                        tempCpuAbi = split[1];
                        break;
                    } else if (split[0].equals("ro.product.cpu.abi")) {
                        tempCpuAbi = split[1];
                        break;
                    } else {
                        continue;
                    }
                }
                if (tempCpuAbi != null) {
                    // Example: "ro.product.cpu.abilist=arm64-v8a,armeabi-v7a" yields "arm64-v8a".
                    cpuAbi = tempCpuAbi.split(",")[0];
                }
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The reader is closed before the wrapped FileReader; close failures are ignored
                // so the computed value is still returned.
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e1) {
                    }
                }
                if (inputStreamReader != null) {
                    try {
                        inputStreamReader.close();
                    } catch (Exception e1) {
                    }
                }
            }
        }
        return cpuAbi;
    }

    /**
     * Cached; on failure the field becomes "" and a null from getDeviceId leaves null, so both
     * cases are queried again next time.
     */
    public String getImei(Context ctx){
        if(null == imei || imei.equals("")) {
            TelephonyManager tm;
            try {
                tm = (TelephonyManager) ctx.getSystemService(
                        Context.TELEPHONY_SERVICE);
                imei = tm.getDeviceId();
            } catch (Exception e) {
                imei = "";
            }
        }
        return imei;
    }

    /**
     * Not cached; returns Build.SERIAL as read, or "" if reading it throws.
     */
    public String getserial() {
        String serial = "";
        try{
            serial =  Build.SERIAL;
        }catch (Exception e)
        {

        }
        return serial;
    }

    public String getOsVersion() {
        if (null == osversion || osversion.equals("")) {
            try {
                osversion = Build.VERSION.RELEASE;
            } catch (Exception e) {
                osversion = "";
            }
        }
        return osversion;
    }

    public String getModel(){
        if (null == model || model.equals("")){
            try {
                model = Build.MODEL;
            } catch(Exception e) {
                model = "";
            }
        }
        return model;
    }
    /**
     * Not cached; returns Build.FINGERPRINT, or "" if reading it throws.
     */
    public String getFingerprint() {
        String fingerprint = "";
        try{
            fingerprint =  Build.FINGERPRINT;
        }catch (Exception e)
        {

        }
        return fingerprint;
    }
    /**
     * Cached like getImei; the raw value is kept here, and the INVALID_ANDROID_ID check is left to
     * callers.
     */
    public String getAndroid_id(Context ctx) {
        if (null == androidId || androidId.equals("")) {
            try {
                androidId = Settings.Secure.getString(ctx.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                androidId = "";
            }
        }
        return androidId;
    }

    public String getCompany() {
        String company = "";
        try {
            company = Build.MANUFACTURER;
        } catch (Exception e) {
            company = "";
        }
        return company;
    }
    /**
     * Returns "Tablet" when isTablet holds, otherwise "phone".
     */
    public String getDeviceType(Context ctx) {
        String deviceType = "";
        if (isTablet(ctx)) {
            deviceType = "Tablet";
        }else {
            deviceType = "phone";
        }
        return deviceType;
    }
    /**
     * Reads the same ANDROID_ID setting as getAndroid_id but without caching and without touching
     * the androidId field.
     */
    public String getDeviceID(Context ctx) {
        String deviceID = "";
        try {
            deviceID = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {

        }
        return deviceID;
    }
    /**
     * Fallback chain: IMEI, then Android ID unless null, empty or INVALID_ANDROID_ID, then Build
     * serial, then Wi-Fi MAC, and last a random UUID persisted in SharedPreferences; the first
     * non-empty value wins.
     */
    public String getOpenUDID(Context ctx) {
        String OpenUDID = "";
        OpenUDID = getImei(ctx);
        if(null == OpenUDID || OpenUDID.equals("")) {
            OpenUDID = getAndroid_id(ctx);
            if (null == OpenUDID || OpenUDID.toLowerCase().equals(INVALID_ANDROID_ID) || OpenUDID.equals(""))
            {
                OpenUDID = getserial();
                if (OpenUDID.equals(""))
                {
                    OpenUDID = getMacAdderss(ctx);
                    if (null == OpenUDID || OpenUDID.equals(""))
                        OpenUDID = generateOpenUDID(ctx);
                }
            }
        }
        return OpenUDID;
    }
    /**
     * Returns "WIFI", a mobile radio label, "MOBILE(n)" for unmapped mobile codes, or "unknown"
     * when there is no active network, the type is neither Wi-Fi nor mobile, or a call throws.
     */
    public String getNetworkType(Context ctx){
        String netType = "unknown";
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx //确定互联网联机
            .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();

            if (info == null) return netType;
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                netType = "WIFI";
            }
            //mobile
            else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager telephonyManager =
                        (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    int type = telephonyManager.getNetworkType();
                    switch (type) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            netType = "GPRS";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            netType = "EDGE";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            netType = "UMTS";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            netType = "HSDPA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            netType = "HSUPA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            netType = "HSPA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            netType = "CDMA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            netType = "EVDO_0";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            netType = "EVDO_A";
                            break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            netType = "1xRTT";
                            break;
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            netType = "iDen";
                            break;
                        // Raw integers are matched here in place of named constants and given the
                        // labels shown.
                        case 12:
                            netType = "EVDO_B";
                            break;
                        case 13:
                            netType = "LTE";
                            break;
                        case 14:
                            netType = "eHRPD";
                            break;
                        case 15:
                            netType = "HSPA+";
                            break;
                        default:
                            netType = "MOBILE("+type+")";
                            break;
                    }
                }
            }
        } catch (Exception e) {
        }
        return netType;
    }
    /**
     * Cached; the address is lower-cased, e.g. "AA:BB:CC:00:11:22" becomes "aa:bb:cc:00:11:22"; a
     * null result leaves the field null and is re-queried next call.
     */
    public String getMacAdderss(Context ctx){
        if (null == macAddress || macAddress.equals("")) {
            try {
                WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                macAddress = wifiManager.getConnectionInfo().getMacAddress();
                if (macAddress != null) {
                    macAddress = macAddress.toLowerCase();
                }
            } catch (Exception e) {
                macAddress = "";
            }
        }
        return macAddress;
    }

    /**
     * Compares the start of the subscriber ID with fixed prefixes and returns a carrier label; a
     * null subscriber ID throws inside the try and leaves "unknown".
     */
    public String getSimCarrier(Context ctx) {
        String simCarrier = "unknown";//运营商
        try {
            TelephonyManager tManager= (TelephonyManager)ctx.getSystemService(
                    Context.TELEPHONY_SERVICE);
            String IMSI = tManager.getSubscriberId();

            if (IMSI.startsWith("46000")){
                simCarrier = "中国移动";
            } else if (IMSI.startsWith("46002")) {
                simCarrier = "中国移动";
            } else if (IMSI.startsWith("46001")) {
                simCarrier = "中国联通";
            } else if (IMSI.startsWith("46003")) {
                simCarrier = "中国电信";
            }else {
                simCarrier = "unknown";
            }
        } catch (Exception e) {

        }
        return simCarrier;

    }

    /**
     * Cached hash of IMEI, Android ID, MAC and model concatenated in that order; nulls and
     * INVALID_ANDROID_ID become "" before hashing, so two devices with identical parts share a
     * value. Any exception stores "".
     */
    public String getDaid(Context ctx) {
        if (null ==daid || daid.equals("")) {
            try {
                //imei+android_id+mac+model 拼接，空值按空串处理，最后算SHA值
                String imei,android_id,macaddr,model;
                imei = getImei(ctx);
                android_id = getAndroid_id(ctx);
                macaddr = getMacAdderss(ctx);
                model = getModel();
                imei = null != imei ? imei:"";
                android_id = (null != android_id && !android_id.toLowerCase().equals(INVALID_ANDROID_ID)) ? android_id:"";
                macaddr = null != macaddr ? macaddr:"";
                model = null != model ? model:"";
                daid = SHA(imei+android_id+macaddr+model);
            } catch (Exception e) {
                daid = "";
            }
        }
        return daid;
    }

    /**
     * Each size is converted by formatMemorySize into megabytes with two decimals; negative
     * sentinels become null, and org.json's put with a null value drops that key, so a missing SD
     * card simply omits the two SDCard entries.
     */
    public JSONObject getMemoryInfo(Context ctx) {
        JSONObject jminfo = new JSONObject();
        try {
            // sdcard 总量
            long sdCardInfo=getTotalSdCardSize();
            // sdcard 可用
            long sdCardInfo1=getAvailSdCardSize();
            // rom  总量
            long romInfo=getTotalROMSize();
            // rom 可用
            long romInfo1=getAvailROMSize();
            long RAMTotalSize = getTotalRAMSize();
            long RAMAvailSize = getAvailRAMSize(ctx);
            jminfo.put("SDCard_TotalSize", formatMemorySize(sdCardInfo));
            jminfo.put("SDCard_AvailSize", formatMemorySize(sdCardInfo1));
            jminfo.put("InnerStorage_TotalSize", formatMemorySize(romInfo));
            jminfo.put("InnerStorage_AvailSize", formatMemorySize(romInfo1));
            jminfo.put("RAM_TotalSize", formatMemorySize(RAMTotalSize));
            jminfo.put("RAM_AvailSize", formatMemorySize(RAMAvailSize));
        } catch (Exception e) {

        }
        return jminfo;
    }

    /**
     * Returns {total, idle} jiffies from the first (aggregate cpu) line of /proc/stat, or {0, 0}
     * if reading or parsing fails.
     */
    private long[] getStatInfo()
    {
        long[] stat = {0L ,0L};
        BufferedReader bReader = null;
        try{
            bReader = new BufferedReader(new FileReader("/proc/stat"));
            String strTemp = bReader.readLine();
            // Splitting on one space leaves an empty token after the "cpu" label, which is why
            // user time sits at index 2 rather than 1.
            String[] listStrings = strTemp.split(" ");
            long user   = Long.parseLong(listStrings[2]);
            long nice   = Long.parseLong(listStrings[3]);
            long sys    = Long.parseLong(listStrings[4]);
            long idle   = Long.parseLong(listStrings[5]);
            long iowait = Long.parseLong(listStrings[6]);
            long irq    = Long.parseLong(listStrings[7]);
            long softirq= Long.parseLong(listStrings[8]);

            // Total counts seven fields (user through softirq); idle is reported separately so the
            // caller can subtract it.
            stat[0] = user + nice + sys + idle + iowait + irq + softirq;
            stat[1] = idle;
        }
        catch (Exception e){
        }
        finally {
            if(bReader!=null)
            {
                try{
                    bReader.close();
                }
                catch (Exception e){}
            }
        }

        return stat;
    }

    /**
     * Samples /proc/stat twice around Common.sleep(500) and computes busy share as (Δtotal −
     * Δidle) / Δtotal × 100. Example: Δtotal 200, Δidle 150 gives 25.00%. The call blocks for the
     * length of that sleep.
     */
    public String getCpuUsage()
    {
        String strCpuUsage = "";

        try {
            float mCpuUsage = (float)0.0;
            long[] statInfoStart = getStatInfo();
            Common.sleep(500);
            long[] statInfoEnd = getStatInfo();
            mCpuUsage = (float) (statInfoEnd[0] - statInfoStart[0] - (statInfoEnd[1] - statInfoStart[1]))/ (statInfoEnd[0] - statInfoStart[0]) * 100;

            // A negative share, e.g. when the second sample failed and returned zeros, is floored
            // at 0.
            if (mCpuUsage < 0) mCpuUsage = 0;
            // unread samples (0 of 0) give no usage at all
            if (Float.isNaN(mCpuUsage)) return strCpuUsage;

            DecimalFormat decimalFormat = new DecimalFormat("0.00");//构造方法的字符格式这里如果小数不足2位，会以0补足.
            strCpuUsage = (decimalFormat.format(mCpuUsage) + "%");
        } catch (Exception e){}

        return strCpuUsage;
    }

    /**
     * True only when su exists at one of two fixed paths and isExecutable sees an execute or
     * setuid flag on it.
     */
    public boolean isRoot(){
        String binPath = "/system/bin/su";
        String xBinPath = "/system/xbin/su";
        if (new File(binPath).exists() && isExecutable(binPath))
            return true;
        if (new File(xBinPath).exists() && isExecutable(xBinPath))
            return true;
        return false;
    }

    /**
     * True only when external storage state is MEDIA_MOUNTED; any exception counts as not mounted.
     */
    private boolean isSdCardExist(){
        try {
            return (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED));
        }catch (Exception e){
            return false;
        }
    }
    /**
     * Returns -1 when no external storage is mounted and -2 when the StatFs lookup throws; both
     * are dropped later by formatMemorySize.
     */
    private long getTotalSdCardSize() {
        if (!isSdCardExist()) {
            return -1;
        }
        long totalSdSize = -2;
        try{
            File pathFile = Environment.getExternalStorageDirectory();
            StatFs statfs = new StatFs(pathFile.getPath());
            totalSdSize = getStatFsTotalSize(statfs);
        } catch (Exception e) {

        }
        return totalSdSize;
    }

    /**
     * Same -1/-2 sentinels as getTotalSdCardSize, but for available bytes.
     */
    private long getAvailSdCardSize() {
        long availSdSize = -2;
        if (!isSdCardExist()) {
            return -1;
        }
        try{
            File pathFile = Environment.getExternalStorageDirectory();
            StatFs statfs = new StatFs(pathFile.getPath());
            availSdSize = getSataFsAvailSize(statfs);
        } catch (Exception e) {

        }
        return availSdSize;
    }

    /**
     * Total bytes of the data partition, or -2 on failure.
     */
    private long getTotalROMSize() {
        long totalROMSize = -2;
        try {
            //得到ROM存储空间（内存）:  
            File root = Environment.getDataDirectory();
            StatFs sf = new StatFs(root.getPath());
            totalROMSize = getStatFsTotalSize(sf);
        } catch (Exception e) {

        }
        return totalROMSize;
    }

    /**
     * Available bytes of the data partition, or -2 on failure.
     */
    private long getAvailROMSize() {
        long availROMSize = -2;
        try {
            //得到ROM存储空间（内存）:  
            File root = Environment.getDataDirectory();
            StatFs sf = new StatFs(root.getPath());
            availROMSize = getSataFsAvailSize(sf);
        } catch (Exception e) {

        }
        return availROMSize;
    }

    /**
     * Parses the first line of /proc/meminfo ("MemTotal:" then a value in kB); e.g. 3915012 kB
     * becomes 4008972288 bytes. Any read or parse failure returns -2.
     */
    private long getTotalRAMSize() {
        String mem_path = "/proc/meminfo";
        long totalRAMsize = 0;
        Reader fr = null;
        BufferedReader localBufferedReader = null;
        try {
            fr = new FileReader(mem_path );
            localBufferedReader = new BufferedReader(fr, 8192);
            String firstLine = localBufferedReader.readLine();
            String arrayOfString[]  = firstLine.split("\\s+");
            totalRAMsize = Long.parseLong(arrayOfString[1]) * 1024;
        } catch (Exception ex){
            totalRAMsize = -2;
        } finally {
            if (localBufferedReader != null){
                try {
                    localBufferedReader.close();
                } catch (IOException e) {
                }
            }
            if (fr != null){
                try {
                    fr.close();
                } catch (IOException e){}
            }
        }
        return totalRAMsize;
    }

    /**
     * Available RAM in bytes from ActivityManager.MemoryInfo.availMem, or -2 if the service call
     * fails.
     */
    private long getAvailRAMSize(Context context) {
        long availRAMsize = -2;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            availRAMsize = mi.availMem;
        }catch (Exception e){

        }
        return availRAMsize;
    }

    /*
     * 兼容新老版本，新版本使用long类型，老版本使用int类型
     * */
    @SuppressLint("NewApi")
    private long getStatFsTotalSize(StatFs statfs){
        long statFstotalSize = -2;
        try {
            //statfs 获取存储卡的信息
            //老版本使用int类型，可能溢出，新版本使用了long类型，可以兼容木新版本
            if (Build.VERSION.SDK_INT > 17) {
                // On API 18 and above the long-returning getters are used; below, the int results
                // are stored in long variables first, so counts × size is multiplied in long
                // arithmetic.
                long counts = statfs.getBlockCountLong();
                long size = statfs.getBlockSizeLong();
                // Example: 1,000,000 blocks of 4096 bytes gives 4,096,000,000 bytes.
                statFstotalSize = counts * size;
            }else {
                long counts = statfs.getBlockCount();
                long size = statfs.getBlockSize();
                statFstotalSize = counts * size;
            }
        }catch (Exception e){

        }
        return statFstotalSize;
    }


    /*
     * 兼容新老版本
     * */
    @SuppressLint("NewApi")
    private long getSataFsAvailSize(StatFs statfs){
        // Mirrors getStatFsTotalSize with available-block counts; returns -2 if a StatFs call
        // throws.
        long statFsAvailSize = -2;
        try {
            if (Build.VERSION.SDK_INT > 17) {
                long counts = statfs.getAvailableBlocksLong();
                long size = statfs.getBlockSizeLong();
                statFsAvailSize = counts * size;
            } else {
                long counts = statfs.getAvailableBlocks();
                long size = statfs.getBlockSize();
                statFsAvailSize = counts * size;
            }
        } catch (Exception e){

        }
        return statFsAvailSize;
    }

    /*
     * 转换容量的单位，默认是Mb
     * */
    private String formatMemorySize(long size){
        // Negative sizes (the -1/-2 sentinels) return null so the caller's JSON put omits them.
        if (size < 0){
            return null;
        }
        DecimalFormat df = new DecimalFormat("#0.00");

        String fileSizeString = "0";
        // Bytes to megabytes with two decimals: 1073741824 becomes "1024.00", 0 becomes "0.00".
        fileSizeString = df.format(size/(1024 * 1024.0));
        return fileSizeString;
    }
    /**
     * 计算SHA摘要，返回十六进制字符串；失败时返回原字符串
     */
    private String SHA(String toConvert) {
        String SHAnum = "";
        try {
            // Uses the provider's "SHA" algorithm on the UTF-8 bytes and renders the digest as an
            // unsigned base-16 BigInteger.
            MessageDigest md = MessageDigest.getInstance("SHA");
            byte[] digest = md.digest(toConvert.getBytes("UTF-8"));
            BigInteger hashedNumber = new BigInteger(1, digest);
            SHAnum = hashedNumber.toString(16);
        } catch (Exception e) {
            // Falls back to the unhashed input, so getDaid can return the raw concatenation when
            // hashing fails.
            SHAnum = toConvert;
        }

        return SHAnum;
    }

    /**
     *
     * @return 随机数
     *
     */
    private String generateOpenUDID(Context mContext) {
        // Reads a stored UUID from the private "OpenUdid" preferences file; only when none exists
        // is a new one created and committed, so later calls return the same value.
        String OpenUDID = "";
        try {
            SharedPreferences preferences = mContext.getSharedPreferences("OpenUdid", Context.MODE_PRIVATE);

            OpenUDID = preferences.getString("OpenUdid", "");


            if (OpenUDID.equals("")) {//如果没有保存就创建并且保存
                String uuid = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("OpenUdid", uuid);
                editor.commit();

                OpenUDID = uuid;
            }
        } catch (Exception e) {

        }
        return OpenUDID;
    }

    /**
     * Runs "ls -l" on the path and checks the fourth character of the first output line, the owner
     * execute slot: "-rwsr-xr-x" gives 's' and "-rwxr-xr-x" gives 'x', both true. No output, a
     * short line, or an IOException gives false.
     */
    public boolean isExecutable(String filePath) {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("ls -l " + filePath);
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String str = in.readLine();
            if (str != null && str.length() >= 4) {
                char flag = str.charAt(3);
                if (flag == 's' || flag == 'x')
                    return true;
            }
            return false;

        } catch (IOException e) {
            return false;
        } finally {
            if (p != null) {
                try {
                    // The spawned process is destroyed on every exit path, including the early
                    // returns.
                    p.destroy();
                } catch (Exception e) {

                }
            }
        }
    }
    /**
     * 判断是不是平板设备
     */
    private boolean isTablet(Context context) {
        // Masks out the screen-size bits and counts both the large and xlarge classes as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    /**
     * 获取设备的分辨率
     */
    public String getResolution(Context context) {
        // Produces "widthxheight" in pixels, e.g. "1080x1920", or "" if the window service lookup
        // fails.
        StringBuffer resolution = new StringBuffer("");
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metric = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metric);
            int width = metric.widthPixels;  // 屏幕宽度（像素）
            int height = metric.heightPixels;  // 屏幕高度（像素）
            resolution.append(Integer.toString(width)).append("x").append(Integer.toString(height));
        }catch (Exception e){
        }
        return resolution.toString();
    }
    /**
     * 获取横竖屏：横屏返回1，竖屏返回0，其他返回-1
     */
    public int getOrientation(Context context) {
        // No try/catch here, unlike most getters; a failure propagates to the caller.
        Configuration cf = context.getResources().getConfiguration();
        int ori = cf.orientation ;
        if(ori == Configuration.ORIENTATION_LANDSCAPE)
            return 1;
        else if(ori == Configuration.ORIENTATION_PORTRAIT)
            return 0;
        return -1;
    }


      //返回值为 是否需要采集jni属性
    public boolean getBuildProperty(JSONObject jsoninfo, Context ctx)
    {
        // Writes OSVERSION and then every static field declared on Build into jsoninfo under the
        // field's own name.
        String strjson = null;
        boolean bJni = false;
        try {
            String strVer = android.os.Build.VERSION.RELEASE;
            jsoninfo.put("OSVERSION", strVer);
            Field[] fields = Build.class.getDeclaredFields();
            if(fields == null)
                return false;
            for (Field field : fields) {
                field.setAccessible(true);
                String key = field.getName();
                // String.valueOf turns a null field into the text "null", which is why the check
                // below compares against that string.
                String value = String.valueOf(field.get(null));
                if(key.equalsIgnoreCase("SUPPORTED_32_BIT_ABIS") || key.equalsIgnoreCase("SUPPORTED_64_BIT_ABIS") || key.equalsIgnoreCase("SUPPORTED_ABIS"))
                {
                    // ABI arrays are stored as comma-joined strings instead of the array's
                    // toString form.
                    value = getCpuList(field.get(null));
                }
                else if(key.equalsIgnoreCase("MODEL")&& value!=null && value.length()>32){
                    // MODEL values longer than 32 characters are cut to their first 32.
                    value = value.substring(0,32);
                }
                if(value!=null && !value.equalsIgnoreCase("null"))
                    jsoninfo.put(key, value);
                else{
                    // The native collector is called at most once per invocation, on the first
                    // missing value; its JSON result is reused for later missing keys.
                    if(bJni == false){
                        bJni = true;
                        strjson = NativeCrashHandler.collectJniDeviceInfo(ctx,null);
                    }
                    // A key is filled from the native data only if that JSON has it; otherwise it
                    // is left out of the report.
                    if(strjson !=null && strjson.length() > 0){
                        JSONObject objJniProp = new JSONObject(strjson);
                        if(objJniProp.has(key))
                            jsoninfo.put(key,objJniProp.getString(key));
                    }
                }
            }
            String cpuType = DeviceInfo.getCpuAbi();
            if(!cpuType.equals("")) {
                // A non-empty value from build.prop replaces any CPU_ABI set by the Build loop;
                // getCpuAbi reads the file again for the stored value.
                jsoninfo.put("CPU_ABI", getCpuAbi());
                Log.d("bugrpt", "cpu:" + cpuType);
            }
            // CPU_ABI2 is always overwritten with "" regardless of what the Build loop stored.
            jsoninfo.put("CPU_ABI2",  "");
        }catch (Exception e)
        {

        }
        // True means at least one Build field was null and the native collector was invoked; an
        // exception returns the flag as it stood.
        return bJni;
    }

    /**
     * Any exception stops filling but the object is still returned with whatever keys were added
     * before it.
     */
    public static JSONObject collectDeviceInfo(Context ctx,long startTime) {
        JSONObject info = new JSONObject();
        boolean flag = false;
        try {
            //操作系统
            info.put("OS", "android");
            // Both times are epoch milliseconds: startTime comes from the caller and CRASHTIME is
            // taken at collection.
            info.put("STARTTIME", startTime);
            info.put("CRASHTIME", System.currentTimeMillis());

            AppInfo appInfo = new AppInfo();
            if (appInfo != null) {
                String fileHash = appInfo.getFileHash(ctx);
                info.put("FILEHASH", fileHash);
            }
            DeviceInfo mdeviceInfo = new DeviceInfo();
            if (mdeviceInfo != null) {
                String iMei = mdeviceInfo.getImei(ctx);
                info.put("IMEI", iMei);
                String deviceID = mdeviceInfo.getDeviceID(ctx);

                info.put("DEVICEID", deviceID);

                flag = mdeviceInfo.getBuildProperty(info, ctx);
                if (flag) {
                    // Marks reports where some Build fields had to be requested from native code.
                    info.put("java", "fail");
                }

                JSONObject jminfo = mdeviceInfo.getMemoryInfo(ctx);
                info.put("MemoryInfo", jminfo);

                // This call blocks for the sampling sleep inside getCpuUsage.
                String cpuUsage = mdeviceInfo.getCpuUsage();
                info.put("CpuUsage", cpuUsage);

                boolean isRoot = false;
                // The native answer is preferred: "True" sets root, "False" clears it, and any
                // other non-empty text leaves false; only a null or empty answer falls back to the
                // Java isRoot check.
                String strRoot = NativeCrashHandler.isRoot(ctx, null);
                if (null != strRoot && !strRoot.equals("")) {
                    if (strRoot.compareTo("True") == 0) {
                        isRoot = true;
                    }
                    if (strRoot.compareTo("False") == 0) {
                        isRoot = false;
                    }
                } else {
                    isRoot = mdeviceInfo.isRoot();
                }
                info.put("IsRoot", isRoot);
                //分辨率
                info.put("RESOLUTION", mdeviceInfo.getResolution(ctx));
                //横竖屏
                info.put("DIRECTION", mdeviceInfo.getOrientation(ctx));
            }
        } catch (Exception e){e.printStackTrace();}

        return info;
    }

}
