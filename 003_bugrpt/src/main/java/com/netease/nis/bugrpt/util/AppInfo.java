/*
 * Reads facts about the running app from its Context for the reports: its label, version name,
 * package name, one manifest meta-data value and a CRC of the APK's manifest entry. Each method
 * starts from "" and swallows any exception, so a failed PackageManager lookup yields "" instead
 * of an error.
 */
package com.netease.nis.bugrpt.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * App name, version, package name, manifest meta-data and APK hash; each "" when it cannot be read.
 */
public final class AppInfo {

    /** The user-visible label. */
    public static String getAppName(Context context) {
        String str = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            if (applicationInfo != null) {
                str = (String) packageManager.getApplicationLabel(applicationInfo);
            }
        } catch (Exception e) {
        }
        return str;
    }

    public static String getVersionName(Context context) {
        String str = "";
        try {
            // Returns whatever versionName holds, which can be null when the manifest sets none;
            // only exceptions fall back to "".
            str = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return str;
    }

    public static String getPackageName(Context context) {
        String str = "";
        try {
            str = context.getPackageName();
        } catch (Exception e) {
        }
        // Turns a null package name into "", so callers get a String.
        return str == null ? "" : str;
    }

    /** The manifest meta-data value under key, cut to 100 characters. */
    public static String getMetaData(Context context, String key) {
        String str = "";
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Keys that are absent or hold null are skipped; non-string values such as integers
            // become text through toString.
            if (metaData != null && metaData.get(key) != null) {
                str = metaData.get(key).toString();
                // Example: a 130-character value keeps its first 100 characters; a value of 100
                // characters or fewer passes unchanged.
                if (str.length() > 100) {
                    str = str.substring(0, 100);
                }
            }
        } catch (Exception e) {
        }
        return str;
    }

    /** CRC-32 of META-INF/MANIFEST.MF in the installed APK as 8 uppercase hex digits. */
    public static String getFileHash(Context context) {
        String str = "";
        // try-with-resources closes the APK zip whether the entry is found, missing or reading
        // fails.
        try (ZipFile zipFile = new ZipFile(context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).applicationInfo.sourceDir)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entries are scanned in order and the loop stops at the first match; an APK
                // without this entry leaves the result "".
                if (entry.getName().equals("META-INF/MANIFEST.MF")) {
                    // The CRC comes from the entry's zip metadata, so the entry's data is never
                    // read; a CRC of 0x1A2B3C prints as 001A2B3C.
                    str = String.format("%08X", entry.getCrc());
                    break;
                }
            }
        } catch (Exception e) {
        }
        return str;
    }
}
