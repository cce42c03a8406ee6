/*
 * Builds and uploads one crash report on a background thread. run() takes a class-wide lock, skips
 * the report if its per-exception send count has reached the limit, then builds the post body.
 * getCrashInfoData gathers app, bean, device, user and SDK-version fields into JSON, optionally
 * encrypted, and getCrashInfoPostData adds a protocol header. A failed send writes the body to the
 * cache directory through flush; a successful send increments the count. The setters return this
 * and must be called before start(), because run reads the context, strategy, cache directory and
 * versions.
 */
package com.netease.nis.bugrpt.crash;

import android.content.Context;
import android.util.Log;

import com.netease.nis.bugrpt.CrashHandler;
import com.netease.nis.bugrpt.tool.CacheHelper;
import com.netease.nis.bugrpt.tool.Common;
import com.netease.nis.bugrpt.tool.DeviceInfo;
import com.netease.nis.bugrpt.tool.HttpUtil;
import com.netease.nis.bugrpt.tool.SharedPrefUtil;
import com.netease.nis.bugrpt.user.UserStrategy;
import com.netease.nis.bugrpt.util.AppInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 异步发送崩溃信息
 * 
 */
public class CrashHandleThread extends Thread implements Runnable {
	/**
	 * Size notes recorded while building the body; they are replayed as breadcrumbs only for an
	 * OutOfMemoryError whose text mentions bugrpt.
	 */
	private LinkedList<String> mCacheItemList = new LinkedList<String>(); 
    private CrashDetailBean mBean = null;
    private UserStrategy mUserStrategy = null;
    private Context mContext = null;
    private JSONObject mVersion = new JSONObject();
    private String mCacheDir = "";
    /**
     * Becomes false after a successful send or a successful cache write, so the same body is not
     * stored again.
     */
    private boolean mNeedCache = true;
    private String mPostData = "";
    private boolean mbIdle = true;
    
    /**
     * Static, so it serializes run() across all instances, not just within this thread.
     */
    private static ReentrantLock mLock = new ReentrantLock();

    /**
     * 
     * @param bean
     *            崩溃信息实例
     */
    public CrashHandleThread(CrashDetailBean bean) {
        this.mBean = bean;
    }
    
    /**
     * Writes the last built body only if it is still needed and non-empty. mNeedCache becomes
     * false only when writeCrashLog reports success, so a later call retries after a failed write.
     */
    public synchronized void flush(){
    	if (mNeedCache && !mPostData.equals("")) {
            mNeedCache = !CacheHelper.getInstance().writeCrashLog(mPostData, mCacheDir);
        }
    }

    /**
     * Passed to HttpUtil.send as its idle flag; it defaults to true.
     */
    public CrashHandleThread setIdle(boolean bIdle){
    	mbIdle = bIdle;
    	return this;
    }

    public CrashHandleThread setContext(Context ctx) {
        this.mContext = ctx;
        return this;
    }

    public CrashHandleThread setUserStrategy(UserStrategy userStrategy) {
        this.mUserStrategy = userStrategy;
        return this;
    }

    public CrashHandleThread setCacheDir(String cacheDir) {
        this.mCacheDir = cacheDir;
        return this;
    }

    public CrashHandleThread setSdkVersion(JSONObject version) {
        this.mVersion = version;
        return this;
    }

    @Override
    public void run() {
        mLock.lock();
        try {

            //检查当前异常是否已经达到上限，达到则不再发送
            SharedPrefUtil sharedUtil = new SharedPrefUtil(mContext);

            // The check and the increment both happen under the lock, so two threads for the same
            // crash cannot both pass the limit before either one counts.
            if(!sharedUtil.isReachLimitCount(mBean)){
                Log.d("bugrpt", Thread.currentThread().getName() + " is runing");
                // Kept in the field so flush caches exactly the body that was sent.
                mPostData = getCrashInfoPostData(mBean, true);
                boolean bRet = HttpUtil.send(mPostData, HttpUtil.DataType.CRASHINFO_UPLOAD, mbIdle);
                if(!bRet){
                    Log.d("bugrpt", "Thread send failed");
                    flush();
                }
                else{//发送成功则被保存计数
                    mNeedCache = false;
                    Log.d("bugrpt", "Thread send success");
                    // The count is raised only on success, so failed sends do not use up the
                    // limit.
                    sharedUtil.increaseCrashSendCount(mBean);
                }
            }
            else{
                Log.d("bugrpt", "Already reached limited count");
            }
            
        } catch (Exception e) {
            Log.d("bugrpt", "Exception in thread");
            e.printStackTrace();
        }finally{
            mLock.unlock();
        }
    }

