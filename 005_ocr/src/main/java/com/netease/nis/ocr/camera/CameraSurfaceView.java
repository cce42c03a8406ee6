/*
 * Shows a back-camera preview on a SurfaceView and hands each preview frame to a subclass on a
 * background HandlerThread. startPreview does the setup in order: it opens and configures the
 * camera, registers a ShakeDetector on the accelerometer, creates the work thread and then calls
 * onPreviewStarted. stopPreview undoes the sensor, thread and camera parts in the same order.
 * onPreviewFrame posts a frame as message 11 only when no earlier frame is still queued and the
 * last shake reading was steady, so frames are dropped rather than piled up while processFrame is
 * busy. The surface callbacks reattach the preview on later size changes and stop everything when
 * the surface is destroyed.
 */
package com.netease.nis.ocr.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.netease.nis.basesdk.Logger;
import com.netease.nis.ocr.report.OcrUtils;

import java.io.IOException;

public abstract class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback, ShakeDetector.OnShakeListener {
    /**
     * Stays true until the first surfaceChanged has finished; that first call does not restart the
     * preview, and every later call does.
     */
    public boolean initialSurface = true;
    /**
     * Null whenever no camera is open; releaseCamera sets it back to null, and startPreview opens
     * a new camera only while it is null.
     */
    public Camera camera;
    /**
     * Set in startPreview; the work handler reads the preview size from this object for every
     * frame, not from the camera.
     */
    public Camera.Parameters parameters;
    public SurfaceHolder holder;
    public final Context context;
    public ShakeDetector shakeDetector;

    /**
     * Each constructor stores the context and then runs setupHolder, so this view receives the
     * holder's surface callbacks from the start.
     */
    public CameraSurfaceView(Context context) {
        super(context);
        this.context = context;
        setupHolder();
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupHolder();
    }

