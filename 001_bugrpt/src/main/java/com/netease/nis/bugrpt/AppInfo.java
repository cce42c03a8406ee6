package com.netease.nis.bugrpt;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * appid, crc, channel, app name, app versions,
 *
 */
public final class AppInfo
{
    /**
     * Reads the CHANNEL meta-data value; flag 128 is PackageManager.GET_META_DATA. The value is
     * cut to 100 characters. Returns empty for a null context, a missing value or any exception.
     */
    public static String getChannel(Context context_)
    {
        String str = "";
        if (context_ == null) {
            return str;
        }

        try {
            ApplicationInfo localApplicationInfo = context_.getPackageManager()
                    .getApplicationInfo(context_.getPackageName(), 128);
            if (localApplicationInfo != null) {
                Bundle localBundle = localApplicationInfo.metaData;
                if (localBundle != null) {
                    Object value = localApplicationInfo.metaData.get("CHANNEL");
                    if (value != null) {
                        str = value.toString();
                        if (str.length() > 100) {
                            str = str.substring(0, 100);
                        }
                    }
                }
            }
        } catch (Exception localException) {
        }

        return str;
    }


    /**
     * Returns the CRC-32 of META-INF/MANIFEST.MF in the installed APK as 8 uppercase hex digits,
     * e.g. 0x1A2B3C gives "001A2B3C". Returns empty if the entry is absent or the zip cannot be
     * opened.
     */
    public static String getApkCrc(Context context_) {
        String str = "";
        try (ZipFile apk = new ZipFile(getApkPath(context_))) {
            Object localObject1 = apk;
            Object localObject2 = ((ZipFile) localObject1).entries();
            ZipEntry localZipEntry;
            do {
                if (!((Enumeration) localObject2).hasMoreElements()) {
                    return str;
                }
                localZipEntry = (ZipEntry) ((Enumeration) localObject2).nextElement();
            } while (localZipEntry.getName().compareTo("META-INF/MANIFEST.MF") != 0);
            long l = localZipEntry.getCrc();
            localObject1 = "%08X";
            localObject2 = new Object[1];
            ((Object[]) localObject2)[0] = Long.valueOf(l);
            str = String.format((String) localObject1, (Object[]) localObject2);
            return str;
        } catch (Exception localException) {
        }
        return str;
    }

    /**
     * Returns the user-visible label, or empty on any exception, including a label that is not a
     * String.
     */
    public static String getAppName(Context context_)
    {
        String str = "";
        try
        {
            PackageManager packageManager = context_.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context_.getPackageName(), 0);
            if (applicationInfo != null) {
                str = (String)packageManager.getApplicationLabel(applicationInfo);
            }
        } catch (Exception localException) {
        }
        return str;
    }

    /**
     * the version name of the package.
     */
    public static String getVersionName(Context context_)
    {
        String str = "";
        try {
            str = context_.getPackageManager().getPackageInfo(context_.getPackageName(), 0).versionName;
        } catch (Exception localException) {
        }
        return str;
    }


    /**
     * Returns the installed APK path from sourceDir. On failure it is empty, and opening that path
     * in getApkCrc then fails, giving empty.
     */
    private static String getApkPath(Context context_) {
        String str = "";
        PackageManager localPackageManager = context_.getPackageManager();
        try {
            str = localPackageManager.getPackageInfo(context_.getPackageName(), 0).applicationInfo.sourceDir;
            return str;
        } catch (Exception localException) {
        }
        return str;
    }

    /**
     * Same rules as getChannel, applied to the BUGRPT_APPID meta-data value.
     */
    public static String getAppId(Context context_) {
        String str = "";
        try {
            ApplicationInfo localApplicationInfo = context_.getPackageManager()
                    .getApplicationInfo(context_.getPackageName(), 128);
            if (localApplicationInfo != null) {
                Bundle localBundle = localApplicationInfo.metaData;
                if (localBundle != null) {
                    Object value = localApplicationInfo.metaData.get("BUGRPT_APPID");
                    if (value != null) {
                        str = value.toString();
                        if (str.length() > 100) {
                            str = str.substring(0, 100);
                        }
                    }
                }
            }

        } catch (Exception localException) {
        }
        return str;
    }
}