    /**
     * All puts share one try block, so an exception from a later getter keeps the earlier keys and
     * drops the rest. The object is returned either way. With org.json, a null array such as an
     * unset ANR trace leaves its key absent.
     */
    private JSONObject getCrashExtendsInfo(Context ctx, CrashDetailBean bean) {
        JSONObject jsonObject = new JSONObject();

        try {
            JSONArray threadStack = bean.getAllThreadStack();
            jsonObject.put("ThreadInfo", threadStack);
            String sysLog = bean.getSysLog(ctx);
            jsonObject.put("Syslog", sysLog);
            
            String anrMsg = bean.getAnrMsg();
            jsonObject.put("AnrMessage", anrMsg);
            
            JSONArray anrTrace = bean.getAnrTraceInfo();
            jsonObject.put("AnrTrace", anrTrace);
        } catch (Exception ex) {
        }

        return jsonObject;
    }

    /**
     * Checks three manifest meta-data keys in order and returns the first non-empty value, or the
     * empty string if none is set.
     */
    private String getChannelInternal(Context ctx) {
        String[] channelKeyList = { "UMENG_CHANNEL", "TD_CHANNEL_ID", "CHANNEL" };
        String channel = "";
        for (String channelKey : channelKeyList) {
            String channelFromXml = AppInfo.getMetaData(ctx, channelKey);
            if (!Common.isNullOrNil(channelFromXml)) {
                channel = channelFromXml;
                break;
            }
        }

        return channel;
    }

    /**
     * Strategy values win; the manifest lookup runs only when the strategy is missing or gives an
     * empty channel. Without a strategy, the other four fields stay empty.
     */
    private JSONObject getUserExtraInfo(Context ctx) {
        String channel = "";
        String userId = "";
        String userTag = "";
        String scene = "";
        String trackLog = "";

        if (this.mUserStrategy != null) {
            channel = mUserStrategy.getChannel();
            userId = mUserStrategy.getUserId();
            userTag = mUserStrategy.getUserTag();
            scene = mUserStrategy.getScene();
            trackLog = mUserStrategy.getTrackLog();
        }

        if (Common.isNullOrNil(channel)) {
            channel = getChannelInternal(ctx);
        }

        Log.d("bugrpt", "channel:" + channel);

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("Channel", channel);
            jsonObject.put("UserId", userId);
            jsonObject.put("UserTag", userTag);
            jsonObject.put("Scene", scene);
            jsonObject.put("UserLog", trackLog);
        } catch (Exception e) {
        }