    public CameraSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setupHolder();
    }

    /**
     * Created in startPreview on workThread's looper; while it is null, onPreviewFrame drops every
     * frame.
     */
    public Handler workHandler;

    /**
     * 回调函数
     *
     * @param frame  摄像头原始数据
     * @param camera 摄像头类
     * @param width  预览宽度
     * @param height 预览高度
     */
    public abstract void processFrame(Camera camera, byte[] frame, int width, int height);

    /**
     * Runs at the end of startPreview even when the camera failed to open, but not when the
     * accelerometer setup threw.
     */
    public abstract void onPreviewStarted();

    /**
     * Runs from stopPreview only when a camera was open and has just been released.
     */
    public abstract void onPreviewStopped();

    public abstract void onSurfaceCreated();

    public abstract void onSurfaceChanged();

    public abstract void onSurfaceDestroyed();

    /**
     * A new thread is started on each startPreview and quit in stopPreview; processFrame runs on
     * it.
     */
    public HandlerThread workThread;

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data != null && workHandler != null) {
            // The frame travels in a Bundle under the key "data", which handleMessage reads back.
            Bundle tempBundle = new Bundle();
            tempBundle.putByteArray("data", data);
            Message msg = Message.obtain();
            // What-code 11 marks a frame; hasMessages(11) below keeps at most one frame waiting in
            // the queue, and later frames are discarded until that one has been taken.
            msg.what = 11;
            msg.setData(tempBundle);
            // After stopPreview has quit the thread, isAlive turns false and no further frames are
            // posted.
            if (workThread != null && workThread.isAlive() && !workThread.isInterrupted()) {
                if (!workHandler.hasMessages(11)) {
                    // shaking holds the latest ShakeDetector result; while it is true the frame is
                    // dropped and only a log line is written.
                    if (!shaking)
                        workHandler.sendMessage(msg);
                    else
                        Logger.i("手机抖动，请保持稳定");
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.i("CameraPreview", "==============surfaceCreated==============");
        onSurfaceCreated();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.i("CameraPreview", "==============surfaceChanged==============");
        // On later size changes, if the holder still has a surface, the preview is stopped and
        // then reattached to this.holder, with the frame callback set again before restarting.
        if (!initialSurface && this.holder.getSurface() != null) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (camera != null) {
                    camera.setPreviewDisplay(this.holder);
                    camera.setPreviewCallback(this);
                    camera.startPreview();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        onSurfaceChanged();
        // Cleared after the first call, so every later surface change goes through the restart
        // above.
        initialSurface = false;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.i("CameraPreview", "==============surfaceDestroyed==============");
        // This view gets no further callbacks from this holder unless setupHolder registers it
        // again.
        holder.removeCallback(this);
        // The sensor, work thread and camera are released before the subclass hook runs.
        stopPreview();
        onSurfaceDestroyed();
    }

    public void startPreview() {
        Logger.i("CameraPreview", "==============startPreview==============");
        // An already open camera is kept as it is; only the sensor and work-thread setup below run
        // again.
        if (camera == null) {
            releaseCamera();
            // Index of the first back-facing camera in the device's list; stays -1 when there is
            // none.
            int backCameraId = -1;
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    backCameraId = i;
                    break;
                }
            }
            // a camera that fails to open skips only its own setup
            cameraSetup:
            {
                try {
                    camera = Camera.open(backCameraId);
                    Logger.i("CameraPreview", "backCameraId:" + backCameraId);
                } catch (RuntimeException exception) {
                    exception.printStackTrace();
                    Logger.i("CameraPreview", "open camera failed:" + exception.getMessage());
                    // Leaves the labeled block, so no orientation, parameters or preview are set
                    // up, but the shake detector and work thread below are still created.
                    break cameraSetup;
                }
                Context context = getContext();
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(backCameraId, info);
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                int rotation = wm.getDefaultDisplay().getRotation();
                int degrees = 0;
                // Converts the display rotation constant to degrees; any other value leaves 0.
                switch (rotation) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                    default:
                        break;
                }

                // Matches the preview to the sensor mounting angle. For example, a back camera
                // with orientation 90 on a display at ROTATION_0 gives (90 - 0 + 360) % 360 = 90,
                // and at ROTATION_90 it gives 0. A front camera with orientation 270 at 0 degrees
                // gives 270, mirrored to (360 - 270) % 360 = 90.
                int result;
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    result = (info.orientation + degrees) % 360;
                    result = (360 - result) % 360;  // compensate the mirror
                } else {  // back-facing
                    result = (info.orientation - degrees + 360) % 360;
                }
                Logger.i("preview", "result is" + result);
                camera.setDisplayOrientation(result);
                // Any failure while reading or applying parameters is only printed, and the
                // preview is still started below.
                try {
                    parameters = camera.getParameters();
                    // With compareWidth true, chooseOptimalSize swaps the measured width and
                    // height before matching aspect ratios. A null result leaves the camera's
                    // current preview size.
                    Camera.Size size = OcrUtils.chooseOptimalSize(parameters.getSupportedPreviewSizes(), true, getMeasuredWidth(), getMeasuredHeight());
                    if (size != null) {
                        Logger.i("CameraPreview", "surfaceView width:" + getMeasuredWidth() + " surfaceView height:" + getMeasuredHeight() + " choose width:" + size.width + " choose height:" + size.height);
                        parameters.setPreviewSize(size.width, size.height);
                    }
                    // The picture size is chosen from the picture-size list in the same way.
                    size = OcrUtils.chooseOptimalSize(parameters.getSupportedPictureSizes(), true, getMeasuredWidth(), getMeasuredHeight());
                    if (size != null) {
                        Logger.d("CameraPreview", "surfaceView width:" + getWidth() + " surfaceView height:" + getHeight() + " choose picture width:" + size.width + " choose picture height:" + size.height);
                        parameters.setPictureSize(size.width, size.height);
                    }
                    // Continuous-picture focus is requested only when the camera lists it;
                    // otherwise the focus mode is not changed.
                    if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } else
                        Logger.d("不支持自动对焦");
                    // Requests NV21 frames, which is the byte layout processFrame receives.
                    parameters.setPreviewFormat(ImageFormat.NV21);
                    camera.setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    camera.setPreviewDisplay(holder);
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.i("CameraPreview", "setPreviewDisplay failed:" + e.getMessage());
                }
                // From here on, every preview frame goes to onPreviewFrame on this view.
                camera.setPreviewCallback(this);
                camera.startPreview();
            }
        }
        if (context != null) {
            // A new detector is created on each call, with this view added as its listener.
            shakeDetector = new ShakeDetector(context);
            if (!shakeDetector.listeners.contains(this)) {
                shakeDetector.listeners.add(this);
            }
            SensorManager sensorManager = shakeDetector.sensorManager;
            // A missing sensor service, a missing accelerometer or a failed registration throws
            // UnsupportedOperationException. At that point the camera is already open, and the
            // work thread has not been created yet.
            if (sensorManager == null) {
                throw new UnsupportedOperationException();
            }
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer == null) {
                throw new UnsupportedOperationException();
            }
            if (!shakeDetector.sensorManager.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_GAME)) {
                throw new UnsupportedOperationException();
            }
        }
        // Runs processFrame apart from the thread that delivers the preview callbacks.
        workThread = new HandlerThread("work");
        workThread.start();
        workHandler = new Handler(workThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg == null) {
                    return;
                }
                try {
                    // Reads back the array packed by onPreviewFrame. Any exception from
                    // processFrame is caught and printed, so the thread keeps handling later
                    // frames.
                    byte[] frame = msg.getData().getByteArray("data");
                    if (frame != null) {
                        processFrame(camera, frame, parameters.getPreviewSize().width, parameters.getPreviewSize().height);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        onPreviewStarted();
    }

    public void stopPreview() {
        Logger.i("CameraPreview", "==============stopPreview==============");
        // Stops accelerometer updates and empties the detector's listener list.
        if (shakeDetector != null && shakeDetector.sensorManager != null) {
            shakeDetector.sensorManager.unregisterListener(shakeDetector);
            shakeDetector.listeners.clear();
        }
        if (workThread != null) {
            // Stops the looper and drops any queued frame. The fields stay set, and the isAlive
            // check in onPreviewFrame then refuses new frames.
            workThread.quit();
            workThread.interrupt();
            workHandler.removeCallbacksAndMessages(null);
        }
        if (camera != null) {
            releaseCamera();
            onPreviewStopped();
        }
    }
    /**
     * Asks the open camera for fresh parameters rather than returning the stored field; null when
     * no camera is open.
     */
    public Camera.Parameters getParameters() {
        return camera != null ? camera.getParameters() : null;
    }

    /**
     * Written by onShake from the detector and read by onPreviewFrame for each frame.
     */
    public boolean shaking = false;
    @Override
    public void onShake(boolean isShake) {
        shaking = isShake;
    }

    /**
     * Called from every constructor: it resets shaking and registers this view for the holder's
     * surface callbacks.
     */
    public final void setupHolder() {
        shaking = false;
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.setFormat(PixelFormat.TRANSLUCENT);
    }

    /**
     * Synchronized on this view, so two releases cannot interleave. Each step has its own try, so
     * a failing stopPreview still lets release run. Setting camera to null at the end lets
     * startPreview open a new camera.
     */
    public final synchronized void releaseCamera() {
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            try {
                camera.stopPreview();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            try {
                camera.release();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            camera = null;
        }
    }
}
