/*
 * Detects shakes from accelerometer readings. The length of each event's vector is compared with
 * the previous one, and the change is added to a decaying sum. The listener fires when that sum
 * exceeds the threshold, at most once per 300 ms.
 */
package com.norriren.fartsoundslite;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class ShakeDetector implements SensorEventListener {

    private static float threshold = 1.06F;

    private float filteredAcceleration = 0;
    /**
     * Starting at gravity makes the first reading from a resting device produce a change near
     * zero.
     */
    private float lastMagnitude = SensorManager.GRAVITY_EARTH;
    private long lastShakeTime;

    interface OnShakeListener {
        void onShake();
    }

    private OnShakeListener listener;

    void setSensitivity(int sens){
        // Sensitivity 100 gives the lowest threshold, 0.05; 50 gives 0.3 and 0 gives 0.55. The
        // threshold is static, so every detector shares it.
        threshold = 0.05F+Math.abs(sens-100)/(100F*2);
    }

    void setListener(OnShakeListener listener){
        this.listener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (listener != null) {
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];
            float previousMagnitude = lastMagnitude;
            lastMagnitude = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = lastMagnitude - previousMagnitude;
            filteredAcceleration = filteredAcceleration * 0.9f + delta; // perform low-cut filter

            if (filteredAcceleration > threshold) {
                long now = System.currentTimeMillis();
                if (lastShakeTime + 300 <= now) {
                    lastShakeTime = now;
                    listener.onShake();
                }
            }
        }
    }
}
