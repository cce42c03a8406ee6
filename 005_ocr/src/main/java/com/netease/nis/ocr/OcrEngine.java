/*
 * Thin wrapper over the native OCR engine. scanFrame runs one native scan on an NV21 frame; if
 * OcrScanner.stop has raised destroyRequested, it then releases the engine and still returns that
 * scan's result.
 */
package com.netease.nis.ocr;

import java.util.concurrent.atomic.AtomicBoolean;

public class OcrEngine {
    public static final AtomicBoolean destroyRequested = new AtomicBoolean(false);

    public static boolean scanFrame(byte[] nv21Data, int width, int height, int[] resultPoints, boolean mirror) {
        boolean success = ocrScan(nv21Data, width, height, resultPoints, mirror);
        if (destroyRequested.get()) {
            destroy();

        }
        return success;
    }

    public static native boolean init(String modelPath, String licensePath);

    public static native boolean ocrScan(byte[] nv21Data, int width, int height, int[] resultPoints, boolean mirror);

    public static native void destroy();
}
