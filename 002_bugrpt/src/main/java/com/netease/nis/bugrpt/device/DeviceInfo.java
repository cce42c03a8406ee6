/*
 * Gathers device, OS, network, storage, memory, CPU and screen facts and builds the JSON document
 * attached to a crash report. The instance getters for IMEI, OS version, Android ID, MAC, model
 * and device hash each read their value once and keep it in a field, and getDeviceHash combines
 * four of them. The static helpers read system services, Build fields, StatFs and files under
 * /proc and /system. collectCrashInfo is the main entry point and calls these helpers in a fixed
 * order, one JSON key or group at a time. Nearly every step catches its own exceptions and falls
 * back to "", "unknown", -1, -2 or false, so one failing probe does not stop the rest of the
 * report.
 */
package com.netease.nis.bugrpt.device;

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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.netease.nis.bugrpt.NativeCrashHandler;
import com.netease.nis.bugrpt.tool.Common;
import com.netease.nis.bugrpt.util.AppInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.UUID;

import org.json.JSONObject;

public final class DeviceInfo
{

    /**
     * Each cached field starts as the empty string, which the lazy getters read as "not loaded
     * yet".
     */
    public DeviceInfo()
    {
        imei = "";
        osVersion = "";
        androidId = "";
        macAddress = "";
        model = "";
        deviceHash = "";
    }

    /**
     * Joins a String[] with commas and no trailing separator, for example {"arm64-v8a","armeabi"}
     * gives "arm64-v8a,armeabi". If obj is not a String[], the cast throws, the exception is
     * swallowed and "" is returned. A null element is appended as the text "null".
     */
    private static String joinArray(Object obj)
    {
        StringBuffer stringbuffer = new StringBuffer("");
        try
        {
            // i counts the elements written so far, so the comma is skipped only after the last
            // element.
            int i = 0;
            String as[] = (String[])obj;
            int j = as.length;
            for(int k = 0; k < j; k++)
            {
                String s = as[k];
                i++;
                stringbuffer.append(s);
                if (i != as.length)
                    stringbuffer.append(',');
            }
        }
        catch(Exception exception) { }
        return stringbuffer.toString();
    }

    /**
     * Reads the device's primary ABI from /system/build.prop and keeps only the first entry of a
     * comma list, for example "arm64-v8a,armeabi-v7a" gives "arm64-v8a". Returns "" if the file is
     * missing, cannot be read, or has neither key.
     */
    private static String readCpuAbi()
    {
        String s = "";
        String s1 = "/system/build.prop";
        BufferedReader bufferedreader = null;
        InputStreamReader inputstreamreader = null;
        if(Common.checkFileExist(s1))
        {
            try
            {
                String abi = null;
                inputstreamreader = new FileReader(s1);
                bufferedreader = new BufferedReader(inputstreamreader, 2048);
                String s2;
                // The first line carrying either ABI key wins
                while((s2 = bufferedreader.readLine()) != null)
                {
                    String as[];
                    // The limit of 2 splits only at the first '=', so a value that itself contains
                    // '=' stays whole.
                    if((as = s2.split("=", 2)).length != 2)
                        continue;
                    if(as[0].equals("ro.product.cpu.abilist"))
                    {
                        abi = as[1];
                        break;
                    }
                    if(as[0].equals("ro.product.cpu.abi"))
                    {
                        abi = as[1];
                        break;
                    }
                }
                if(abi != null)
                    s = abi.split(",")[0];
            }
            catch(Exception exception1)
            {
                exception1.getMessage();
            }
            finally
            {
                if(bufferedreader != null)
                    try
                    {
                        bufferedreader.close();
                    }
                    catch(Exception exception) { }
                if(inputstreamreader != null)
                    try
                    {
                        inputstreamreader.close();
                    }
                    catch(Exception exception3) { }
            }
        }
        return s;
    }

    /**
     * Reads the telephony device id on the first call. An id that isValidId rejects, or any
     * exception, leaves "". Because "" counts as "not loaded", a device with no usable id is
     * queried again on every call.
     */
    public final String getImei(Context context)
    {
        if(imei == null || imei.equals(""))
            try
            {
                imei = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if(!isValidId(imei))
                    imei = "";
            }
            catch(Exception exception)
            {
                imei = "";
            }
        return imei;
    }

