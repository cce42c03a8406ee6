/*
 * Classifies the active network connection as Wi-Fi (1), mobile (3) or none (0).
 */
package com.netease.nis.bugrpt.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
	public static final int networkNone = 0;
	public static final int networkWifi = 1;
	public static final int networkMobile = 3;

	private static int getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// None is reported when the connectivity service is missing, when there is no active
		// network or it is unavailable, and for any type other than Wi-Fi or mobile.
		if (manager == null) {
			return networkNone;
		}

		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isAvailable()) {
			return networkNone;
		}

		int nType = networkInfo.getType();
		if (nType == ConnectivityManager.TYPE_WIFI) {
			return networkWifi;
		} else if (nType == ConnectivityManager.TYPE_MOBILE) {
			return networkMobile;
		}

		return networkNone;
	}
}
