/*
 * Camera preview view that runs ID-card OCR on preview frames. When preview starts, it sets up
 * OcrEngine from the model and image directories held by OcrScanner and picks the card side from
 * the scan type. Each later frame goes to OcrEngine.scanFrame along with the stored points and
 * side flag. On a successful scan it stops preview and passes the saved image path to OcrScanner.
 */
package com.netease.nis.ocr;

import android.content.Context;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.netease.nis.basesdk.Logger;
import com.netease.nis.ocr.camera.CameraSurfaceView;

import java.io.File;

public class CameraView extends CameraSurfaceView {

    /**
     * 点
     */
    public int[] points;

    /**
     * 是否已经初始化完成
     */
    public boolean engineReady = false;

    /**
     * 需要保存的路径
     */
    public String savePath;

    /**
     * 需要的证件方向，true正面，false反面
     */
    public boolean frontal;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onSurfaceCreated() {

    }

    @Override
    public void onSurfaceChanged() {

    }

    @Override
    public void onSurfaceDestroyed() {

    }

    @Override
    public void onPreviewStarted() {
        String modelPath = OcrScanner.getInstance().modelDir;
        String savePath = OcrScanner.getInstance().imageDir;
        this.savePath = savePath;

        boolean engineInitResult = false; // 引擎是否初始化成功
        boolean modelParamsReady = false; // 模型参数是否能用
        // The engine is set up only when both directories are non-empty; otherwise engineReady
        // keeps its prior value and frames are only logged.
        if (!TextUtils.isEmpty(modelPath) && !TextUtils.isEmpty(savePath)) {
            modelParamsReady = true;
        }

        if (modelParamsReady) {
            // 重置标志位
            OcrEngine.destroyRequested.set(false);
            engineInitResult = OcrEngine.init(modelPath, savePath);
        }

        // 引擎初始化完成
        if (engineInitResult) {
            engineReady = true;
        }

        // Only scanType 1 selects the front side; any other value selects the back.
        frontal = OcrScanner.getInstance().scanType == 1;
    }

    @Override
    public void onPreviewStopped() {

    }

    @Override
    public void processFrame(Camera camera, byte[] data, int width, int height) {
        Logger.i("OcrScanView", "预览回调---------->");
        // Frames that arrive before the engine is ready are skipped.
        if (engineReady) {
            boolean scanned = OcrEngine.scanFrame(data, width, height, points, frontal);
            if (scanned) {
                String path;
                // The name depends on the side: savePath "/x" with frontal false gives
                // "/x/back.jpg".
                if (frontal) {
                    path = savePath + File.separator + "frontal.jpg";
                } else {
                    path = savePath + File.separator + "back.jpg";
                }
                // Preview is stopped before success is reported, which ends this preview's frame
                // callbacks.
                stopPreview();
                OcrScanner.getInstance().notifySuccess(path);
            }
        }
    }

    public void setPoints(int[] points){
        this.points = points;
    }
}
