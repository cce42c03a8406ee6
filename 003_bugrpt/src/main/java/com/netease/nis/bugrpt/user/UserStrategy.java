/*
 * Holds the crash reporter's per-app settings: identifying strings, monitoring switches for ANR,
 * NDK crashes and startup, user callbacks, custom key-value parameters and a bounded breadcrumb
 * log. Most setters ignore null, so those fields stay non-null from their "" defaults, and several
 * pass values through Utils.truncate with fixed limits. The breadcrumb list is appended and read
 * under this object's lock. getAppVersion and getAppID build report values, falling back to
 * package data from AppInfo.
 */
package com.netease.nis.bugrpt.user;

import android.content.Context;

import com.netease.nis.bugrpt.util.AppInfo;
import com.netease.nis.bugrpt.util.CrashLogManager;
import com.netease.nis.bugrpt.util.LruMap;
import com.netease.nis.bugrpt.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class UserStrategy {

	// 渠道
	private String channel = "";
	// 用户
	private String userId = "";
	// 场景
	private String scene = "";
	// 保存的用户tag
	private String userTag = "";
	//产品线用的AppId
	private String appId = "";
	//版本号后缀
	private String versionSuffix = "";
	//回调接口
	private IExceptionCallback uncaughtExceptionCallback = null;
	//回调接口
	private INdkCrashCallback ndkCrashCallback = null;
	//anr启动开关
	private boolean anrMonitored = true;

	//ndk
	private boolean ndkCrashMonitored = true;
	//启动事件监控开关
	private boolean startupInfoMonitored = true;
	//保存的用户自定义参数内容
	private Map<String, String> userDefinedParams = null;
	//log
	private LinkedList<String> trackLogs = null;
	// 记录回溯最大保留条数
	private int breadcrumbCount = 500;



	/**
	 * Both collections start empty; trackLogs is the list that appendTrackEntry trims from the
	 * front.
	 */
	public UserStrategy(Context context) {
		//初始化
		userDefinedParams = new LruMap<String, String>();

		trackLogs = new LinkedList<String>();
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		if (null != channel) {
			this.channel = channel;
		}
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		if (null != userId) {
			// The value goes through Utils.truncate with a limit of 64; setScene uses 48.
			this.userId = Utils.truncate(userId,64);
		}
	}

	public String getScene() {
		return scene;
	}

	public void setScene(String scene) {
		if (null != scene) {
			this.scene = Utils.truncate(scene,48);
		}
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		if (null != appId) {
			this.appId = appId;
		}
	}

	public void setDelayTime(long delayTime){
		// The delay is not kept here; it is forwarded to the CrashLogManager singleton at once.
		CrashLogManager.getInstance().setDelaySeconds(delayTime);
	}


	public String getUserTag() {
		return userTag;
	}


	/**
	 * Tags accumulate space-separated: "a" then "b" gives "a b", and "b" again leaves it
	 * unchanged. The check is a substring test, so after "ab" a later "a" is also not added.
	 * Truncation to 48 applies to the combined string.
	 */
	public void setUserTag(String userTag) {
		if (null != userTag) {
			if (this.userTag == null || this.userTag.equals("")) {
				this.userTag = userTag;
			}else{
				if(!this.userTag.contains(userTag)){
					this.userTag += " " + userTag;
				}
			}
			this.userTag = Utils.truncate(this.userTag,48);

		}
	}

	/**
	 * Synchronized so a read never interleaves with appendTrackLog. Each entry already ends in a
	 * newline, so plain concatenation gives one line per entry.
	 */
	public synchronized String getTrackLog() {
		StringBuilder sbLog = new StringBuilder();
		for (String trackLog : trackLogs) {
			sbLog.append(trackLog);
		}
		return sbLog.toString();
	}

	/**
	 * 追加轨迹
	 */
	public void appendTrackLog(String track) {
		synchronized (this) {
			// Each non-empty line becomes its own entry with its own timestamp, pid and tid, so a
			// multi-line message occupies several slots toward the limit.
			for(String line : track.split("\n")){
				if(!Utils.isEmpty(line))appendTrackEntry(line);
			}
		}
	}

	private void appendTrackEntry(String message) {
		// a count of zero keeps no entries
		if (message != null && trackLogs != null && breadcrumbCount > 0) {
			StringBuilder sb = new StringBuilder();
			String ts = new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date());
			int pid = android.os.Process.myPid();
			int tid = android.os.Process.myTid();
			sb.append(ts).append(" ").append(pid).append(" ").append(tid).append(" I bugrpt:");
			sb.append(Utils.truncate(message,200));
			sb.append("\n");

			// When full, the oldest entry is dropped first; with a limit of 500, the 501st append
			// removes entry one.
			if (trackLogs.size() >= breadcrumbCount) {
				trackLogs.removeFirst();
			}
			trackLogs.add(sb.toString());
		}
	}

	public boolean isAnrMonitored() {
		return anrMonitored;
	}

	public void setAnrMonitorStatus(boolean status) {
		anrMonitored = status;
	}

	public boolean isNdkCrashMonitored() {
		return ndkCrashMonitored;
	}

	public void setCollectNdkCrash(boolean collectNdkCrash) {
		this.ndkCrashMonitored = collectNdkCrash;
	}

	/**
	 * 用户自定义数据
	 */
	public void addUserDefinedParam(String key, String value) {

		// Null keys or values and keys longer than 50 characters are ignored without notice.
		if(null == userDefinedParams || null == key || null == value || key.length() > 50){
			return;
		}
		// In Java regex the nested class is a union, so keys may hold letters, digits, '_' and
		// '-'. "user_id-2" passes; "user.id" is ignored.
		if(!key.matches("[a-zA-Z[0-9]_-]+")){
			return;
		}
		value = Utils.truncate(value,200);
		userDefinedParams.put(key,value);
	}

	/**
	 * 获取自定义参数
	 */
	public JSONObject getUserDefineParam() {
		JSONObject obj = new JSONObject();
		try {
			if(null != userDefinedParams) {
				// A JSONException from put is swallowed, and the object is returned with whatever
				// entries were added before it.
				for (Map.Entry<String, String> entry : userDefinedParams.entrySet()) {
					obj.put(entry.getKey(), entry.getValue());
				}
			}
		} catch (Exception e) {
		}
		return obj;
	}

	/**
	 * 版本号后缀
	 */
	public void setVersionSuffix(String versionSuffix)
	{
		this.versionSuffix = versionSuffix;
	}

	public String getVersionSuffix()
	{
		return versionSuffix;
	}

	/**
	 * 设置用户自定义异常回调
	 */
	public void setUserUncaughtExceptionCallback(IExceptionCallback callback) {
		if (null != callback) {
			uncaughtExceptionCallback = callback;
		}
	}

	/**
	 * 设置用户自定义Ndk崩溃回调
	 */
	public void setNdkCrashCallback(INdkCrashCallback callback) {
		if (null != callback) {
			ndkCrashCallback = callback;
		}
	}

	/**
	 * 调用用户异常回调接口
	 */
	public void dealUserUncaughtExceptionCallback(Thread thread,Throwable ex)
	{
		// Nothing happens when no callback is set. The setters ignore null, so once set a callback
		// cannot be cleared.
		if(null!=uncaughtExceptionCallback)
		{
			uncaughtExceptionCallback.uncaughtException(thread,ex);
		}
	}
	public void dealNdkCrashCallback(final String logFile)
	{
		if(null!=ndkCrashCallback)
		{
			ndkCrashCallback.uncaughtException(logFile);
		}
	}

	/**
	 * Returns "" if reading the version name throws.
	 */
	public String getAppVersion(Context context) {
		String appVer = "";
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(AppInfo.getVersionName(context));
			String suffix = this.getVersionSuffix();
			// Produces "1.2.0_beta" for version "1.2.0" and suffix "beta"; a null or empty suffix
			// adds nothing.
			if(!Utils.isEmpty(suffix))
			sb.append("_").append(suffix);
			appVer = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return appVer;
	}

	public String getAppID(Context context)
	{
		String appId = this.getAppId();

		// An unset app id falls back to the package name; appId cannot be null here because
		// setAppId ignores null.
		if( appId.equals(""))
		{
			appId = AppInfo.getPackageName(context);
		}

		return appId;
	}

	public void setBreadcrumbCount(int count){
		// Only lowers the limit, to a value from 0 up to one below the current limit. From 500, a
		// call with 100 is accepted, 600 is ignored, and after that 200 is ignored too.
		if(count >=0 && count<breadcrumbCount){
			breadcrumbCount = count;
		}
	}

	/**
	 * 是否监控启动过程数据的开关
	 */
	public void setStartupMonitor(boolean monitor) {
		startupInfoMonitored = monitor;
	}

	public boolean isStartupInfoMonitored(){
		return startupInfoMonitored;
	}

}