        return jsonObject;
    }

    //获取用户自定义参数列表
    private JSONObject getUserParam() {
        // Without a strategy the result is an empty object; otherwise the strategy's object is
        // returned as is.
        JSONObject userParam = new JSONObject();
        if (this.mUserStrategy != null) {
            userParam = mUserStrategy.getUserDefineParam();
        }
        return userParam;
    }

    //返回Crash信息
    private String getCrashInfoData(CrashDetailBean bean, boolean bEncoded) {
        String strCrashInfoData = "";

        JSONObject params = new JSONObject();
        try {
            Context ctx = mContext;
            
            AppInfo appInfo = new AppInfo();
            String appName = appInfo.getAppName(ctx);
            String versionName = mUserStrategy.getAppVersion(ctx);
            String packageName = ctx.getPackageName();
            // The text is cut with a limit of 98304 before it is stored, and that same cut text is
            // what flushSelfTrack checks below.
            String crashInfo = Common.truncateUserInput(bean.getCrashInfo(), 98304);
            params.put("crashinfo", crashInfo);
            params.put("appname", appName);
            params.put("version", versionName);
            params.put("packagename", packageName);

            String strPlatformTag = bean.getPlatformTag();
            Log.d("bugrpt", "platform tag:" + strPlatformTag);
            params.put("tag", strPlatformTag);

            String strExceptionType = bean.getExceptionType();
            Log.d("bugrpt", "type:" + strExceptionType);
            params.put("exceptiontype", strExceptionType);

            JSONObject crashExtendsInfo = getCrashExtendsInfo(ctx, bean);
            params.put("crashinfoExtends", crashExtendsInfo);

            // Device info is collected with the handler's recorded start time.
            JSONObject mechineInfo = DeviceInfo.collectDeviceInfo(ctx, CrashHandler.getInstance().getStartTime());
            params.put("machineInfo", mechineInfo);
            
            //判断是否刷新自定义轨迹
            flushSelfTrack(crashInfo);
            
            JSONObject extraInfo = getUserExtraInfo(ctx);
            params.put("extraInfo", extraInfo);
            
            //将用户自定义参数加入请求列表
            JSONObject userParam = getUserParam();
            params.put("userParam", userParam);
            
            //将各SDK的版本信息加入请求列表
            JSONObject sdkversion = getFmtSdkVersion();
            params.put("sdkversion",sdkversion);

            //变为字符串数据
            if (bEncoded) {
                // run always asks for this encrypted path through getCrashInfoPostData.
                strCrashInfoData = Common.encryptData(params.toString());
            } else {
                strCrashInfoData = params.toString();
            }

        } catch (Exception ex) {
            Log.d("bugrpt", "exception in getCrashInfoData");
        }

        return strCrashInfoData;
    }

    /**
     * Returns the empty string unless a non-empty data section was built; both fields are
     * form-encoded as UTF-8. flushSelfTrack runs inside getCrashInfoData, so at replay time only
     * the "head:" item is in the list; the "data:" item is added afterwards.
     */
    private String getCrashInfoPostData(CrashDetailBean bean, boolean bEncrypt) {
        String postData = "";
        try {
            Map<String, String> params = new HashMap<String, String>();

            String appID = mUserStrategy.getAppID(mContext);
            String head = HttpUtil.getProtocolHeaderData(appID, bEncrypt);
            params.put("head", head);
            // Only the header length is recorded, for example "head:120", not its content.
            addSelfTrack("head:" + head.length());
            
            boolean bRet = false;
            String crashData = getCrashInfoData(bean, bEncrypt);
            if (!crashData.equals("")) {
                params.put("data", crashData);
                bRet = true;
                addSelfTrack("data:" + crashData.length());
            }

            if (bRet) {
                postData = HttpUtil.fmtPostData(params, "UTF-8");
            }
        } catch (Exception ex) {
            Log.d("bugrpt", "exception in getCrashInfoPostData");
        }

        return postData;
    }
    
    //将多个sdk版本信息拼到一块
    public JSONObject getFmtSdkVersion(){
    	JSONObject fmtVersion = new JSONObject();
    	Iterator keys = mVersion.keys();
    	try{
	        while ( keys.hasNext() ){
	        	String entry = (String) keys.next();
	        	Object val = mVersion.get(entry);
	        	if(val instanceof String){
	        		String version = (String) val;
	        		fmtVersion.put(entry, entry + ":" + version);
	        	}
	        	else{
	        		Log.d("bugrpt", "Unknown sdk version type");
	        	}
	        }
        }catch(JSONException e){
        	e.printStackTrace();
        }
    	
    	return fmtVersion;
    }
    
    /**
     * Items are kept only in memory for this instance's lifetime; any failure is ignored.
     */
    private void addSelfTrack(String Item){
    	try{
	    	if(mCacheItemList != null){
	    		mCacheItemList.add(Item);
	    	}
    	}catch(Exception e){
    		
    	}
    }
    
    //SDK自身内存溢出时，将内部记录的轨迹留作面包屑
    private void flushSelfTrack(String crashInfo){
    	// Items are replayed as breadcrumbs, in insertion order, only when the text contains both
    	// the OutOfMemoryError class name and "bugrpt". A null crashInfo throws here and the
    	// exception is swallowed.
    	try{
	    	if(crashInfo.contains("java.lang.OutOfMemoryError")){
	    		if(crashInfo.contains("bugrpt")){
	    			for(String o : mCacheItemList){
	    				CrashHandler.leaveBreadcrumb(o);
	    			}
	    		}
	    	}
    	}catch(Exception e){
    		
    	}
    }
}
