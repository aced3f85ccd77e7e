package sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.melvetor.bg.flutterplugin.AppInfoPlugin;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.secure.SecureApi;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import app.config6.AppContext;
import servertime.ServerTimeSync;

/**
 * Dart asks for a device-motion report (AppInfoPlugin "reportDeviceMotion", source 0): the sensors
 * are sampled once a second for one 20 s round, and the round's samples go as one JSON list to
 * SecureApi.requestExtra8; then the sensors are let go.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SensorDataCollectorTest {
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() {
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        // one collector per process, bound to the application's sensor service
        ReflectionHelpers.setStaticField(SensorDataCollector.class, "instance", null);
        ModuleApi.register(SecureApi.class, (SecureApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SecureApi.class}, (proxy, method, args) -> {
                    if (method.getName().equals("requestExtra8")) {
                        sent.add((String) args[0]);
                    }
                    return null;
                }));
    }

    @After
    public void tearDown() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ModuleApi.class, "registered")).remove(SecureApi.class);
        ReflectionHelpers.setStaticField(SensorDataCollector.class, "instance", null);
        // the plugin made itself the clock's listener
        ReflectionHelpers.setStaticField(ServerTimeSync.class, "instance", null);
    }

    @Test
    public void oneRoundOfSamplesGoesToSecureApi() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        AppInfoPlugin.register(null, engine.getDartExecutor(), null);
        Object[] answer = new Object[1];

        engine.getDartExecutor().dispatchMethodCall("com.xunmeng.tms/flutter_get_app_info", "reportDeviceMotion",
                Collections.singletonMap("motionSource", 0), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer[0] = result;
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        answer[0] = code;
                    }

                    @Override
                    public void notImplemented() {
                        answer[0] = "notImplemented";
                    }
                });
        assertEquals(Boolean.TRUE, answer[0]);
        SensorEvent event = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                new float[]{1.5f, 0f, 9.75f}).build();
        shadowSensors.sendSensorEventToListeners(event);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(sent.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        assertEquals(1, sent.size());
        JsonArray samples = JsonParser.parseString(sent.get(0)).getAsJsonArray();
        assertTrue(String.valueOf(samples.size()), samples.size() >= 18 && samples.size() <= 21);
        String last = samples.get(samples.size() - 1).getAsJsonObject().get("acc").getAsString();
        assertEquals("1.5,0.0,9.75", last);
        assertTrue(shadowSensors.getListeners().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, sent.size());
    }
}
