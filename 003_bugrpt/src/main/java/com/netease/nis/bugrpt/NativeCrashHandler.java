/*
 * Loads the bugrpt native library when its .so file is present and starts native crash handling
 * through the native init method. initNative creates the shared instance, checks both library
 * locations, loads the library through ReLinker and caches the string returned by init. The static
 * loaded flag then gates the native getInfo queries. send builds a report from a crash key and the
 * Java stack of a given thread, passes it to CrashHandler synchronously and then runs the
 * strategy's NDK callback.
 */
package com.netease.nis.bugrpt;

import android.content.Context;

import com.netease.nis.bugrpt.user.ReLinker;
import com.netease.nis.bugrpt.util.Utils;

import java.io.File;

public class NativeCrashHandler {

    private Context context = null;
    private static NativeCrashHandler instance;

    public static final String TAG = "bugrpt";
    /**
     * Set only after the library has loaded and init has returned; getInfo is called only while it
     * is true.
     */
    private static boolean loaded = false;

    private String nativeInfo = null;

    /**
     * Prefers the application context and falls back to the given one when that is null.
     */
    private NativeCrashHandler(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
            if (this.context == null) {
                this.context = context;
            }
        } else {
            this.context = null;
        }
    }

    /**
     * Synchronized so that only one instance is created; the context from the first call is kept,
     * and later arguments are ignored.
     */
    public static synchronized NativeCrashHandler getInstance(Context context) {
        if (instance == null) {
            instance = new NativeCrashHandler(context);
        }

        return instance;
    }

    public static String initNative(Context context) {
        String nativeCrashInfo = "";
        if (NativeCrashHandler.instance == null) {
            NativeCrashHandler.getInstance(context);
        }

        // An UnsatisfiedLinkError from loading or from init leaves loaded false and returns an
        // empty string.
        if (NativeCrashHandler.instance != null && isNativeLibAvailable(context)) {
            try {
                ReLinker.loadLibrary(context, TAG);
                nativeCrashInfo = NativeCrashHandler.instance.getNativeInfo();
                loaded = true;
            } catch (UnsatisfiedLinkError e) {
            }
        }

        return nativeCrashInfo;
    }

    /**
     * Looks for libbugrpt.so first in the lib folder beside the cache directory, then in
     * ApplicationInfo.nativeLibraryDir; any exception counts as not found.
     */
    private static boolean isNativeLibAvailable(Context context) {
        try {
            String libDir = context.getCacheDir().getParent() + "/lib";
            File so = new File(libDir, "lib" + TAG + ".so");
            if (so.exists()) {
                return true;
            }
            File nativeLib = new File(context.getApplicationInfo().nativeLibraryDir, "lib" + TAG + ".so");
            if (nativeLib.exists()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Queries native info type 1 with the last Java stack, and returns an empty string until the
     * library is loaded. Unlike isRoot, it doesn't catch exceptions.
     */
    public static String collectJniDeviceInfo(Context c, String lastJavaStack) {
        int type = 1;
        String info = "";
        if (loaded) {
            // call native getInfo
            info = NativeCrashHandler.getInfo(c, type, lastJavaStack);
        }

        return info;
    }

    /**
     * The same query with type 2. Exceptions are swallowed, but an Error thrown by the native call
     * still propagates.
     */
    public static String isRoot(Context c, String lastJavaStack) {
        int type = 2;
        String info = "";
        try {
            if (loaded) {
                // call native getInfo
                info = NativeCrashHandler.getInfo(c, type, lastJavaStack);
            }
        } catch (Exception e) {
        }
        return info;
    }

    protected native String init(Context context, String dir, boolean active, int level);

    public static native String getInfo(Context context, int infoType, String lastJavaStack);

    public static native void crash();

    /**
     * The report text is the crash key, then a newline, 'java:' and the thread's Java stack; the
     * part after the key is added only when that stack is non-empty.
     */
    public static void send(String crashKey, int senderThreadId) {
        CrashHandler crashHandler = CrashHandler.getInstance();
        StringBuffer crashStr = new StringBuffer();
        crashStr.append(crashKey);
        String javaStacks = Utils.getThreadStack(senderThreadId);
        String ndkStack = "";
        if (javaStacks != null && !javaStacks.equals(""))
            crashStr.append(ndkStack).append("\n")
                    .append("java").append(":\n")
                    .append(javaStacks);
        String crashInfo = crashStr.toString();
        crashHandler.sendReportsToServer(crashInfo, "");
        try {
            // Runs after the synchronous send. Any exception here, including the one thrown when
            // no strategy exists before init, is printed.
            crashHandler.getUserStrategy().dealNdkCrashCallback(crashInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls native init with the cache directory path and reuses a non-null result on later calls.
     */
    private String getNativeInfo() {
        if (nativeInfo == null) {
            nativeInfo = init(context, context.getCacheDir().getAbsolutePath(),
                    false, 1);
        }
        return nativeInfo;
    }
}
