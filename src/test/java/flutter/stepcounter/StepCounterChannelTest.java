package flutter.stepcounter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.XmgActivityThread;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.melvetor.bg.activity.FlutterMainActivity;
import com.melvetor.bg.pdascan.PdaScanManager;
import com.melvetor.bg.sensor.stepcounter.StepCounterManager;

import io.flutter.plugin.common.MethodChannel;

import app.config6.AppContext;
import xmg.mobilebase.arch.foundation.Foundation;

import org.junit.After;
import org.junit.Before;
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
import org.robolectric.util.ReflectionHelpers;

/**
 * Dart's step counter on the host screen: startRecord counts from zero, stopRecord answers the
 * steps the hardware counter added since, and the service method names the counter in use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StepCounterChannelTest {

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(PdaScanManager.class, "instance", null);
        ReflectionHelpers.setStaticField(StepCounterManager.class, "instance", null);
    }

    private static Object call(FlutterMainActivity host, String method) {
        final Object[] answer = new Object[1];
        host.getFlutterEngine().getDartExecutor().dispatchMethodCall("com.xunmeng.tms/step_counter", method, null,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer[0] = result;
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        answer[0] = "error " + code;
                    }

                    @Override
                    public void notImplemented() {
                        answer[0] = "notImplemented";
                    }
                });
        return answer[0];
    }

    @Before
    public void setUpApp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        XmgActivityThread.setApplication(app);
        Foundation.init(app, () -> "device-1");
        ReflectionHelpers.setStaticField(StepCounterManager.class, "instance", null);
    }

    @Test
    public void dartCountsHardwareStepsBetweenStartAndStop() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        sensors.addSensor(stepSensor);
        ActivityController<FlutterMainActivity> controller = Robolectric.buildActivity(FlutterMainActivity.class).setup();
        FlutterMainActivity host = controller.get();

        assertEquals("", call(host, "startRecord"));
        for (float total : new float[]{500, 507}) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepSensor, new float[]{total}).build(), stepSensor);
        }
        assertEquals(7, call(host, "stopRecord"));
        assertEquals("hardware_step_counter", call(host, "methodStartStepCounterService"));
        assertEquals("notImplemented", call(host, "noSuchMethod"));
        controller.destroy();
    }

    @Test
    public void dartStepCountHoldsBackAStrideTheCounterHasNotConfirmed() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        ActivityController<FlutterMainActivity> controller = Robolectric.buildActivity(FlutterMainActivity.class).setup();
        FlutterMainActivity host = controller.get();

        assertEquals("", call(host, "startRecord"));
        // one stride: a valley of 8 and a peak of 16
        for (float z : new float[]{10, 8, 12, 16, 9}) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, z}).build(), accelerometer);
        }
        assertEquals(0, call(host, "getStepCount"));
        assertEquals(0, call(host, "stopRecord"));
        controller.destroy();
    }
}
