/*
 * Fires once when the scan timeout elapses. It stops the scan on the timer's thread, then posts
 * onOverTime to whatever listener is set when the post runs.
 */
package com.netease.nis.ocr;

import java.util.TimerTask;

/**
 * 超时处理逻辑
 */
public class TimeoutTask extends TimerTask {

    public final OcrScanner scanner;

    public TimeoutTask(OcrScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void run() {
        //超时后停止检测
        scanner.stop();
        //回调超时逻辑
        OcrScanner.mainHandler.post(() -> {
            OcrCropListener listener = scanner.cropListener;
            if (listener != null) {
                listener.onOverTime();
            }
        });

    }
}
