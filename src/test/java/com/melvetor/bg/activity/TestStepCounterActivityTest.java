/*
 * Exercises the step-counter test screen against a shadow step-counter sensor. The package manager
 * reports the feature, a TYPE_STEP_COUNTER sensor is registered, and the activity is built through
 * its full setup. Each reading carries the cumulative count since boot. The test sends 1000 before
 * start, then 1000 and 1012 after it, and expects the screen text to show the difference of 12
 * once stop is pressed.
 */
package com.melvetor.bg.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.melvetor.bg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import app.config6.AppContext;

/**
 * The step-counter test screen on a device with a hardware step counter: after start, the steps
 * the sensor counts are shown as the total at stop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TestStepCounterActivityTest {

    @Test
    public void countsHardwareStepsBetweenStartAndStop() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        // The feature flag and the registered sensor are both in place before setup() creates the
        // activity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensorManager);
        Sensor stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowSensors.addSensor(stepSensor);

        ActivityController<TestStepCounterActivity> controller =
                Robolectric.buildActivity(TestStepCounterActivity.class).setup();
        TestStepCounterActivity activity = controller.get();
        // A reading sent before start; the same value is sent again after start, so the total
        // depends only on the 12-step rise that follows (1012 - 1000 = 12).
        sendSteps(shadowSensors, stepSensor, 1000);
        activity.findViewById(R.id.btnStart).performClick();
        sendSteps(shadowSensors, stepSensor, 1000);
        sendSteps(shadowSensors, stepSensor, 1012);
        activity.findViewById(R.id.btnStop).performClick();

        String log = ((TextView) activity.findViewById(R.id.tvStepCount)).getText().toString();
        // The log text is passed as the assert message, so a failure shows what the screen
        // actually printed.
        assertTrue(log, log.contains("总步数 12"));
        controller.destroy();
    }

    /**
     * Builds an event whose single value is the cumulative step count and hands it to the
     * listeners the shadow manager holds for that sensor.
     */
    private static void sendSteps(ShadowSensorManager sensors, Sensor sensor, float totalSinceBoot) {
        SensorEvent event = SensorEventBuilder.newBuilder(sensor, new float[]{totalSinceBoot}).build();
        sensors.sendSensorEventToListeners(event, sensor);
    }
}
