/*
 * Loads a native library by name and falls back in stages when the platform loader cannot find it.
 * It extracts the library for the device's ABI from the installed APK into a private directory and
 * loads that copy by absolute path. As a last resort it uses reflection to prepend that directory
 * to the app class loader's native search list, then retries the normal load. Every failed stage
 * leaves a CrashHandler breadcrumb. The extraction step and both later load stages use the same
 * file path from getLibFile, so the copy written by extraction is the one that gets loaded or
 * deleted.
 */
package com.netease.nis.bugrpt.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import com.netease.nis.bugrpt.CrashHandler;

import dalvik.system.PathClassLoader;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ReLinker {

    /**
     * Bounds two loops in unpackLibrary: up to 5 attempts to open the APK as a zip, then up to 5
     * extraction passes.
     */
    private static final int MAX_RETRIES = 5;

    /**
     * Names both the private directory that receives the copy and the top-level APK folder
     * searched, as in "lib/<abi>/<mapped name>".
     */
    private static final String LIB_DIR_NAME = "lib";

    /**
     * Chunk size for copyStream; a 10000-byte entry is copied in three reads of 4096, 4096 and
     * 1808 bytes.
     */
    private static final int BUFFER_SIZE = 4096;

    private ReLinker() {
    }

    /**
     * Stages run in order: System.loadLibrary on the normal search path, then System.load on the
     * copy in the app's private "lib" directory, then loadLibrary again after that directory is
     * prepended to the class loader's native search path. If all three fail, the copy is deleted
     * and this returns normally.
     */
    public static void loadLibrary(Context context, String lib) {
        // Both checks throw before any load attempt, so a bad argument never reaches the
        // fallbacks.
        if (context == null) {
            throw new IllegalArgumentException("Given context is null");
        }
        if (TextUtils.isEmpty(lib)) {
            throw new IllegalArgumentException("Given library is either null or empty");
        }

        try {
            // Success here skips extraction entirely, so a library the platform can find never
            // gets a private copy.
            System.loadLibrary(lib);
            return;
        } catch (UnsatisfiedLinkError e1) {
            CrashHandler.leaveBreadcrumb("ReLinker: System.loadLibrary[1] failed,"
                    +e1.toString());
        }


        // Only computes the path; nothing is created until unpackLibrary runs.
        File libFile = getLibFile(context, lib);
        // A copy that is missing, or older than the APK (the app was updated since), is
        // extracted again; one that did not load was deleted below at the last launch.
        if (!libFile.exists()
                || libFile.lastModified() < new File(context.getApplicationInfo().sourceDir).lastModified()){
            unpackLibrary(context, lib);
        }
        try {
            // System.load needs an absolute path, unlike loadLibrary, which takes the bare name.
            System.load(libFile.getAbsolutePath());
            return;
        } catch (UnsatisfiedLinkError e) {
            CrashHandler.leaveBreadcrumb("ReLinker: System.load[2] failed,"
                    +e.toString());
        }

        try {
            // The parent is the getLibDir directory, so after injection loadLibrary finds the
            // mapped name there before any system directory.
            injectNativeDirectory(context, new File(libFile.getParent()));
            System.loadLibrary(lib);
        } catch (UnsatisfiedLinkError e2) {
            CrashHandler.leaveBreadcrumb("ReLinker: System.loadLibrary[3] failed,"
                    +e2.toString());
            // a cut-short or damaged copy is extracted again at the next load
            libFile.delete();
        }
    }

    /**
     * Context.getDir creates the private directory if it is absent, so later file creation in it
     * does not need a mkdirs step.
     */
    private static File getLibDir(Context context) {
        return context.getDir(LIB_DIR_NAME, Context.MODE_PRIVATE);
    }

    private static File getLibFile(Context context, String lib) {
        // On Android, System.mapLibraryName turns "foo" into "libfoo.so", the name used both for
        // the private copy and for the APK entry.
        String mappedLib = System.mapLibraryName(lib);
        return new File(getLibDir(context), mappedLib);
    }

    /**
     * Returns ABIs in order of preference. From Lollipop on it uses the platform's full list;
     * older devices give CPU_ABI, plus CPU_ABI2 when that is not empty. An old device with
     * "armeabi-v7a" and "armeabi" yields both, in that order.
     */
    private static String[] getSupportedAbis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && android.os.Build.SUPPORTED_ABIS.length > 0) {
            return android.os.Build.SUPPORTED_ABIS;
        } else if (!TextUtils.isEmpty(android.os.Build.CPU_ABI2)) {
            return new String[]{
                    android.os.Build.CPU_ABI,
                    android.os.Build.CPU_ABI2
            };
        }
        return new String[]{
                android.os.Build.CPU_ABI
        };
    }

    @SuppressLint("SetWorldReadable")
    private static void unpackLibrary(Context context, String lib) {
        ZipFile zipFile = null;
        int i = 0;
        try {
            ApplicationInfo app = context.getApplicationInfo();
            // IOException from opening the APK is swallowed, and the loop simply tries again; the
            // first successful open ends it.
            for (i = 0; i <MAX_RETRIES; i++) {
                try {
                    zipFile = new ZipFile(new File(app.sourceDir), ZipFile.OPEN_READ);
                    break;
                } catch (IOException e) {

                }
            }

            // After five failed opens nothing is extracted, so the System.load stage in
            // loadLibrary then fails on a missing file.
            if (zipFile == null) {
               CrashHandler.leaveBreadcrumb("zip is null");
                return;
            }

            // failed attempts are retried
            for (i = 1; i <= MAX_RETRIES; i++) {

                String entryName = null;
                ZipEntry libEntry = null;
                // The first ABI whose entry exists wins. For "foo" on an arm64 device this checks
                // "lib/arm64-v8a/libfoo.so" before "lib/armeabi-v7a/libfoo.so". On Android,
                // File.separatorChar is '/', which matches zip entry names.
                for (String abi : getSupportedAbis()) {
                    entryName = LIB_DIR_NAME + File.separatorChar + abi
                            + File.separatorChar + System.mapLibraryName(lib);
                    libEntry = zipFile.getEntry(entryName);
                    if (libEntry != null) {
                        break;
                    }
                }


                // fall back to the armeabi directory
                if (libEntry == null) {
                    if (null == entryName) {
                        throw new MissingLibraryException(lib);
                    }
                    String defaultAbi ="armeabi";
                    String defaultEntryName = LIB_DIR_NAME + File.separatorChar + defaultAbi
                            + File.separatorChar + System.mapLibraryName(lib);
                    libEntry = zipFile.getEntry(defaultEntryName);
                    // When even the armeabi entry is absent, the exception carries the last ABI
                    // entry tried, not the armeabi name. It leaves the retry loop at once; the
                    // outer finally closes the zip, and the error propagates out of loadLibrary.
                    if (libEntry == null) {
                        CrashHandler.leaveBreadcrumb("[" + i + "] missing library:"
                                + defaultEntryName);
                        throw new MissingLibraryException(entryName);
                    }
                }

                File outFile = getLibFile(context, lib);
                // Deleting first matters because createNewFile returns false for a file that
                // already exists, which would make every pass skip.
                outFile.delete();

                boolean isCreated = false;
                try {
                    isCreated = outFile.createNewFile();

                    if (!isCreated) {
                        CrashHandler.leaveBreadcrumb(
                                "[" + i + "] unpackLibrary: createNewFile failed");
                        // A skipped pass starts over with the entry lookup, so every pass is
                        // self-contained.
                        continue;
                    }
                } catch (IOException e1) {
                    CrashHandler.leaveBreadcrumb(
                            "[" + i + "] unpackLibrary: createNewFile IOException");
                    continue;
                }

                InputStream input = null;
                FileOutputStream output = null;
                boolean copyFailed = false;
                try {
                    input = zipFile.getInputStream(libEntry);
                    output = new FileOutputStream(outFile);
                    copyStream(input, output);
                } catch (FileNotFoundException e) {
                    copyFailed = true;
                    CrashHandler.leaveBreadcrumb(
                            "[" + i + "] unpackLibrary: FileNotFoundException");

                } catch (IOException e) {
                    copyFailed = true;
                    CrashHandler.leaveBreadcrumb(
                            "[" + i + "] unpackLibrary: copy IOException");
                } finally {
                    // Both streams are closed before the result is checked; closeQuietly tolerates
                    // the nulls left when opening failed.
                    closeQuietly(input);
                    closeQuietly(output);
                }

                if (copyFailed) {
                    continue;
                }

                // An empty file counts as a failed pass and is retried, because a zero-length
                // library cannot load.
                boolean valid = outFile.exists() && outFile.length() != 0;
                if (!valid) {
                    CrashHandler.leaveBreadcrumb("[" + i
                            + "] outputFile invalid");
                    continue;
                }

                CrashHandler.leaveBreadcrumb(
                        "[" + i + "] unpackLibrary: Library Entry:"
                                + libEntry.getName());
                CrashHandler.leaveBreadcrumb(
                        "[" + i + "] unpackLibrary: Out So Path:"
                                + outFile.getAbsolutePath());

                // The copy is made readable and executable by all users (the false argument lifts
                // the owner-only restriction), so the loader can map it whatever process reads it.
                outFile.setReadable(true, false);
                outFile.setExecutable(true, false);
                outFile.setWritable(true);
                // Leaves after the first good pass. If all five passes fail, the loop ends with
                // the file missing, empty or partial.
                break;
            }

        } finally {
            // Runs on every exit, including a MissingLibraryException thrown from inside the retry
            // loop.
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Copies until read returns -1 and leaves both streams open; the caller closes them.
     */
    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    /**
     * Null is skipped, and an IOException on close is dropped, so cleanup never masks the copy
     * result.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Any exception here, such as a ClassCastException from a loader that is not a
     * PathClassLoader, or a field missing on this platform version, becomes a breadcrumb. The
     * caller then still retries loadLibrary.
     */
    public static void injectNativeDirectory(Context ctx, File newdir) {
        if (!isDexClassLoaderAvailable()) {
            return;
        }

        try {
            PathClassLoader pathClassLoader = (PathClassLoader) ctx.getClassLoader();
            Class<?> baseDexClassLoader = Class.forName("dalvik.system.BaseDexClassLoader");
            // pathList is declared on BaseDexClassLoader, not on PathClassLoader, so the field is
            // looked up on that superclass.
            Field pathListField = baseDexClassLoader.getDeclaredField("pathList");
            pathListField.setAccessible(true);
            Object pathList = pathListField.get(pathClassLoader);
            Class<?> pathListClass = pathList.getClass();
            Field nativeLibDirsField = pathListClass.getDeclaredField("nativeLibraryDirectories");
            nativeLibDirsField.setAccessible(true);
            Object nativeLibDirsValue = nativeLibDirsField.get(pathList);  // extract old file directory

            // add new value
            if (nativeLibDirsValue instanceof Object[]) {
                File[] oldNativeLibDirs = (File[]) nativeLibDirsValue;
                //if not already exists
                if (!containsObject(oldNativeLibDirs, newdir)) {
                    // Example: existing [A, B] becomes [newdir, A, B], length 3, with old index
                    // i-1 copied to new index i.
                    int newLength = oldNativeLibDirs.length + 1;
                    Object[] newNativeLibDirs
                            = (Object[]) Array.newInstance(File.class, newLength);

                    Array.set(newNativeLibDirs, 0, newdir);  // 放在头部
                    for (int i = 1; i < newLength; i++) {
                        Array.set(newNativeLibDirs, i, oldNativeLibDirs[i - 1]);
                    }
                    // Arrays have fixed length, so a new array replaces the field instead of
                    // growing the old one.
                    nativeLibDirsField.set(pathList, newNativeLibDirs);
                }
            } else if (nativeLibDirsValue instanceof ArrayList) {
                //兼容处理：在部分sdk版本库中nativeLibraryDirectories为一个ArrayList对象
                ArrayList<File> nativeLibDirs = (ArrayList<File>) nativeLibDirsValue;
                final int index = nativeLibDirs.indexOf(newdir);
                //如果不存在，则添加到头部link库优先查找
                if (index == -1) {
                    //create a new arraylist from the existing one
                    ArrayList<File> prepended = new ArrayList<File>();

                    prepended.add(newdir);
                    prepended.addAll(nativeLibDirs);

                    nativeLibDirsField.set(pathList, prepended);
                }
            } else {
                // For any other field type nothing is changed and only the type name is recorded.
                CrashHandler.leaveBreadcrumb("ReLinker: createNewNativeDir failed,Unknown type:"
                        + nativeLibDirsValue.getClass().getSimpleName());
            }
        } catch (Exception e) {
            CrashHandler.leaveBreadcrumb(
                    "injectNativeDirectory failed,"+e.toString());
        }
    }

    /**
     * Matches by identity or equals. A null newNativeLibDirs matches only a null element.
     */
    private static boolean containsObject(Object[] arrays, Object newNativeLibDirs) {
        // Linear scan, so the cost grows with the number of directories already listed.
        for (Object o : arrays) {
            if (o == newNativeLibDirs || (newNativeLibDirs != null && newNativeLibDirs.equals(o))) {
                return true;
            }
        }
        return false;
    }

    private static void injectNativeLibDir(Context ctx, File newdir)
            throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        PathClassLoader pathClassLoader = (PathClassLoader) ctx.getClassLoader();
        Class<?> baseDexClassLoader = Class.forName("dalvik.system.BaseDexClassLoader");
        Field pathListField = baseDexClassLoader.getDeclaredField("pathList");
        pathListField.setAccessible(true);
        Object pathList = pathListField.get(pathClassLoader);
        Class<?> pathListClass = pathList.getClass();
        Field nativeLibDirsField = pathListClass.getDeclaredField("nativeLibraryDirectories");
        nativeLibDirsField.setAccessible(true);
        Object nativeLibDirsValue = nativeLibDirsField.get(pathList);  // extract old file directory

        // add new value
        if (nativeLibDirsValue instanceof Object[]) {
            File[] oldNativeLibDirs = (File[]) nativeLibDirsValue;
            //if not already exists
            if (!containsObject(oldNativeLibDirs, newdir)) {
                int newLength = oldNativeLibDirs.length + 1;
                Object[] newNativeLibDirs
                        = (Object[]) Array.newInstance(File.class, newLength);

                Array.set(newNativeLibDirs, 0, newdir);  // 放在头部
                for (int i = 1; i < newLength; i++) {
                    Array.set(newNativeLibDirs, i, oldNativeLibDirs[i - 1]);
                }
                nativeLibDirsField.set(pathList, newNativeLibDirs);
            }
        } else if (nativeLibDirsValue instanceof ArrayList) {
            //兼容处理：在部分sdk版本库中nativeLibraryDirectories为一个ArrayList对象
            ArrayList<File> nativeLibDirs = (ArrayList<File>) nativeLibDirsValue;
            final int index = nativeLibDirs.indexOf(newdir);
            //如果不存在，则添加到头部link库优先查找
            if (index == -1) {
                //create a new arraylist from the existing one
                ArrayList<File> prepended = new ArrayList<File>();

                prepended.add(newdir);
                prepended.addAll(nativeLibDirs);

                nativeLibDirsField.set(pathList, prepended);
            }
        } else {
            CrashHandler.leaveBreadcrumb("ReLinker: createNewNativeDir failed,Unknown type:"
                    + nativeLibDirsValue.getClass().getSimpleName());
        }
    }


    private static Object getPathList(Object baseDexClassLoader) throws ClassNotFoundException, IllegalArgumentException,
            IllegalAccessException, NoSuchFieldException {
        return getFieldValue(baseDexClassLoader, Class.forName("dalvik.system.BaseDexClassLoader"), "pathList");
    }

    private static Object getFieldValue(Object object,
                                        Class<?> clazz,
                                        String field)
            throws NoSuchFieldException, IllegalAccessException {
        final Field declaredField = clazz.getDeclaredField(field);
        declaredField.setAccessible(true);
        return declaredField.get(object);
    }

    /**
     * Returns false when BaseDexClassLoader cannot be loaded, and injectNativeDirectory then
     * returns without touching anything.
     */
    private static boolean isDexClassLoaderAvailable() {
        try {
            Class.forName("dalvik.system.BaseDexClassLoader");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** The APK holds no entry for the library; a link error, so the loader's caller handles it. */
    public static class MissingLibraryException extends UnsatisfiedLinkError {
        /**
         * The message holds whatever string the thrower passes; unpackLibrary passes a full APK
         * entry name.
         */
        public MissingLibraryException(String lib) {
            super(lib);
        }
    }
}
