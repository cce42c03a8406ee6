/*
 * Turns accelerometer readings into a shaking or steady flag for its listeners. A sample that
 * comes less than 48 ms after the last accepted one is ignored. For each accepted sample, the
 * change from the stored x, y and z is divided by the elapsed milliseconds and multiplied by
 * 10000, compared with 35, and every listener receives the result.
 */
package com.netease.nis.ocr.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

/**
 * 提供响应"摇晃"的输入事件。
 */
public final class ShakeDetector implements SensorEventListener {

    private static final int DEFAULT_MIN_TIME_BETWEEN_SAMPLES_MS = 48;
    private static final int SHAKE_THRESHOLD_X10000 = 35;

    public final SensorManager sensorManager;
    public long lastTimestamp;
    public float lastX;
    public float lastY;
    public float lastZ;
    public final ArrayList<OnShakeListener> listeners;


    public ShakeDetector(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listeners = new ArrayList<>();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long curTime = System.currentTimeMillis();
        // On the first event lastTimestamp is 0, so timeDiff is the whole wall-clock time and the
        // speed comes out near zero, which reports steady.
        long timeDiff = curTime - lastTimestamp;
        if (timeDiff < DEFAULT_MIN_TIME_BETWEEN_SAMPLES_MS) {
            return;
        }
        lastTimestamp = curTime;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;

        lastX = x;
        lastY = y;
        lastZ = z;
        // Example: a change of (0.2, 0, 0) over 50 ms gives 0.2 / 50 * 10000 = 40, which is above
        // 35, so shaking is true; the same change over 100 ms gives 20, which is steady.
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeDiff * 10000;
        boolean shaking = speed > SHAKE_THRESHOLD_X10000;
        if (!listeners.isEmpty()) {
            for (OnShakeListener onShakeListener : listeners) {
                onShakeListener.onShake(shaking);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    public interface OnShakeListener {

        void onShake(boolean isShake);
    }


}
