/*
 * Loads the bugrpt native library and gives Java access to its JNI entry points. initNative
 * creates the singleton, looks for libbugrpt.so in two places, loads it through ReLinker and calls
 * native init once with the cache directory. The static loaded flag then controls whether the
 * getInfo queries run. send builds a report from a native crash message and signal number, appends
 * the Java stack, passes it to the user's NDK callback, and reports it synchronously through
 * CrashHandler under the "ndk" tag.
 */
package com.netease.nis.bugrpt;

import android.content.Context;

import com.netease.nis.bugrpt.tool.Common;
import com.netease.nis.bugrpt.user.ReLinker;

import java.io.File;

public class NativeCrashHandler {

    public static final String MODULE_NAME = "bugrpt";

    private static boolean loaded = false;

    private Context context;

    private String nativeInfo = null;

    private static NativeCrashHandler instance;

    /**
     * Keeps the application context when there is one, and falls back to the given context
     * otherwise.
     */
    private NativeCrashHandler(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
            if(this.context == null){
                this.context = context;
            }
        }else{
            this.context = null;
        }
    }

    public static synchronized NativeCrashHandler getInstance(Context context) {
        if(instance == null) {
            instance = new NativeCrashHandler(context);
        }
        return instance;
    }

    public static native void crash();

    protected native String init(Context context, String path, boolean debug, int mode);
    public static native String getInfo(Context context, int infoType, String path);

    /**
     * Returns an empty string when the library is not found or fails to link. In that case loaded
     * stays false, so later info queries return empty strings.
     */
    public static String initNative(Context aContext){
        String result = "";
        if (instance == null) {
            getInstance(aContext);
        }
        if (instance != null && isNativeLibraryPresent(aContext)) {
            try {
                ReLinker.loadLibrary(aContext, MODULE_NAME);
                result = instance.getNativeInfo();
                loaded = true;
            } catch (UnsatisfiedLinkError err){
                // native library could not be loaded; native features stay off
            }
        }
        return result;
    }

    /**
     * Checks "<parent of cache dir>/lib" first, then the app's nativeLibraryDir. Any exception
     * counts as not present.
     */
    private static boolean isNativeLibraryPresent(Context aContext) {
        try {
            File soFile = null;
            File filesDir = aContext.getCacheDir();
            File soDir = new File(filesDir.getParent() + "/lib");
            soFile = new File(soDir, "libbugrpt.so");
            if (soFile.exists()) {
                return true;
            }
            soDir = new File(aContext.getApplicationInfo().nativeLibraryDir);
            soFile = new File(soDir, "libbugrpt.so");
            if (soFile.exists()) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Native init runs only once; its result is cached in nativeInfo for later calls.
     */
    private String getNativeInfo() {
        if (nativeInfo == null) {
            nativeInfo = init(context, context.getCacheDir().getAbsolutePath(), false, 1);
        }
        return nativeInfo;
    }

    /**
     * Returns an empty string until the library is loaded.
     */
    public static String collectJniDeviceInfo(Context aContext, String path) {
        String result = "";
        if (loaded) {
            result = getInfo(aContext, 1, path);
        }
        return result;
    }

    /**
     * Same guard as above, and exceptions also yield an empty string.
     */
    public static String isRoot(Context aContext, String path) {
        String result = "";
        try {
            if (loaded) {
                result = getInfo(aContext, 2, path);
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * The Java stack for the signal is appended after a separator line only when it is non-empty.
     * Exceptions from the user callback are caught so the synchronous send still happens.
     */
    public static void send(String msg, int sig) {
        CrashHandler instance = CrashHandler.getInstance();
        StringBuffer buffer = new StringBuffer();
        buffer.append(msg);
        String javaStack = Common.getJavaStackTrace(sig);
        if (javaStack != null && !javaStack.equals("")) {
            buffer.append("\n--- --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---");
            buffer.append("\njava:\n");
            buffer.append(javaStack);
        }
        String report = buffer.toString();
        try {
            instance.getUserStrategy().dealNdkCrashCallback(report);
        } catch (Exception e) {
            e.printStackTrace();
        }
        instance.sendReportsToServer(report, "ndk");
    }
}
