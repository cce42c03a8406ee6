/*
 * Plays the host app for the OCR tests. It builds a Robolectric activity showing an OcrScanView,
 * registers a back camera and an accelerometer, and acts as the crop listener, recording each
 * callback as a string in events. Tests call init to run OcrScanner.init, build frames with frame
 * and feed them through preview, then poll events with await, which keeps running the main looper
 * so that posted callbacks are delivered.
 */
package com.netease.nis.ocr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.netease.nis.ocr.report.JavaCrashHandler;
import com.netease.nis.ocr.report.NdkCrashHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import stubs.StandInServer;

/** The host app's part: an activity showing an OcrScanView, a back camera, an accelerometer. */
final class ScanHost implements OcrCropListener {

    final Activity activity;
    final OcrScanView scanView;
    /**
     * Each entry starts with the prefix that await matches: success, error or overtime.
     */
    final List<String> events = new ArrayList<>();

    ScanHost() throws Exception {
        StandInServer.start();
        // The scanner singleton, both crash handlers' enabled flags and the default
        // uncaught-exception handler are cleared, so every host starts as a fresh process would.
        OcrScanner.instance = null;
        JavaCrashHandler.enabled = false;
        NdkCrashHandler.enabled = false;
        Thread.setDefaultUncaughtExceptionHandler(null);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is back-facing with orientation 90. The display-orientation values asserted in
        // OcrRulesTest rest on this.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Without this shadow sensor, getDefaultSensor would find no accelerometer for the scan
        // view to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        scanView = new OcrScanView(activity);
        activity.setContentView(scanView);
        // Runs what setup and setContentView posted to the main looper, so the view is laid out
        // before tests read its bounds.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** OcrScanner.init, then waits for the model copy the engine needs. */
    OcrScanner init(String businessId) throws Exception {
        OcrScanner scanner = OcrScanner.getInstance();
        scanner.init(activity, scanView, businessId);
        scanner.setCropListener(this);
        File model = new File(scanner.modelDir, "README.txt");
        // Waits at most 100 × 20 ms = 2 s for the copied README.txt, and returns the scanner even
        // if the file never appears.
        for (int i = 0; i < 100 && !model.exists(); i++) {
            Thread.sleep(20);
        }
        return scanner;
    }

    /** Waits for a callback whose text starts with prefix, running the main looper meanwhile. */
    String await(String prefix) throws Exception {
        // Makes at most 300 rounds of a looper run plus 20 ms of sleep, about 6 seconds, and
        // returns null if no event matches.
        for (int i = 0; i < 300; i++) {
            idle();
            for (String event : events) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** An NV21 preview frame, dark, with the mask's area bright when card is true. */
    byte[] frame(boolean card) {
        // Requires a started scan view, because the size and points come from its open camera.
        Camera.Size size = scanView.cameraView.camera.getParameters().getPreviewSize();
        int[] p = scanView.cameraView.points;
        // NV21 holds a full-size Y plane followed by interleaved chroma at quarter resolution, so
        // 640×480 needs 307,200 + 153,600 = 460,800 bytes. The chroma bytes stay 0.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for (int row = 0; row < size.height; row++) {
            for (int col = 0; col < size.width; col++) {
                // points gives x bounds p[0]..p[1] and y bounds p[2]..p[3] in a space p[4] wide
                // and p[5] high, scaled to the preview. For example, {100, 300, 50, 150, 400, 200}
                // on 640×480 lights columns 160 to 479 and rows 120 to 359.
                boolean inside = card && col >= p[0] * size.width / p[4] && col < p[1] * size.width / p[4]
                        && row >= p[2] * size.height / p[5] && row < p[3] * size.height / p[5];
                // Luma is 220 inside the mask area and 30 elsewhere. As a signed byte 220 is
                // stored as -36, but it reads back as 220 when treated as unsigned.
                nv21[row * size.width + col] = (byte) (inside ? 220 : 30);
            }
        }
        return nv21;
    }

    void preview(byte[] frame) {
        // Hands the bytes to the preview callback that the scan view registered on the shadow
        // camera.
        shadowOf(scanView.cameraView.camera).invokePreviewCallback(frame);
    }

    @Override
    public void onSuccess(String filePath) {
        events.add("success " + filePath);
    }

    @Override
    public void onError(int code, String msg) {
        events.add("error " + code + " " + msg);
    }

    @Override
    public void onOverTime() {
        events.add("overtime");
    }
}
