/*
 * Reports host-app details for the crash reporter, but only when the caller passes the exact
 * CrashHandler class name; any other name yields an empty version or false. The version comes from
 * a static getVersion method called by reflection, and the native-library check scans the text of
 * the process memory map.
 */
package com.netease.nis.bugrpt.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

public final class AppInfoUtils {

	/**
	 * Any failure, including a missing class or method or a null className, is swallowed and
	 * leaves the empty string.
	 */
	public static String getAppVersion(final String className) {
		String version = "";
		try {
			if (className
					.equals("com.netease.nis.bugrpt.CrashHandler")) {
				Class<?> applicationClass = Class
						.forName("com.netease.nis.wrapper.MyApplication");
				if (applicationClass != null) {
					Method getVersion = applicationClass
							.getMethod("getVersion");
					version = (String) getVersion.invoke(null);
				}
			}
		} catch (Exception e) {

		}
		return version;
	}

	public static boolean isNativeLibLoaded(final String className) {
		if (className.equals("com.netease.nis.bugrpt.CrashHandler")) {
			return isLibMapped("libbugrpt.so");
		} else {
			return false;
		}
	}

	// scans the process memory maps for the given library name
	private static boolean isLibMapped(final String libName) {
		boolean ret = false;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/self/maps"));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains(libName)) {
					ret = true;
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {

			}
		}

		return ret;
	}
}
