/*
 * Holds two helpers that act only when given the CrashHandler class name. One reads a version
 * string from a wrapper application class by reflection. The other reports whether the native
 * bugrpt library is already mapped into this process.
 */
package com.netease.nis.bugrpt.tool;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

public class WrapperUtil {

	public static String ReinvokeWrapperVersion(String className) {
		String wrapperVersion = "";
		try {
			if (className.equals("com.netease.nis.bugrpt.CrashHandler")) {
				Class<?> prevClass = Class
						.forName("com.netease.nis.wrapper.MyApplication");
				if (prevClass != null) {
					// The static getVersion is invoked with a null receiver. A missing class, a
					// missing method or a failed call leaves the result empty.
					Method insMethod = prevClass.getMethod("getVersion");
                    wrapperVersion = (String) insMethod.invoke(null);
				}
			}
		} catch (Exception e) {
		}
		return wrapperVersion;
	}
	
	public static boolean isBugrptAlreadyStarted(String className){
		boolean bRet = false;
		if (className.equals("com.netease.nis.bugrpt.CrashHandler")) {
			BufferedReader br = null;
			try {
				String line = "";
				// /proc/self/maps lists the files mapped into this process, so a libbugrpt.so
				// entry means that native library is already loaded.
				br = new BufferedReader(new FileReader("/proc/self/maps"));
				while ((line = br.readLine()) != null) {
					if (line.contains("libbugrpt.so")) {
						bRet = true;
						Log.d("bugrpt", "Detect bugrpt has started:" + line);
						break;
					}
				}
			} catch (IOException e) {
				// A read error yields false.
				e.printStackTrace();
			} finally {
				try {
					if (br != null){
						br.close();
					}
				} catch (IOException ex) {
				}
			}
		}
		return bRet;
	}
}
