/*
 * Tests rules in the OCR SDK's reporting and camera helpers under Robolectric. It covers which
 * crashes the Java and native handlers keep, the JSON layout of the reports they build and write,
 * how OcrUtils.chooseOptimalSize picks a preview size, how display orientation follows screen
 * rotation, and that copyAssets copies an asset folder. Each test builds its own ScanHost, which
 * clears the scanner singleton, the handlers' enabled flags and the default uncaught-exception
 * handler.
 */
package com.netease.nis.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.netease.nis.ocr.report.JavaCrashHandler;
import com.netease.nis.ocr.report.NdkCrashHandler;
import com.netease.nis.ocr.report.OcrUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class OcrRulesTest {

    /**
     * The exception's only stack frame is in the given class, so the handlers' decision depends on
     * that class name alone.
     */
    private static RuntimeException thrownIn(String className) {
        RuntimeException e = new RuntimeException("boom");
        e.setStackTrace(new StackTraceElement[] {new StackTraceElement(className, "run", "F.java", 1)});
        return e;
    }

    @Test
    public void crashHandlersReportOnlyTheirOwnCrashes() throws Exception {
        ScanHost host = new ScanHost();
        host.init("business-9");
        JavaCrashHandler java = JavaCrashHandler.JavaHandlerHolder.INSTANCE;
        NdkCrashHandler ndk = NdkCrashHandler.NdkHandlerHolder.INSTANCE;

        // true means the crash is intercepted and not reported. A frame inside com.netease.nis.ocr
        // gives false, so only the SDK's own crashes are kept. The native handler applies the same
        // rule to libocr_scan.so in a backtrace line.
        assertFalse(java.interceptHandleException(thrownIn("com.netease.nis.ocr.CameraView")));
        assertTrue(java.interceptHandleException(thrownIn("com.example.app.Main")));
        assertFalse(ndk.interceptHandleException("#00 pc 0001 /data/app/lib/libocr_scan.so"));
        assertTrue(ndk.interceptHandleException("#00 pc 0001 /system/lib/libc.so"));
        assertNull(ndk.buildStartInfo());

        // The head and data values are both JSON strings. isencoded 0 means data parses directly.
        // extraInfo and machineInfo are JSON strings nested inside data, so each is parsed a
        // second time.
        Map<String, String> report = ndk.buildCrashInfo("signal 11");
        assertEquals(0, new JSONObject(report.get("head")).getInt("isencoded"));
        JSONObject data = new JSONObject(report.get("data"));
        assertEquals("ndk", data.getString("tag"));
        assertEquals("signal 11", data.getString("crashinfo"));
        assertEquals("business-9", new JSONObject(data.getString("extraInfo")).getString("UserId"));
        assertEquals(ndk.deviceId, new JSONObject(data.getString("machineInfo")).getString("DEVICEID"));

        File crashDir = host.activity.getExternalFilesDir("oCrash");
        // Of the two uncaught exceptions, only the one from CameraView should leave a crash- file
        // in the activity's external oCrash directory.
        java.uncaughtException(Thread.currentThread(), thrownIn("com.example.app.Main"));
        java.uncaughtException(Thread.currentThread(), thrownIn("com.netease.nis.ocr.CameraView"));
        File[] crashes = crashDir.listFiles((dir, name) -> name.startsWith("crash-"));
        assertEquals(1, crashes.length);
        JSONObject kept = new JSONObject(new JSONObject(Files.readString(crashes[0].toPath())).getString("data"));
        assertEquals("java", kept.getString("tag"));
        assertTrue(kept.getString("crashinfo").contains("com.netease.nis.ocr.CameraView.run"));
        // STARTTIME is above 0 because init stored a start time in the handler. A start- file in
        // the same directory carries the device id as open_udid.
        assertTrue(new JSONObject(kept.getString("machineInfo")).getLong("STARTTIME") > 0);
        File[] starts = crashDir.listFiles((dir, name) -> name.startsWith("start-"));
        assertEquals(java.deviceId, new JSONObject(new JSONObject(Files.readString(starts[0].toPath()))
                .getString("data")).getString("open_udid"));
    }

    /**
     * Takes flat width,height pairs. Camera.Size is an inner class, so a shadow Camera created
     * without a device serves as its outer instance.
     */
    private static List<Camera.Size> sizes(int... wh) {
        Camera camera = Shadow.newInstanceOf(Camera.class);
        List<Camera.Size> list = new ArrayList<>();
        for (int i = 0; i < wh.length; i += 2) {
            list.add(camera.new Size(wh[i], wh[i + 1]));
        }
        return list;
    }

    @Test
    public void chooseOptimalSizeTakesTheClosestRatioElseTheClosestHeight() {
        // With the flag true, the 1920-wide answer fits a 1080×1920 target read as 1920×1080. Its
        // 1.78 ratio matches 1920×1080 exactly, while 640×480 and 1280×960 are 1.33.
        Camera.Size size = OcrUtils.chooseOptimalSize(sizes(640, 480, 1920, 1080, 1280, 960), true, 1080, 1920);
        assertEquals(1920, size.width);

        // Here the expected 352×288 is the size whose height is closest to the target's 300 (288
        // against 240 and 144). A null list yields null instead of an exception.
        size = OcrUtils.chooseOptimalSize(sizes(320, 240, 352, 288, 176, 144), false, 400, 300);
        assertEquals(288, size.height);
        assertNull(OcrUtils.chooseOptimalSize(null, true, 1, 1));
    }

    @Test
    public void previewIsTurnedByCameraAndDisplayRotation() throws Exception {
        ScanHost host = new ScanHost();
        host.scanView.start();
        // ScanHost gives the back camera an orientation of 90. The expected values match (camera
        // orientation − display rotation + 360) % 360, which is 90 at rotation 0 and 0 after
        // turning the display to ROTATION_90.
        assertEquals(90, shadowOf(host.scanView.cameraView.camera).getDisplayOrientation());
        // Stopping releases the camera, so the next start opens it again and reads the new
        // rotation.
        host.scanView.stop();

        WindowManager wm = (WindowManager) host.activity.getSystemService(Context.WINDOW_SERVICE);
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        host.scanView.start();

        assertEquals(0, shadowOf(host.scanView.cameraView.camera).getDisplayOrientation());
    }

    @Test
    public void copyAssetsCopiesFoldersRecursively() throws Exception {
        ScanHost host = new ScanHost();
        File target = new File(host.activity.getCacheDir(), "copy");

        // The models asset folder holds only README.txt, so the target must list exactly that one
        // name, with content copied as well as the name.
        OcrUtils.copyAssets(host.activity, "models", target.getPath());

        assertEquals(Arrays.asList("README.txt"), Arrays.asList(target.list()));
        assertTrue(Files.readString(new File(target, "README.txt").toPath()).startsWith("Placeholder"));
    }
}
