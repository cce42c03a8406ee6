/*
 * Static helpers that read the app's identity from the package manager and the installed APK:
 * channel and app id from manifest meta-data, the label, the version name, and a checksum taken
 * from the APK's zip index. Each helper catches its own exceptions and returns an empty string
 * when a step throws, so callers get "" in those cases rather than an exception.
 */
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
     * Reads the CHANNEL meta-data value, cut to 100 characters. Returns empty for a null context, a missing value or any exception.
     */
    public static String getChannel(Context context)
    {
        // A null context returns the empty string before the package manager is touched.
        String str = "";
        if (context == null) {
            return str;
        }

        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                Bundle metaData = applicationInfo.metaData;
                if (metaData != null) {
                    // Meta-data values can be non-strings, so the value is read as an Object and
                    // turned into text; a numeric CHANNEL becomes its decimal text.
                    Object value = metaData.get("CHANNEL");
                    if (value != null) {
                        str = value.toString();
                        // Values longer than 100 characters are cut to their first 100.
                        if (str.length() > 100) {
                            str = str.substring(0, 100);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return str;
    }


    /**
     * Scans the zip entries for META-INF/MANIFEST.MF and formats the CRC-32 the zip stores for it
     * as eight uppercase hex digits, for example 0x1A2B3C becomes 001A2B3C. With no such entry, or
     * on any exception, it returns the empty string; try-with-resources closes the zip on every
     * path.
     */
    public static String getApkCrc(Context context) {
        String str = "";
        try (ZipFile apk = new ZipFile(getApkPath(context))) {
            Enumeration<? extends ZipEntry> entries = apk.entries();
            ZipEntry entry;
            do {
                if (!entries.hasMoreElements()) {
                    return str;
                }
                entry = entries.nextElement();
            } while (entry.getName().compareTo("META-INF/MANIFEST.MF") != 0);
            str = String.format("%08X", entry.getCrc());
            return str;
        } catch (Exception e) {
        }
        return str;
    }

    public static String getAppName(Context context)
    {
        String str = "";
        try
        {
            // A null context throws here and is caught, which gives the empty string.
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            if (applicationInfo != null) {
                str = (String)packageManager.getApplicationLabel(applicationInfo);
            }
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * the version name of the package.
     */
    public static String getVersionName(Context context)
    {
        String str = "";
        try {
            str = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return str;
    }


    /**
     * sourceDir is the path of the installed base APK; the empty string is returned if the lookup
     * throws.
     */
    private static String getApkPath(Context context) {
        String str = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            str = packageManager.getPackageInfo(context.getPackageName(), 0).applicationInfo.sourceDir;
            return str;
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * Same lookup as getChannel but for the BUGRPT_APPID key, with the same 100-character cap;
     * without the null check, a null context throws inside the try and gives the empty string.
     */
    public static String getAppId(Context context) {
        String str = "";
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                Bundle metaData = applicationInfo.metaData;
                if (metaData != null) {
                    Object value = metaData.get("BUGRPT_APPID");
                    if (value != null) {
                        str = value.toString();
                        if (str.length() > 100) {
                            str = str.substring(0, 100);
                        }
                    }
                }
            }

        } catch (Exception e) {
        }
        return str;
    }
}