    /**
     * Null or empty input counts as valid. Only a masked id (one containing '*') or one made
     * entirely of zeros, such as "000000000000000", is rejected.
     */
    private static boolean isValidId(String s)
    {
        boolean flag = true;
        if(!TextUtils.isEmpty(s) && (s.contains("*") || isAllZeros(s)))
            flag = false;
        return flag;
    }

    /**
     * Empty or null input returns false, so isValidId keeps such values as they are instead of
     * rejecting them.
     */
    private static boolean isAllZeros(String s)
    {
        if(TextUtils.isEmpty(s))
            return false;
        int i = s.length();
        for(int l = 0; l < i; l++)
        {
            if(s.charAt(l) != '0')
                return false;
        }
        return true;
    }

    /**
     * Build.SERIAL, or "" if reading it throws.
     */
    private static String getSerial()
    {
        String s = "";
        try
        {
            s = Build.SERIAL;
        }
        catch(Exception exception) { }
        return s;
    }

    /**
     * Build.VERSION.RELEASE, read once and kept. A null or empty result is read again on the next
     * call.
     */
    public final String getOsVersion()
    {
        if(osVersion == null || osVersion.equals(""))
            try
            {
                osVersion = Build.VERSION.RELEASE;
            }
            catch(Exception exception)
            {
                osVersion = "";
            }
        return osVersion;
    }

    /**
     * Build.MODEL, read once and kept in the same way as osVersion.
     */
    public final String getModel()
    {
        if(model == null || model.equals(""))
            try
            {
                model = Build.MODEL;
            }
            catch(Exception exception)
            {
                model = "";
            }
        return model;
    }

