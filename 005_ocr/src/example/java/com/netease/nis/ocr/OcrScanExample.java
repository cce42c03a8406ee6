package com.netease.nis.ocr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host app's part: an activity shows an OcrScanView, calls init, setCropListener and start,
 * and the camera delivers preview frames; prints every callback the app gets.
 */
@RunWith(RobolectricTestRunner.class)
public class OcrScanExample {

    @Test
    public void run() throws Exception {
        ScanHost host = new ScanHost();
        OcrScanner scanner = host.init("example-business");
        scanner.setScanType(OcrScanner.SCAN_TYPE_AVATAR);

        scanner.start();
        System.out.println("start(): " + host.await("error"));

        // behind the licence check, as a licensed app would run: the camera and the engine
        host.scanView.start();
        host.preview(host.frame(false));
        host.preview(host.frame(true));
        host.await("success");
        for (String event : host.events) {
            System.out.println("callback: " + event);
        }
    }
}
