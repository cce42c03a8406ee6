/*
 * Static helpers for the reporter: network and file checks, thread name and Java stack lookup,
 * exception text, payload encryption, JSON dumps to the log, a just-after-midnight test,
 * truncation and a log-line prefix. Most catch their own exceptions and return a default such as
 * false, an empty string or 0. getJavaStackTrace ties several together: getThreadName reads the
 * kernel name of a thread id, and the all-thread stacks from ExtroInfo are searched for it.
 */
package com.netease.nis.bugrpt.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.netease.nis.bugrpt.util.CryptoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class Common{
	/**
	 * The size in bytes a file must reach before isSoValid accepts it.
	 */
	public final static long VALID_BUGRPT_SIZE = 1024;

	/**
	 * An interruption is printed and the sleep ends early instead of throwing.
	 */
	public static void sleep(long milliseconds) {
		try {
			TimeUnit.MILLISECONDS.sleep(milliseconds);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		boolean bRet = false;
		try {
			ConnectivityManager mgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// True as soon as any network reports CONNECTED; an exception, such as a missing
			// network-state permission, gives false.
			NetworkInfo[] info = mgr.getAllNetworkInfo();
			if (info != null)
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						bRet = true;
						break;
					}
				}
		} catch (Exception e) {
			bRet = false;
		}
		return bRet;
	}

	@SuppressWarnings("unused")
	private static String readFile(String fileName) {
		String line = "";
		String buffer = "";
		BufferedReader br = null;

		try {
			if(checkFileExist(fileName)){
				br = new BufferedReader(new FileReader(fileName));
				line = br.readLine();
				buffer+=line;
			}
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (Exception e) {

				}
		}
		return buffer;
	}

	public static boolean checkFileExist(String fileName) {
		boolean bRet = false;
		if (fileName != null) {
			File logfile = new File(fileName);
			if (logfile.exists())
				bRet = true;
		}

		return bRet;
	}

	@SuppressWarnings("unused")
	private static String getThreadName(int nTid) {
		String threadName = "";
		if(nTid<=0){
			return threadName;
		}
		int pid = android.os.Process.myPid();
		Log.d("bugrpt","pid:"+pid);
		// The main thread's id equals the process id.
		if(pid==nTid){
			threadName = "main";
		}else{
			// This is the kernel's thread name, cut to 15 characters; readFile drops its trailing
			// newline.
			String path = "/proc/"+pid+"/task/"+nTid+"/comm";
			threadName=readFile(path);
		}
		Log.d("bugrpt","getTidName:"+threadName);
		return threadName;
	}

	/**
	 * Returns "" for a tid of 0 or less, an empty name or no match.
	 */
	public static String getJavaStackTrace(int nTid){
		String javaStack ="";
		try {
			String tidName = Common.getThreadName(nTid);
			if(!tidName.equals("")){
				JSONArray threadStack = ExtroInfo.getAllThreadStack();
				for(int i=0;i<threadStack.length();i++){
					JSONObject obj = (JSONObject)threadStack.get(i);
					String strThreadName = obj.getString("name");
					// contains is used rather than equals because the kernel name may be a cut
					// prefix of the Java name; with several matches the last one wins.
					if(strThreadName.contains(tidName)){
						Log.d("bugrpt","threadName:"+strThreadName+""+tidName);
						javaStack=obj.getString("stack");
						Log.d("bugrpt","java:"+javaStack);
					}
				}
			}
		} catch (Exception e) {
		}
		return javaStack;
	}

	public static String exceptionToString(Throwable ex) {
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		// the trace already holds each cause, after "Caused by:"
		ex.printStackTrace(printWriter);
		printWriter.close();
		String crashInfo = writer.toString();
		return crashInfo;
	}

	/**
	 * available() on a freshly opened FileInputStream gives the bytes left to read, here the file
	 * length; a missing file gives 0, while a failed open throws.
	 */
	public static long getFileSize(File file) throws Exception {
		long size = 0;
		if (file != null && file.exists()) {
			try (FileInputStream fis = new FileInputStream(file)) {
				size = fis.available();
			}
		}
		return size;
	}

	public static boolean isSoValid(String path) {
		boolean bRet = false;
		try {
			File f = new File(path);
			// Example: a 1023-byte file fails and a 1024-byte file passes; any exception gives
			// false.
			if (f != null && f.exists() && getFileSize(f) >= VALID_BUGRPT_SIZE) {
				bRet = true;
			}
		} catch (Exception e) {
			// DO NOTHING
		}
		return bRet;
	}

	public static String encryptData(String origData) {
		String out = "";
		try {
			String encPas = "";
			// CryptoUtils does the work; any exception gives an empty string, which callers pass
			// on as is.
			out = CryptoUtils.encrypt(CryptoUtils.decodeKey(encPas),origData);
		} catch (Exception e) {
			// DO NOTHING
		}
		return out;
	}

	public static boolean isNullOrNil(final String object) {
		boolean ret;
		// Whitespace counts as content: " " gives false.
		if (object == null || object.length() <= 0) {
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Logs every string in the array with its length and recurses into nested arrays and objects;
	 * numbers, booleans and JSONObject.NULL log as an unknown type. An exception stops only the
	 * current array.
	 */
	private static void decodeJSONArray(JSONArray jarray) {
		try {
			int nSize = jarray.length();
			for (int k = 0; k < nSize; k++) {
				Object jObject = jarray.get(k);
				if (jObject instanceof JSONObject) {
					decodeJSONObject((JSONObject)jObject);
				} else if (jObject instanceof JSONArray) {
					decodeJSONArray((JSONArray) jObject);
				} else if (jObject instanceof String) {
					Log.d("bugrpt",jObject+"("+((String)jObject).length()+")");
				} else {
					Log.d("bugrpt","Unknown type:"+(jObject.getClass().getName()));
				}
			}
		} catch (Exception e) {
			Log.d("bugrpt","Exception in decodeJSONArray:"+e.toString());
		}
	}

	/**
	 * Walks an object the same way, logging strings as key:value(length).
	 */
	public static void decodeJSONObject(JSONObject jobject) {
		try {
			Iterator<String> it = jobject.keys();
			while (it.hasNext()) {
				JSONArray jAry = null;
				JSONObject jObj = null;
				String key = (String) it.next();
				Object jObject = jobject.get(key);
				if (jObject instanceof JSONObject) {
					jObj = (JSONObject) jObject;
					decodeJSONObject(jObj);
				} else if (jObject instanceof JSONArray) {
					jAry = (JSONArray) jObject;
					decodeJSONArray(jAry);
				} else if (jObject instanceof String) {
					Log.d("bugrpt",key+":"+ jObject + "("+((String)jObject).length()+")");
				} else {
					Log.d("bugrpt","Unknown type:"+jObject.getClass().getName());
				}
			}
		} catch (Exception e) {
			Log.d("bugrpt","Exception in decodeJSONObject:"+e.toString());
		}
	}

	public static boolean isInMidNight(){
		try {
			long nowtime = System.currentTimeMillis();
			SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd",Locale.US);
			// Formatting then parsing today's date yields local midnight in milliseconds.
			long todaytime = simpleDateFormat.parse(simpleDateFormat.format(new Date())).getTime();
			// True only within 300000 ms after midnight, with both ends excluded: at 00:03 now
			// minus midnight is 180000, so the result is true.
			return (todaytime<nowtime && nowtime<(todaytime+300000));
		} catch (Exception e){
			return false;
		}
	}

	public static String truncateUserInput(String input,int nMaxLen){
		String out = input;
		// input must not be null; "abcdef" with 4 gives "abcd", and a string of exactly nMaxLen
		// comes back whole.
		if (out.length() >= nMaxLen) {
			out = out.substring(0, nMaxLen); //max len
		}
		return out;
	}

	public static StringBuilder generateLogSuffix(){
		StringBuilder suffix = new StringBuilder();
		@SuppressWarnings("deprecation")
		SimpleDateFormat sDateFormat = new SimpleDateFormat("");
		String date = sDateFormat.format(new Date());
		int pid = android.os.Process.myPid();
		int tid = android.os.Process.myTid();
		suffix.append(date).append(" ").append(pid).append(" ").append(tid);
		suffix.append(" I bugrpt:");
		return suffix;
	}
}