    private static String getFingerprint()
    {
        String s = "";
        try
        {
            s = Build.FINGERPRINT;
        }
        catch(Exception exception) { }
        return s;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID once and keeps it. The value is not checked against
     * NULL_ANDROID_ID here; getUniqueId and getDeviceHash do that check themselves.
     */
    public final String getAndroidId(Context context)
    {
        if(androidId == null || androidId.equals(""))
            try
            {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            catch(Exception exception)
            {
                androidId = "";
            }
        return androidId;
    }

    public static String getManufacturer()
    {
        String s;
        try
        {
            s = Build.MANUFACTURER;
        }
        catch(Exception exception)
        {
            s = "";
        }
        return s;
    }

    /**
     * Returns "Tablet" or "phone", using the screen-size test in isTablet.
     */
    private static String getDeviceType(Context context)
    {
        String s;
        if(isTablet(context))
            s = "Tablet";
        else
            s = "phone";
        return s;
    }

    /**
     * Reads ANDROID_ID without the instance cache. collectCrashInfo uses it because it has no
     * DeviceInfo instance holding the value.
     */
    private static String readAndroidId(Context context)
    {
        String s = "";
        try
        {
            s = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch(Exception exception) { }
        return s;
    }

    /**
     * Uses the Android ID when it is present and differs from NULL_ANDROID_ID (compared in lower
     * case). Otherwise it falls back to the OpenUdid value kept in shared preferences.
     */
    private String getUniqueId(Context context)
    {
        String s = getAndroidId(context);
        if(s == null || s.equals("") || s.toLowerCase().equals(NULL_ANDROID_ID))
            s = getOpenUdid(context);
        return s;
    }

    /**
     * Returns "WIFI" for a WiFi connection. For a mobile connection it returns the radio
     * technology name, and an unlisted technology code n is shown as "MOBILE(n)", for example
     * "MOBILE(18)". Any failure gives "unknown".
     */
    public static String getNetworkType(Context context){
        String s = "unknown";
        try {
            NetworkInfo networkinfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (networkinfo == null){
                return s;
            }
            if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI){
                s = "WIFI";
                return s;
            }
            // Any other non-WiFi type, or no active network, yields "unknown".
            if (networkinfo.getType() == ConnectivityManager.TYPE_MOBILE){
                TelephonyManager telephonymanager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonymanager == null){
                    return s;
                }
                int networkType = telephonymanager.getNetworkType();
                // The default branch is listed first, but Java still checks every case label
                // before falling back to it.
                switch(networkType){
                    default:
                        s = "MOBILE(" + networkType + ")";
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        s = "CDMA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        s = "1xRTT";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        s = "HSDPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        s = "HSUPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        s = "HSPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        s = "GPRS";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        s = "EDGE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        s = "UMTS";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        s = "EVDO_0";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        s = "EVDO_A";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        s = "iDen";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        s = "EVDO_B";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        s = "LTE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        s = "eHRPD";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        s = "HSPA+";
                        break;
                }
            }
        }
        catch (Exception exception)
        {
            s = "unknown";
        }
        return s;
    }

    /**
     * On Android M and later the MAC is read from the network interface of a local IPv4 address.
     * On older versions it comes from WifiManager. The result is lowercased, and NULL_MAC or null
     * becomes "". Since "" means "not loaded", a device that reports no MAC is probed again on
     * every call.
     */
    public final String getMacAddress(Context context)
    {
        if(macAddress == null || macAddress.equals(""))
            try
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    macAddress = getHardwareMac();
                } else
                {
                    macAddress = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
                }
                if(macAddress != null)
                {
                    macAddress = macAddress.toLowerCase();
                    if(TextUtils.equals(macAddress, NULL_MAC))
                        macAddress = "";
                } else
                {
                    macAddress = "";
                }
            }
            catch(Exception exception)
            {
                macAddress = "";
            }
        return macAddress;
    }

    // First non-loopback IPv4 address of any interface
    private static InetAddress getLocalInetAddress()
    {
        InetAddress inetaddress = null;
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while(interfaces.hasMoreElements())
            {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while(addresses.hasMoreElements())
                {
                    inetaddress = addresses.nextElement();
                    // A host address containing ':' is IPv6 and is skipped. Resetting to null
                    // means the method returns null when no address qualifies.
                    if(!inetaddress.isLoopbackAddress() && inetaddress.getHostAddress().indexOf(":") == -1)
                        return inetaddress;
                    inetaddress = null;
                }
            }
        }
        catch(SocketException socketexception)
        {
            socketexception.printStackTrace();
        }
        return inetaddress;
    }

    /**
     * If no local IPv4 address exists, getByInetAddress receives null and throws, as does a null
     * hardware address. The exception is swallowed and null is returned, which getMacAddress turns
     * into "".
     */
    private static String getHardwareMac()
    {
        String s = null;
        try
        {
            byte address[] = NetworkInterface.getByInetAddress(getLocalInetAddress()).getHardwareAddress();
            StringBuffer stringbuffer = new StringBuffer();
            for(int i = 0; i < address.length; i++)
            {
                if(i != 0)
                    stringbuffer.append(':');
                // Masking with 0xff stops sign extension of negative bytes, and single digits are
                // zero-padded. For example, byte 0x0A becomes "0a". The whole string is
                // uppercased, and getMacAddress lowercases it again.
                String hex = Integer.toHexString(address[i] & 0xff);
                stringbuffer.append(hex.length() == 1 ? "0" + hex : hex);
            }
            s = stringbuffer.toString().toUpperCase();
        }
        catch(Exception exception) { }
        return s;
    }

    /**
     * Chooses a carrier label from the first five digits of the subscriber id. 46000 and 46002 map
     * to the same label, 46001 and 46003 each have their own, and any other prefix, an empty id or
     * an exception gives "unknown".
     */
    public static String getCarrierName(Context context)
    {
        String s = "unknown";
        try
        {
            String subscriberId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
            if(TextUtils.isEmpty(subscriberId))
                return s;
            if(subscriberId.startsWith("46000"))
                s = "\u4E2D\u56FD\u79FB\u52A8";
            else
            if(subscriberId.startsWith("46002"))
                s = "\u4E2D\u56FD\u79FB\u52A8";
            else
            if(subscriberId.startsWith("46001"))
                s = "\u4E2D\u56FD\u8054\u901A";
            else
            if(subscriberId.startsWith("46003"))
                s = "\u4E2D\u56FD\u7535\u4FE1";
            else
                s = "unknown";
        }
        catch(Exception exception) { }
        return s;
    }

    /**
     * Hashes the concatenation IMEI + AndroidId + MAC + model, with each part going through its
     * own cached getter. Null parts, and an Android ID equal to NULL_ANDROID_ID, count as "".
     * Because the parts are joined with no separator, the hash depends only on the combined text.
     */
    public final String getDeviceHash(Context context)
    {
        if(deviceHash == null || deviceHash.equals(""))
            try
            {
                String strImei = getImei(context);
                String strAndroidId = getAndroidId(context);
                String strMacAddr = getMacAddress(context);
                String strModel = getModel();
                if(strImei == null)
                    strImei = "";
                if(strAndroidId == null || strAndroidId.toLowerCase().equals(NULL_ANDROID_ID))
                    strAndroidId = "";
                if(strMacAddr == null)
                    strMacAddr = "";
                if(strModel == null)
                    strModel = "";
                // sha1Hex returns its input unchanged if digesting fails, so on that path
                // deviceHash holds the raw concatenation rather than a hex digest.
                deviceHash = sha1Hex(strImei + strAndroidId + strMacAddr + strModel);
            }
            catch(Exception exception)
            {
                deviceHash = "";
            }
        return deviceHash;
    }

    /**
     * Returns total RAM in bytes: MemoryInfo.totalMem on Jelly Bean and later, otherwise MemTotal
     * from /proc/meminfo. Returns -2 if anything throws.
     */
    private static long getTotalRam(Context context)
    {
        long l = -2L;
        try
        {
            ActivityManager activitymanager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryinfo = new ActivityManager.MemoryInfo();
            activitymanager.getMemoryInfo(memoryinfo);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                l = memoryinfo.totalMem;
            else
                l = readMemTotalFromProc();
        }
        catch(Exception exception) { }
        return l;
    }

    /**
     * Builds six size entries in MB for external storage, internal data storage and RAM. A probe
     * that fails (-2) or finds external storage unmounted (-1) is shown by formatSize as "0".
     */
    private static JSONObject getMemoryInfoJson(Context context)
    {
        JSONObject jsonobject = new JSONObject();
        try
        {
            long sdCardTotal = getSdCardTotal();
            long sdCardAvail = getSdCardAvail();
            long innerTotal = getInnerTotal();
            long innerAvail = getInnerAvail();
            long totalRam = getTotalRam(context);
            long availRam = getAvailRam(context);
            // Keeps available RAM from exceeding total. For example, if totalRam failed with -2
            // while availRam read 1.5 GB, available is forced to 0 and both entries show "0".
            if(availRam > totalRam)
                availRam = 0L;
            jsonobject.put("SDCard_TotalSize", formatSize(sdCardTotal));
            jsonobject.put("SDCard_AvailSize", formatSize(sdCardAvail));
            jsonobject.put("InnerStorage_TotalSize", formatSize(innerTotal));
            jsonobject.put("InnerStorage_AvailSize", formatSize(innerAvail));
            jsonobject.put("RAM_TotalSize", formatSize(totalRam));
            jsonobject.put("RAM_AvailSize", formatSize(availRam));
        }
        catch(Exception exception) { }
        return jsonobject;
    }

    // Returns {total cpu time, idle time} from the first line of /proc/stat
    private static long[] readCpuStat()
    {
        BufferedReader bufferedreader = null;
        long al[] = new long[2];
        al[0] = 0L;
        al[1] = 0L;
        try
        {
            // The first line has the form "cpu  user nice system idle iowait irq softirq ...". The
            // double space after "cpu" produces an empty token at index 1, so indexes 2 to 8 are
            // the seven counters and index 5 is idle.
            bufferedreader = new BufferedReader(new FileReader("/proc/stat"));
            String as[] = bufferedreader.readLine().split(" ");
            // Only the first seven counters are summed into total time. Any parse or read error
            // leaves both values at 0.
            al[0] = 0L + Long.parseLong(as[2]) + Long.parseLong(as[3]) + Long.parseLong(as[4]) + Long.parseLong(as[5]) + Long.parseLong(as[6]) + Long.parseLong(as[7]) + Long.parseLong(as[8]);
            al[1] = Long.parseLong(as[5]);
        }
        catch(Exception exception) { }
        finally
        {
            if(bufferedreader != null)
                try
                {
                    bufferedreader.close();
                }
                catch(Exception exception1) { }
        }
        return al;
    }

    /**
     * Takes two /proc/stat samples 50 ms apart. Usage is (delta total - delta idle) / delta total.
     * For example, totals 1000 then 1100 and idle 800 then 860 give (100 - 60) / 100 = "40.00%". A
     * negative rate is clamped to 0, and "" is returned when no rate can be computed.
     */
    private static String getCpuUsage()
    {
        String s = "";
        try
        {
            long prev[] = readCpuStat();
            Common.sleep(50L);
            long cur[] = readCpuStat();
            float busy = (cur[0] - prev[0]) - (cur[1] - prev[1]);
            float rate = (busy / (float)(cur[0] - prev[0])) * 100F;
            if(rate < 0.0F)
                rate = 0.0F;
            // unread samples (0 of 0) give no usage at all
            if(Float.isNaN(rate))
                return s;
            DecimalFormat decimalformat = new DecimalFormat("0.00");
            s = decimalformat.format(rate) + "%";
        }
        catch(Exception exception) { }
        return s;
    }

    /**
     * Reports root when an su binary exists at either of two fixed system paths. collectCrashInfo
     * repeats the same check inline when the native check returns nothing.
     */
    private static boolean isRooted()
    {
        boolean flag;
        if((new File("/system/bin/su")).exists() || (new File("/system/xbin/su")).exists())
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED. A read-only mount counts
     * as not mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        try
        {
            return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    private static String getExternalStorageEnv()
    {
        String s = System.getenv("EXTERNAL_STORAGE");
        return s;
    }

    /**
     * Total size of the path named by the EXTERNAL_STORAGE environment variable. Returns -1 if
     * storage is not mounted, and -2 if the variable is unset or StatFs fails.
     */
    private static long getSdCardTotal()
    {
        if(!isExternalStorageMounted())
            return -1L;
        long l = -2L;
        try
        {
            String s = System.getenv("EXTERNAL_STORAGE");
            if(s != null)
                l = getTotalBytes(new StatFs(s));
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return l;
    }

    /**
     * Same sentinels as getSdCardTotal, but counts only the blocks available to the app.
     */
    private static long getSdCardAvail()
    {
        if(!isExternalStorageMounted())
            return -1L;
        long l = -2L;
        try
        {
            String s = System.getenv("EXTERNAL_STORAGE");
            if(s != null)
                l = getAvailBytes(new StatFs(s));
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return l;
    }

    /**
     * Total bytes of the data partition, or -2 on failure.
     */
    private static long getInnerTotal()
    {
        long l = -2L;
        try
        {
            StatFs statfs = new StatFs(Environment.getDataDirectory().getPath());
            l = getTotalBytes(statfs);
        }
        catch(Exception exception) { }
        return l;
    }

    /**
     * Available bytes of the data partition, or -2 on failure.
     */
    private static long getInnerAvail()
    {
        long l = -2L;
        try
        {
            StatFs statfs = new StatFs(Environment.getDataDirectory().getPath());
            l = getAvailBytes(statfs);
        }
        catch(Exception exception) { }
        return l;
    }

    // Reads MemTotal (first line of /proc/meminfo, in kB) and returns it in bytes
    private static long readMemTotalFromProc()
    {
        FileReader filereader = null;
        BufferedReader bufferedreader = null;
        long l;
        try
        {
            filereader = new FileReader("/proc/meminfo");
            bufferedreader = new BufferedReader(filereader, 8192);
            // A first line such as "MemTotal:   2048000 kB" splits on whitespace into
            // ["MemTotal:", "2048000", "kB"]. Index 1 times 1024 gives 2097152000 bytes.
            String as[] = bufferedreader.readLine().split("\\s+");
            l = 1024L * Long.parseLong(as[1]);
        }
        catch(Exception exception)
        {
            l = -2L;
        }
        finally
        {
            if(bufferedreader != null)
                try
                {
                    bufferedreader.close();
                }
                catch(IOException ioexception2) { }
            if(filereader != null)
                try
                {
                    filereader.close();
                }
                catch(IOException ioexception1) { }
        }
        return l;
    }

    /**
     * MemoryInfo.availMem in bytes, or -2 if the ActivityManager call fails.
     */
    private static long getAvailRam(Context context)
    {
        long l = -2L;
        try
        {
            ActivityManager activitymanager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryinfo = new ActivityManager.MemoryInfo();
            activitymanager.getMemoryInfo(memoryinfo);
            l = memoryinfo.availMem;
        }
        catch(Exception exception) { }
        return l;
    }

    /**
     * Block count times block size. Before JELLY_BEAN_MR2 the int getters are widened to long
     * before multiplying, so large volumes do not overflow int. Returns -2 on failure.
     */
    private static long getTotalBytes(StatFs statfs)
    {
        long l;
        try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                l = statfs.getBlockCountLong() * statfs.getBlockSizeLong();
            else
                l = (long)statfs.getBlockCount() * (long)statfs.getBlockSize();
        }
        catch(Exception exception)
        {
            l = -2L;
            return l;
        }
        return l;
    }

    /**
     * Available blocks times block size, using the same API-level split as getTotalBytes. Returns
     * -2 on failure.
     */
    private static long getAvailBytes(StatFs statfs)
    {
        long l = -2L;
        try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                l = statfs.getAvailableBlocksLong() * statfs.getBlockSizeLong();
            else
                l = (long)statfs.getAvailableBlocks() * (long)statfs.getBlockSize();
        }
        catch(Exception exception) { }
        return l;
    }

    // Bytes to megabytes with two decimals; negative values give "0"
    private static String formatSize(long l)
    {
        String s = "0";
        try
        {
            // Divides by 1048576, so 1572864 bytes becomes "1.50". The -1 and -2 sentinels skip
            // this and stay "0".
            if(l >= 0L){
                DecimalFormat decimalformat = new DecimalFormat("#0.00");
                long l1 = 1024L * 1024L;
                double d = (double)l / (double)l1;
                s = decimalformat.format(d);
            }
        }
        catch(Exception exception) { }
        return s;
    }

    /**
     * The "SHA" algorithm name selects SHA-1. BigInteger with signum 1 reads the digest as a
     * positive number, and toString(16) writes no leading zeros, so the hex text can be shorter
     * than 40 characters.
     */
    private static String sha1Hex(String s)
    {
        try
        {
            byte byte0[] = MessageDigest.getInstance("SHA").digest(s.getBytes("UTF-8"));
            String s1 = (new BigInteger(1, byte0)).toString(16);
            s = s1;
        }
        catch(Exception exception) { }
        return s;
    }

    /**
     * Returns the random UUID kept under key "OpenUdid" in the private preferences file of the
     * same name. On first use it creates and commits a new UUID, so later calls return the same
     * value until the app's data is cleared. An exception gives whatever was read so far, possibly
     * "".
     */
    public static String getOpenUdid(Context context)
    {
        String s = "";
        try
        {
            SharedPreferences sharedpreferences = context.getSharedPreferences("OpenUdid", Context.MODE_PRIVATE);
            s = sharedpreferences.getString("OpenUdid", "");
            if(s.equals(""))
            {
                String s1 = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("OpenUdid", s1);
                editor.commit();
                s = s1;
            }
        }
        catch(Exception exception) { }
        return s;
    }

    public static boolean isTablet(Context context)
    {
        boolean flag = false;
        try
        {
            // Large and extra-large screens count as a tablet.
            flag = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
        catch(Exception exception) { }
        return  flag;
    }

    /**
     * Formats the default display's pixel size as "widthxheight", for example "1080x1920", or
     * returns "" on failure.
     */
    private static String getResolution(Context context)
    {
        StringBuffer stringbuffer = new StringBuffer("");
        try
        {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
            int i = displaymetrics.widthPixels;
            int j = displaymetrics.heightPixels;

            String s = Integer.toString(i);
            String s1 = Integer.toString(j);
            stringbuffer.append(s).append("x").append(s1);
        }
        catch(Exception exception) { }
        return stringbuffer.toString();
    }

    // 1 for landscape, 0 for portrait, -1 otherwise
    private static int getOrientation(Context context)
    {
        Configuration configuration = null;
        int i;
        try
        {
            configuration = context.getResources().getConfiguration();
            if(configuration == null){
                return -1;
            }
            i = configuration.orientation;
            if(i == Configuration.ORIENTATION_LANDSCAPE){
                return 1;
            }
        }
        catch(Exception exception)
        {
            return -1;
        }
        // Reached only when no exception occurred and the orientation was not landscape, so i is
        // always assigned here.
        if(i == Configuration.ORIENTATION_PORTRAIT){
            return 0;
        }
        return -1;
    }

    // Returns true if the native device info had to be consulted
    private static boolean fillBuildInfo(JSONObject jsonobject, Context context)
    {
        // nativeInfoRequested makes sure the JNI device info is fetched at most once, and only
        // after the first Build field whose value reads as null.
        boolean nativeInfoRequested = false;
        String nativeInfo = null;
        try
        {
            jsonobject.put("OSVERSION", Build.VERSION.RELEASE);
            Field fields[] = Build.class.getDeclaredFields();
            if(fields == null)
                return false;
            // Build fields are static, so get(null) reads them. An exception at any field ends the
            // loop, and the keys already put stay in the JSON.
            for(Field field : fields)
            {
                field.setAccessible(true);
                String name = field.getName();
                String value = String.valueOf(field.get(null));
                // The ABI list fields are arrays, and String.valueOf would give only an object
                // string, so they are joined with joinArray instead. MODEL is cut to 32
                // characters.
                if(name.equalsIgnoreCase("SUPPORTED_32_BIT_ABIS") ||
                        name.equalsIgnoreCase("SUPPORTED_64_BIT_ABIS") ||
                        name.equalsIgnoreCase("SUPPORTED_ABIS"))
                    value = joinArray(field.get(null));
                else
                if(name.equalsIgnoreCase("MODEL") && value != null && value.length() > 32)
                    value = value.substring(0, 32);
                // A null field becomes the text "null" through String.valueOf. Such keys are
                // filled from the native JSON when it has them, and otherwise they are left out.
                if(value == null || value.equalsIgnoreCase("null"))
                {
                    if(!nativeInfoRequested)
                    {
                        nativeInfoRequested = true;
                        nativeInfo = NativeCrashHandler.collectJniDeviceInfo(context, null);
                    }
                    if(nativeInfo != null && nativeInfo.length() > 0)
                    {
                        JSONObject nativeJson = new JSONObject(nativeInfo);
                        if(nativeJson.has(name))
                            jsonobject.put(name, nativeJson.getString(name));
                    }
                } else
                {
                    jsonobject.put(name, value);
                }
            }
            // Set after the loop, so it replaces any CPU_ABI written from the Build fields,
            // preferring build.prop. CPU_ABI2 is always written as "".
            String cpuAbi = readCpuAbi();
            if(cpuAbi.equals(""))
                cpuAbi = Build.CPU_ABI;
            jsonobject.put("CPU_ABI", cpuAbi);
            jsonobject.put("CPU_ABI2", "");
        }
        catch(Exception exception) { }
        return nativeInfoRequested;
    }

    /**
     * Fills the crash report in a fixed order: identity, app file hash, IMEI and device id, Build
     * fields, memory, CPU, root state, resolution and orientation. The CPU step blocks for about
     * 50 ms. Any exception stops the steps that follow, and the partial object is still returned.
     */
    public static JSONObject collectCrashInfo(Context context, long startTime)
    {
        JSONObject jsonobject = new JSONObject();
        try
        {
            jsonobject.put("OS", "android");
            jsonobject.put("STARTTIME", startTime);
            jsonobject.put("CRASHTIME", System.currentTimeMillis());
            jsonobject.put("FILEHASH", AppInfo.getFileHash(context));
            String s = (new DeviceInfo()).getImei(context);
            jsonobject.put("IMEI", s);
            String s1 = readAndroidId(context);
            jsonobject.put("DEVICEID", s1);
            // The key "java" is set to "fail" only when at least one Build field read as null and
            // the native info had to be fetched.
            if(fillBuildInfo(jsonobject, context))
                jsonobject.put("java", "fail");
            JSONObject jsonobject1 = getMemoryInfoJson(context);
            jsonobject.put("MemoryInfo", jsonobject1);
            String s2 = getCpuUsage();
            jsonobject.put("CpuUsage", s2);
            boolean flag = false;
            // A "True" or "False" answer from the native check decides the root flag. An empty or
            // null answer falls back to the su file test. Any other text leaves the flag false.
            String root = NativeCrashHandler.isRoot(context, null);
            if(root == null || root.equals(""))
            {
                flag = (new File("/system/bin/su")).exists() || (new File("/system/xbin/su")).exists();
            } else
            {
                if(root.compareTo("True") == 0)
                    flag = true;
                if(root.compareTo("False") == 0)
                    flag = false;
            }

            jsonobject.put("IsRoot", flag);
            jsonobject.put("RESOLUTION", getResolution(context));
            int j = getOrientation(context);
            jsonobject.put("DIRECTION", j);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return jsonobject;
    }

    /**
     * An Android ID equal to this value is treated as absent by getUniqueId and getDeviceHash. The
     * comparison is done on the lowercased ID.
     */
    public static final String NULL_ANDROID_ID = "9774d56d682e549c";
    /**
     * Compared with the MAC after lowercasing, and a match is stored as "".
     */
    public static final String NULL_MAC = "02:00:00:00:00:00";
    /**
     * The six instance fields are lazily filled caches, where "" means not yet read or nothing
     * usable found. They hold per instance, and collectCrashInfo creates a new DeviceInfo, so it
     * never reuses earlier values.
     */
    private String imei;
    private String osVersion;
    private String androidId;
    private String macAddress;
    private String model;
    private String deviceHash;
}
