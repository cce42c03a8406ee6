/*
 * Sends one startup report with app and device details. run asks getStartupPostData for a form
 * body, which pairs a protocol header from HttpUtil with the JSON from getInitDataInfo. It posts
 * that body as INITINFO_UPLOAD and only logs the outcome. setUserStrategy must be called before
 * run, since both builders ask the strategy for the app id and version; without it the body is
 * empty. isAppAleadyStartup and saveInitTag keep a per-day marker under "date" in the "InitTag"
 * preferences.
 */
package com.netease.nis.bugrpt.init;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.netease.nis.bugrpt.tool.Common;
import com.netease.nis.bugrpt.tool.DeviceInfo;
import com.netease.nis.bugrpt.tool.HttpUtil;
import com.netease.nis.bugrpt.user.UserStrategy;
import com.netease.nis.bugrpt.util.AppInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class InitTask implements Runnable {
	private Context mContext = null;
	private UserStrategy mUserStrategy = null;
	/**
	 * Static and fixed at true; the same flag goes into the header and decides whether the payload
	 * is encrypted, so the two always match.
	 */
	private static boolean mbEncoded = true;
	private JSONObject mVersion = null;
	
	public InitTask(Context ctx) {
		mContext = ctx;
		// Default empty object, sent as sdkversion when setSdkVersion is not called.
		mVersion = new JSONObject();
	}

	/**
	 * Returns this for chaining; a null argument makes put drop the sdkversion key.
	 */
	public InitTask setSdkVersion(JSONObject ver) {
		this.mVersion = ver;
		return this;
	}

	public InitTask setUserStrategy(UserStrategy strategy) {
		mUserStrategy = strategy;
		return this;
	}

	@Override
	public void run() {
		// Any exception ends the task quietly; nothing is retried or cached here.
		try {
			Log.d("bugrpt","InitTask Start...");
			boolean bRet = false;
			String uploadMsg = getStartupPostData();
			bRet = HttpUtil.send(uploadMsg,HttpUtil.DataType.INITINFO_UPLOAD,true);
			if(bRet){
				Log.d("bugrpt","InitTask success");
			}else{
				Log.d("bugrpt","InitTask failed");
			}
			Log.d("bugrpt","InitTask end");
		} catch (Exception e) {
			//DO NOTHING
		}
	}

	/**
	 * True only when the stored date equals today's; a missing key yields the default, which
	 * matches no formatted date.
	 */
	private boolean isAppAleadyStartup(){
		boolean bRet = false;
		try{
			SharedPreferences preferences = mContext.getSharedPreferences("InitTag", Context.MODE_PRIVATE);
			String date = preferences.getString("date", "");
			Calendar calendar = Calendar.getInstance(); //取当前日期。  
			// Uses the same pattern and locale as saveInitTag, so the stored string and today's
			// string compare equal on the same day.
			SimpleDateFormat dateformat  = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
			String today = dateformat.format(calendar.getTime());		
			if(date.equals(today)){
				bRet = true;
			}		
		}catch(Exception e){
			//DO NOTHING
		}
		return bRet;
	}
		
	private void saveInitTag(){
		try{
			SharedPreferences preferences = mContext.getSharedPreferences("InitTag", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			Calendar calendar = Calendar.getInstance(); //取当前日期。  
			SimpleDateFormat dateformat  = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
			String today = dateformat.format(calendar.getTime());		
			editor.putString("date", today);
			// commit writes synchronously; its result is ignored.
			editor.commit();
		}catch(Exception e){
			//DO NOTHING
		}
	}
	
	/**
	 * Returns an empty string if anything throws, because proDataInfo is set only after every
	 * field is read; sdkversion is nested as an object, not a string.
	 */
	private String getInitDataInfo() {
		String proDataInfo = "";
		JSONObject djson = new JSONObject();
		try {
			AppInfo appInfo = new AppInfo();
			String appver = mUserStrategy.getAppVersion(mContext);
			Log.d("bugrpt","app version:"+appver);
			String appname = appInfo.getAppName(mContext);
			String packageName = mContext.getPackageName();
			DeviceInfo deviceInfo = new DeviceInfo();
			String imei = deviceInfo.getImei(mContext);
			String osversion = deviceInfo.getOsVersion();
			String deviceType = deviceInfo.getDeviceType(mContext);
			String model = deviceInfo.getModel();
			String company = deviceInfo.getCompany();
			String mac = deviceInfo.getMacAdderss(mContext);
			String network = deviceInfo.getNetworkType(mContext);
			String carrier = deviceInfo.getSimCarrier(mContext);
			String daid = deviceInfo.getDaid(mContext);
			String androidId = deviceInfo.getAndroid_id(mContext);
			String openUdid = deviceInfo.getOpenUDID(mContext);
			djson.put("appname", appname);
			djson.put("appver", appver);
			djson.put("packagename", packageName);
			djson.put("imei", imei);
			djson.put("mac", mac);
			djson.put("daid", daid);
			djson.put("android_id", androidId);
			djson.put("open_uuid", openUdid);
			djson.put("", "Android");
			djson.put("osversion", osversion);
			djson.put("device", deviceType);
			djson.put("model", model);
			djson.put("company", company);
			djson.put("carrier", carrier);
			djson.put("network", network);
			djson.put("sdkversion", mVersion);
			if(mbEncoded){
				proDataInfo = Common.encryptData(djson.toString());
			}else{
				proDataInfo = djson.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return proDataInfo;
	}

	/**
	 * Returns an empty string on failure, and run still sends that.
	 */
	private String getStartupPostData(){
		String data ="";
		try {
			Map<String,String> params = new HashMap<String,String>();
			String appid = mUserStrategy.getAppID(mContext);
			String protcolHdr = HttpUtil.getProtocolHeaderData(appid,mbEncoded);
			String initData = getInitDataInfo();
			params.put("head", protcolHdr);
			params.put("data", initData);
			data = HttpUtil.fmtPostData(params, "UTF-8");
		} catch (Exception e) {
			//DO NOTHING
		}
		return data;		
	}

}
