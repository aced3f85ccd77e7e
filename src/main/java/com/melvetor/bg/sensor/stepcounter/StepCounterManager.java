/*
 * Counts steps since the last reset from one of two sources, chosen once in init: the hardware
 * step counter when the device reports both the feature and the sensor, else the accelerometer.
 * The hardware listener keeps the running total since boot, and getSteps subtracts a baseline from
 * it. On the accelerometer path each detection bumps detectedSteps and feeds stepCounter, whose
 * listener publishes confirmedSteps. reset calls init first, so it can be the only entry point,
 * and then moves the baseline and zeroes both counts.
 */
package com.melvetor.bg.sensor.stepcounter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.melvetor.bg.mbasic.logger.Log;

import app.config6.AppContext;
import app.stepcount.AccelerometerStepDetector;
import app.stepcount.Pedometer;
import app.stepcount.StepCounter;

/**
 * Counts the user's steps: with the device's step-counter sensor where it has one, else from the
 * accelerometer (AccelerometerStepDetector finds the steps, StepCounter confirms them in bursts).
 * getSteps is the confirmed count since reset; getSensitivity the raw detections since reset.
 */
public class StepCounterManager implements Pedometer {
    private static final String TAG = "StepCounterManager";
    private static final String NAME_HARDWARE = "hardware_step_counter";
    private static final String NAME_ACCELEROMETER = "accelerometer";

    private static volatile StepCounterManager instance;

    private SensorManager sensorManager;
    private boolean running;
    private boolean hardware;

    // hardware counter: total since boot, and the total at the last reset
    private float hardwareTotal = -1;
    /**
     * Both stay -1 until the first sensor event; a negative baseline makes getSteps return 0 and
     * lets the next event become the baseline.
     */
    private float hardwareBaseline = -1;

    // accelerometer path
    private StepCounter stepCounter;
    private int confirmedSteps;
    private int detectedSteps;

    private final SensorEventListener hardwareListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            hardwareTotal = event.values[0];
            // The sensor's value counts from boot, not from when listening began, so the first
            // reading becomes the zero point. That first reading may come after start, or after a
            // reset made before any reading.
            if (hardwareBaseline < 0) {
                hardwareBaseline = hardwareTotal;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private AccelerometerStepDetector detector;

    public static StepCounterManager getInstance() {
        if (instance == null) {
            synchronized (StepCounterManager.class) {
                if (instance == null) {
                    instance = new StepCounterManager();
                }
            }
        }
        return instance;
    }

    private StepCounterManager() {
    }

    public boolean isHardwareStepCounterSupported() {
        Context context = AppContext.getContext();
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Requires the declared feature and an actual default sensor, so init never registers for
        // a sensor that getDefaultSensor cannot supply.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)
                && manager != null && manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
    }

    /**
     * Starts listening to the step sensor (once).
     */
    public synchronized void init() {
        if (running) {
            return;
        }
        sensorManager = (SensorManager) AppContext.getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            Log.error(TAG, "no sensor service");
            return;
        }
        hardware = isHardwareStepCounterSupported();
        if (hardware) {
            // running takes the result of registerListener, so a failed registration leaves it
            // false and a later init or reset tries again.
            running = sensorManager.registerListener(hardwareListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                stepCounter = new StepCounter();
                stepCounter.setListener(steps -> confirmedSteps = steps);
                detector = new AccelerometerStepDetector();
                // The lambda reads the stepCounter field at each step, so the fresh counter that
                // reset installs gets later steps without registering the detector again.
                detector.setListener(() -> {
                    detectedSteps++;
                    stepCounter.onStep();
                });
                // SENSOR_DELAY_GAME samples the accelerometer faster than the NORMAL rate used for
                // the hardware counter.
                running = sensorManager.registerListener(detector, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            }
        }
        Log.info(TAG, "init %s running %b", getName(), running);
    }

    @Override
    public String getName() {
        return hardware ? NAME_HARDWARE : NAME_ACCELEROMETER;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public synchronized int getSteps() {
        if (hardware) {
            // Example: baseline 1500 and latest total 1520 give 20; the float difference is
            // truncated to int.
            return hardwareBaseline < 0 ? 0 : (int) (hardwareTotal - hardwareBaseline);
        }
        return confirmedSteps;
    }

    @Override
    public synchronized int getSensitivity() {
        // The hardware sensor gives no separate raw count, so both values are the same there.
        return hardware ? getSteps() : detectedSteps;
    }

    /**
     * Starts counting from 0 (listening first if not yet).
     */
    @Override
    public synchronized void reset() {
        init();
        // Setting the baseline to the latest total restarts the count at 0; if no event has come
        // yet, both are -1 and the first event sets the baseline.
        hardwareBaseline = hardwareTotal;
        detectedSteps = 0;
        confirmedSteps = 0;
        if (stepCounter != null) {
            // Replacing the StepCounter drops the old instance and its state; the listener must be
            // set again because it belongs to the new instance.
            stepCounter = new StepCounter();
            stepCounter.setListener(steps -> confirmedSteps = steps);
        }
    }
}
