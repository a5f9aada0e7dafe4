/*
 * Detects shakes from the legacy accelerometer callback. register subscribes to the sensor and
 * stores one listener, onSensorChanged samples readings at most every 100 ms and fires onShake
 * when the sum of the three axes changes fast enough, and unregister detaches it. The registered
 * flag turns repeated register or unregister calls into no-ops, so a second register keeps the
 * first listener.
 */
package net.obveno.android.tools;

import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorListener {

    public interface ShakeDetectorListener {
        void onShake();
    }

    private static final float SHAKE_THRESHOLD = 1000f;

    private long lastUpdate;
    private ShakeDetectorListener listener;
    private float lastX;
    private float lastY;
    private float lastZ;
    private boolean registered;

    public void register(Context context, ShakeDetectorListener stopListener) {
        if(!registered) {
            SensorManager sensorMgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
           sensorMgr.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
            listener = stopListener;
            registered = true;
        }
    }

    public void unregister(Context context) {
        if(registered) {
            SensorManager sensorMgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            sensorMgr.unregisterListener(this);
            registered = false;
        }
    }

    public void onAccuracyChanged(int sensor, int accuracy) {
    }

    public void onSensorChanged(int sensor, float[] values) {

        if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
            long curTime = System.currentTimeMillis();
            // Readings within 100 ms of the previous sample are dropped. For the first reading
            // lastUpdate is 0, so diffTime is the whole current time in ms and speed is near zero,
            // which keeps it from firing.
            if ((curTime - lastUpdate) > 100) {
                long diffTime = (curTime - lastUpdate);
                lastUpdate = curTime;
                float x = values[SensorManager.DATA_X];
                float y = values[SensorManager.DATA_Y];
                float z = values[SensorManager.DATA_Z];

                // Change in summed axes per millisecond times 10000; e.g. a change of 15 over 120
                // ms gives 1250, above the threshold.
                float speed = Math.abs(x + y + z - (lastX + lastY + lastZ))/ diffTime * 10000;

                if (speed > SHAKE_THRESHOLD) {
                    if (listener != null){
                        listener.onShake();
                    }

                    lastY = 0f;
                    lastZ = 0f;

                }

                // The current reading becomes the baseline for the next sample, whether or not a
                // shake fired.
                lastX = x;
                lastY = y;
                lastZ = z;
            }
        }
    }

}
