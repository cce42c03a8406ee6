/*
 * Drives the OCR scanner through a ScanHost under Robolectric. It checks the OcrScanView layout
 * and mask, what init sets up, how start handles a refused licence request, which preview frames
 * yield an image and under which file name, how shaking holds frames back, and how timeout, stop
 * and destroy release the camera and view. Callbacks arrive as strings in host.events and are
 * awaited by prefix while the main looper runs.
 */
package com.netease.nis.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import com.netease.nis.ocr.report.JavaCrashHandler;
import com.netease.nis.ocr.report.NdkCrashHandler;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class OcrScanTest {

    private ScanHost host;

    /**
     * A new host for each test resets the scanner singleton and crash-handler state, so no test
     * sees another's scanner.
     */
    @Before
    public void setUp() throws Exception {
        host = new ScanHost();
    }

    @Test
    public void scanViewInflatesItsViewsAndTakesTheMaskColour() {
        OcrScanView view = host.scanView;

        assertNotNull(view.cameraView);
        assertNotNull(view.maskImage.getDrawable());
        // The mask rectangle is taken from the mask image's laid-out position, so its left and
        // bottom edges match the image's.
        assertEquals(view.maskImage.getLeft(), (int) view.maskRectView.maskBounds.left);
        assertEquals(view.maskImage.getBottom(), (int) view.maskRectView.maskBounds.bottom);
        assertTrue(view.maskRectView.maskBounds.width() > 0);
        view.setMaskColor("#80112233");
        assertEquals("#80112233", view.maskRectView.color);
    }

    @Test
    public void initCopiesModelsAndSetsUpCrashHandlersOnce() throws Exception {
        OcrScanner scanner = host.init("business-1");

        // init copies the models assets into files/models and creates the image directory.
        assertTrue(new File(host.activity.getFilesDir(), "models/README.txt").exists());
        assertTrue(new File(scanner.imageDir).isDirectory());
        JavaCrashHandler javaHandler = JavaCrashHandler.JavaHandlerHolder.INSTANCE;
        String uuid = PreferenceManager.getDefaultSharedPreferences(host.activity).getString("uuid", null);
        assertEquals("business-1", javaHandler.userId);
        // Both crash handlers get the business id as userId and the uuid from the default shared
        // preferences as deviceId. The Java handler also becomes the default uncaught-exception
        // handler.
        assertEquals(uuid, javaHandler.deviceId);
        assertTrue(javaHandler.startTime > 0);
        assertEquals("business-1", NdkCrashHandler.NdkHandlerHolder.INSTANCE.userId);
        assertEquals(uuid, NdkCrashHandler.NdkHandlerHolder.INSTANCE.deviceId);
        assertSame(javaHandler, Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(JavaCrashHandler.enabled && NdkCrashHandler.enabled);

        host.init("business-2");
        // A second init with another id leaves userId unchanged, because the handlers are set up
        // only the first time.
        assertEquals("business-1", javaHandler.userId);
    }

    @Test
    public void startAsksTheLicenceAndTheRefusalStopsTheScan() throws Exception {
        OcrScanner scanner = host.init("business-1");

        scanner.start();

        assertEquals("error 403 Forbidden", host.await("error"));
        // the refusal is posted first, then stop() runs on the request's own thread
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("basesdk-http")) {
                // Joining each basesdk-http thread for up to 5 seconds makes sure its stop() has
                // finished before the state is checked.
                thread.join(5000);
            }
        }
        assertTrue(scanner.canStart);
        assertNull(host.scanView.cameraView.camera);
        // After the refusal the scanner can be started again, the camera is released and engine
        // destruction has been requested.
        assertTrue(OcrEngine.destroyRequested.get());
    }

    @Test
    public void behindTheCheckACardFrameGivesTheImageOfTheChosenSide() throws Exception {
        OcrScanner scanner = host.init("business-1");
        scanner.setScanType(OcrScanner.SCAN_TYPE_NATIONAL_EMBLEM);
        // Starting the view directly skips the licence check and opens the camera and engine.
        host.scanView.start();
        assertTrue(host.scanView.cameraView.engineReady);

        host.preview(host.frame(false));
        Thread.sleep(300);
        host.idle();
        // A dark frame gives no callback even after 300 ms and a run of the main looper.
        assertTrue(host.events.isEmpty());
        host.preview(host.frame(true));

        String success = host.await("success");
        // With SCAN_TYPE_NATIONAL_EMBLEM, the bright card frame is saved as back.jpg, and success
        // also releases the camera.
        assertEquals("success " + scanner.imageDir + "/back.jpg", success);
        assertTrue(new File(scanner.imageDir, "back.jpg").length() > 0);
        assertNull(host.scanView.cameraView.camera);

        host.events.clear();
        scanner.setScanType(OcrScanner.SCAN_TYPE_AVATAR);
        host.scanView.start();
        host.preview(host.frame(true));
        // Switching to SCAN_TYPE_AVATAR and restarting saves the image as frontal.jpg instead.
        assertEquals("success " + scanner.imageDir + "/frontal.jpg", host.await("success"));
    }

    @Test
    public void shakingHoldsFramesBack() throws Exception {
        host.init("business-1");
        host.scanView.start();
        SensorManager sensors = (SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Readings are sent 60 ms apart. A jump from (0, 0, 9.8) to (9, 9, 9) sets shaking, and
        // while it is set even a card frame gives no callback.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0f, 0f, 9.8f}).build());
        Thread.sleep(60);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {9f, 9f, 9f}).build());
        assertTrue(host.scanView.cameraView.shaking);
        host.preview(host.frame(true));
        Thread.sleep(300);
        host.idle();
        assertTrue(host.events.isEmpty());

        Thread.sleep(60);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {9f, 9f, 9f}).build());
        // Repeating (9, 9, 9) means no change between readings, which clears shaking, so the next
        // card frame succeeds.
        assertFalse(host.scanView.cameraView.shaking);
        host.preview(host.frame(true));
        assertNotNull(host.await("success"));
    }

    @Test
    public void timeoutStopsTheScanThenStopAndDestroyRelease() throws Exception {
        OcrScanner scanner = host.init("business-1");
        // With a timeout of 1 the scan ends without any frame being fed. It reports overtime,
        // releases the camera and allows a new start.
        scanner.setTimeOut(1);

        scanner.start();

        assertEquals("overtime", host.await("overtime"));
        assertTrue(scanner.canStart);
        assertNull(host.scanView.cameraView.camera);

        host.scanView.start();
        assertNotNull(host.scanView.cameraView.camera);
        scanner.stop();
        assertNull(host.scanView.cameraView.camera);
        // stop only releases the camera. destroy also removes the view from its parent and drops
        // the scanner's references to the view and the listener.
        scanner.destroy();
        assertNull(host.scanView.getParent());
        assertNull(scanner.scanView);
        assertNull(scanner.cropListener);
    }
}
