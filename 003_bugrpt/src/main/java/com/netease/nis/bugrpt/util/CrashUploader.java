/*
 * Sends crash, exception, user and startup reports through the net client held by CrashHandler,
 * and builds their parameters. uploadData picks an endpoint from the log type and sends with a
 * timeout that triples on retry. It counts only an HTTP 200 as success. buildBaseParams and
 * encodeParams build the JSON metadata and form-encoded strings.
 */
package com.netease.nis.bugrpt.util;

import android.util.Pair;

import com.netease.nis.bugrpt.CrashHandler;
import com.netease.nis.bugrpt.user.AbstractNetClient;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CrashUploader {
	private static final String baseUrl = "https://crash.example";
	private static final String sdkVersion = "1.0.1";
	// sending timeout grows when the upload has been retried
    public static int timeoutMillis = 1500; //1.5s
    private static int retryCount = 3;
    
    private static String getUploadUrl(){
    	StringBuilder url = new StringBuilder();
    	url.append(baseUrl).append("/uploadCrashLogInfo.do");
    	return url.toString();
    }
    
    private static String getStartUpUrl(){
    	StringBuilder url = new StringBuilder();
    	url.append(baseUrl).append("/client/api/uploadStartUpInfo.do");
    	return url.toString();
    }
    /**
     * build parameters of other info except crash log 
     * @param appid      unique id for every NIS client app
     * @param isEncoded  true/false, whether crash log is encoded
     */
    public static String buildBaseParams(String appid, boolean isEncoded) {
		// The JSON holds version, appid, uploadtime in epoch milliseconds, and isencoded as the
		// string "1" or "0"; a JSONException leaves the empty string.
		String base = "";
		JSONObject json = new JSONObject();
		try {
			//version of crash-sdk
			json.put("version", sdkVersion);

			json.put("appid", appid);

			json.put("uploadtime", System.currentTimeMillis());

			if (isEncoded) {
				json.put("isencoded", "1");
			} else {
				json.put("isencoded", "0");
			}

			base = json.toString();

		} catch (JSONException e) {
			
		}
		return base;
	}
    
    public static boolean uploadData(String content, int logType, boolean hasRetried){
    	// Null or empty content is rejected before any network work.
    	if(content == null || content.equals(""))
    	   return false;   	
    	boolean ret = false;
    	String uploadUrl = "";   	
    	// Only LOGTYPE_STARTUP goes to the startup endpoint; every other type, known or not, uses
    	// the crash-log endpoint.
    	switch(logType){
			case CrashHandler.LOGTYPE_CRASH:
			case CrashHandler.LOGTYPE_EXCEPTION:
			case CrashHandler.LOGTYPE_USER:
				uploadUrl = getUploadUrl();
				break;
			case CrashHandler.LOGTYPE_STARTUP:
				uploadUrl = getStartUpUrl();
				break;
			default:
				uploadUrl = getUploadUrl();
				break;
		}
    
        try{   	
        	AbstractNetClient netClient = CrashHandler.getNetClient();
        	// Without a registered client nothing is sent and the call reports failure.
        	if(netClient == null)
        		return false;
		    Pair<Integer, String> response = netClient.send(uploadUrl, content, getTimeout(hasRetried)); 
		    if(response !=null){
		        if(response.first == 200){	    	  
				  ret = true;
			    }
		    }
	    	
		}catch(Exception e){
			e.printStackTrace();
		}
	 
        return ret;
    }
    
    /**
     * encode parameters to x=y&
     * @param  params  map
     */
	public static String encodeParams(Map<String, String> params, String enc) {
		String base = "";
		try {
			StringBuilder buf = new StringBuilder();
			// Keys are written raw and only values are URL-encoded, with a null value written as
			// empty; the trailing ampersand is then dropped. Example: {a="x y"} with UTF-8 gives
			// "a=x+y". An empty map or an unsupported encoding yields "".
			if (!params.isEmpty()) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					buf.append(entry.getKey()).append("=");
					final String value = entry.getValue();
					buf.append(URLEncoder.encode(value == null ? "" : value, enc));
					buf.append("&");
				}
				buf.deleteCharAt(buf.length() - 1);
			}
			base = buf.toString();
		} catch (Exception e) {
		}
		return base;
	}
    
    /**
     * With the default 1500 ms this gives 3500 ms.
     */
    public static int getRetryTimeout(){
    	return timeoutMillis * 2 + 500;
    }
    
    private static int getTimeout(boolean hasRetried){
    	// Example: 1500 ms on the first try, 4500 ms when hasRetried is true.
    	int ret = timeoutMillis;
    	if(hasRetried)
    		ret = timeoutMillis * 3;    	
    	return ret;
    }    
}
