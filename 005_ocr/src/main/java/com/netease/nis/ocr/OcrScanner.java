/*
 * Singleton that drives one scan session. init stores the context and scan view, prepares the
 * model and image directories, starts copying the bundled models, and installs the Java and native
 * crash handlers once per process. start begins the preview, arms a timeout and verifies the
 * business id. stop runs directly or from the success, error and timeout paths; it cancels the
 * timer, stops the preview and asks the native engine to release itself. Listener callbacks are
 * posted to the main thread, and destroy detaches the view and drops pending callbacks.
 */
package com.netease.nis.ocr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.netease.nis.basesdk.Logger;
import com.netease.nis.ocr.report.AssetCopyThread;
import com.netease.nis.ocr.report.JavaCrashHandler;
import com.netease.nis.ocr.report.NdkCrashHandler;

import java.io.File;
import java.util.Timer;
import java.util.UUID;

public class OcrScanner {
    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("MNN");
        System.loadLibrary("ocr_scan");
    }

    public static final String TAG = "OCR";
    public static final String SDK_VERSION = "1.1.4";

    @SuppressLint("StaticFieldLeak")
    public static volatile OcrScanner instance;


    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the lock stops two threads from each creating one.
     */
    public static OcrScanner getInstance() {
        if (instance == null) {
            synchronized (OcrScanner.class) {
                if (instance == null) {
                    instance = new OcrScanner();
                }
            }
        }
        return instance;
    }

    public static final int SCAN_TYPE_NATIONAL_EMBLEM = 0;
    public static final int SCAN_TYPE_AVATAR = 1;

    /**
     * Bound to the main looper. Every listener callback from this class and from TimeoutTask is
     * posted through it, and destroy clears its queue.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Context appContext;
    public OcrScanView scanView;
    public OcrCropListener cropListener;
    public String businessId;
    public String modelDir;
    public String imageDir;
    public Timer timeoutTimer;
    /**
     * Two minutes. The value is read when start schedules the timer, so setTimeOut affects only
     * scans started afterwards.
     */
    public long timeoutMillis = 120000;
    public final BusinessVerifier verifier = new BusinessVerifier();
    public int scanType = SCAN_TYPE_AVATAR;
    /**
     * Cleared when a scan with a view starts and set again by stop, so repeated start calls cannot
     * arm a second timer or restart the preview.
     */
    public boolean canStart = true;


    public void init(Context context, OcrScanView scanView, final String businessId) {

        // The application context is kept instead of the given one, so this long-lived singleton
        // does not hold on to an Activity.
        this.appContext = context.getApplicationContext();
        this.scanView = scanView;
        this.businessId = businessId;

        modelDir = appContext.getFileStreamPath("models").getAbsolutePath() + File.separator;

        //图片保存路径
        // without external storage the pictures go under the internal files directory
        File picturesDir = appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        String appExternalFilesPicDir = (picturesDir != null ? picturesDir : appContext.getFilesDir()).getPath()
                + "/nis/images";
        File imageDirFile = new File(appExternalFilesPicDir);
        if (!imageDirFile.exists()) {
            imageDirFile.mkdirs();
        }
        imageDir = appExternalFilesPicDir;

        //copy assets to appContext filesDir;
        new AssetCopyThread(appContext, "models", modelDir).start();

        //异常捕获
        JavaCrashHandler javaCrashHandler = JavaCrashHandler.JavaHandlerHolder.INSTANCE;
        try {
            // The static flag makes this run once per process. It is set only after initialize
            // returns, so an exception here leaves it unset and a later init tries again.
            if (!JavaCrashHandler.enabled) {
                javaCrashHandler.userId = businessId;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                String uuid;
                // Both handlers read and write the same preferences key, so whichever runs first
                // creates the id, the other reuses it, and it survives restarts.
                if (preferences.contains("uuid")) {
                    uuid = preferences.getString("uuid", "");
                } else {
                    uuid = UUID.randomUUID().toString();
                    preferences.edit().putString("uuid", uuid).apply();
                }
                javaCrashHandler.deviceId = uuid;
                javaCrashHandler.startTime = System.currentTimeMillis();
                if (appContext.getExternalFilesDir("oCrash") != null) {
                    javaCrashHandler.initialize(appContext.getExternalFilesDir("oCrash").toString());
                } else {
                    javaCrashHandler.initialize(appContext.getFilesDir().toString());
                }
                JavaCrashHandler.enabled = true;
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        NdkCrashHandler ndkCrashHandler = NdkCrashHandler.NdkHandlerHolder.INSTANCE;
        try {
            if (!NdkCrashHandler.enabled) {
                ndkCrashHandler.userId = businessId;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                String uuid;
                if (preferences.contains("uuid")) {
                    uuid = preferences.getString("uuid", "");
                } else {
                    uuid = UUID.randomUUID().toString();
                    preferences.edit().putString("uuid", uuid).apply();
                }
                ndkCrashHandler.deviceId = uuid;
                ndkCrashHandler.startTime = System.currentTimeMillis();
                if (appContext.getExternalFilesDir("oCrash") != null) {
                    ndkCrashHandler.initialize(appContext.getExternalFilesDir("oCrash").toString(),
                            appContext.getApplicationInfo().nativeLibraryDir);
                } else {
                    ndkCrashHandler.initialize(appContext.getFilesDir().toString(),
                            appContext.getApplicationInfo().nativeLibraryDir);
                }
                NdkCrashHandler.enabled = true;
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }


    }

    public void setDebug(boolean isDebug) {
        Logger.enableLog(isDebug);
        Logger.setTag(TAG);
    }


    public void start() {
        if (!canStart) return;
        if (scanView != null) {
            scanView.start();
            // A new Timer is made for each scan because stop cancels the previous one, and a
            // cancelled Timer cannot schedule again.
            timeoutTimer = new Timer("timeout");
            //超时处理逻辑
            timeoutTimer.schedule(new TimeoutTask(this), timeoutMillis);
            canStart = false;
        }
        // asked once the scan runs, so that a refusal always stops it
        try {
            //校验businessId是否有效
            verifier.verifyBusiness(businessId);
        } catch (Exception e) {
            e.printStackTrace();
            // An exception while building the request reports error code 0, which also stops the
            // scan.
            notifyError(0, e.toString());
        }
    }

    public void stop() {
        //停止计时器
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }

        // 停止相机
        if (scanView != null) {
            scanView.stop();
            // stop only raises the flag. OcrEngine.scanFrame checks it after each native scan and
            // releases the engine there.
            OcrEngine.destroyRequested.set(true);
        }
        canStart = true;
    }

    /**
     * 移除扫描视图并释放回调
     */
    public void destroy() {

        // 移除scanView
        if (scanView != null) {
            ((ViewGroup) scanView.getParent()).removeView(scanView);
            scanView = null;
        }
        // 移除crop listener
        if (cropListener != null) {
            cropListener = null;
        }
        // 移除所有消息队列
        mainHandler.removeCallbacksAndMessages(null);
    }


    public void setScanType(int scanType) {
        this.scanType = scanType;
    }


    public void setCropListener(OcrCropListener cropListener) {
        this.cropListener = cropListener;
    }

    public void setTimeOut(long timeout) {
        this.timeoutMillis = timeout;
    }


    public void notifySuccess(String filePath) {
        //在主线程回调cropListener.onSuccess(...)
        if (cropListener != null) {
            mainHandler.post(() -> {
                // cropListener is read again when the task runs, because destroy may have cleared
                // it after the post.
                OcrCropListener listener = cropListener;
                if (listener != null)
                    listener.onSuccess(filePath);
            });
        }
        // The scan stops whether or not a listener is set. stop runs on the calling thread, before
        // the posted callback.
        stop();
    }

    public void notifyError(int errorCode, String msg) {
        if (cropListener != null) {
            mainHandler.post(() -> {
                OcrCropListener listener = cropListener;
                if (listener != null)
                    listener.onError(errorCode, msg);
            });
        }
        // The error is posted and the scan stopped, as in notifySuccess. The business check uses
        // code 0 for refusals and for its own exceptions.
        stop();
    }
}
