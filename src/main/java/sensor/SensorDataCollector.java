package sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.TextUtils;

import xmg.mobilebase.putils.JsonUtils;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.secure.SecureApi;

import app.config6.AppContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melvetor.bg.utils.CollectionUtils;

/**
 * Collects sensor snapshots in rounds and hands each round, as JSON, to SecureApi.requestExtra8.
 * All sensor types share one snapshot listener.
 */
public class SensorDataCollector {
    private static SensorDataCollector instance;
    private SensorSnapshot snapshot = new SensorSnapshot();
    private boolean collecting = false;
    private boolean registered = false;
    private int remainingRounds = 1;
    private List<Map<String, String>> samples = new ArrayList<>();
    private SensorManager sensorManager;
    private int counter = 0;
    private int threshold = 1;

    /**
     * Only scene 2 is throttled: every threshold-th call proceeds. The remote threshold defaults
     * to 1, and values of 0 or less are ignored, which avoids a modulo by zero. With threshold 3,
     * calls 3, 6 and 9 sample.
     */
    private boolean shouldSample(int scene) {
        if (scene != 2) {
            return true;
        }
        int newThreshold = ModuleApi.get(RemoteConfigApi.class).getInt("common.sensor_data_collector_on_foreground_count_threshold", 1);
        if (threshold != newThreshold && newThreshold > 0) {
            threshold = newThreshold;
            Log.info("Pdd.SensorDataCollect", "\u5207\u524d\u53f0\u91c7\u96c6\u4f20\u611f\u5668\u6570\u636e\u9891\u7387 %s", newThreshold);
        }
        counter++;
        if (counter % threshold != 0) {
            return false;
        }
        return true;
    }

    public SensorDataCollector() {
        sensorManager = (SensorManager) AppContext.getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    public static SensorDataCollector getInstance() {
        if (instance == null) {
            synchronized (SensorDataCollector.class) {
                if (instance == null) {
                    instance = new SensorDataCollector();
                }
            }
        }
        return instance;
    }

    /**
     * A 20000 ms round with 1000 ms ticks gives about 20 samples, the first taken immediately.
     */
    private SensorSampleTimer timer = new SensorSampleTimer(20000, 1000) {
        @Override
        public void onFinish() {
            super.onFinish();
            // Sent once per round; an empty round sends nothing, and the list is cleared either
            // way.
            if (!CollectionUtils.isEmpty(samples)) {
                String content = JsonUtils.toJson(samples);
                if (!TextUtils.isEmpty(content)) {
                    ModuleApi.get(SecureApi.class).requestExtra8(content);
                }
            }
            samples.clear();
            // The last round calls stop, which unregisters the sensors and cancels the timer.
            remainingRounds--;
            if (remainingRounds > 0) {
                // Inside onFinish, restart cancels and re-arms, so the next round gets a fresh 20
                // s target.
                restart();
            } else {
                stop();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            super.onTick(millisUntilFinished);
            // buildSample returns null on failure, and such ticks add nothing.
            Map<String, String> sample = snapshot.buildSample();
            if (sample != null) {
                samples.add(sample);
            }
        }
    };

    /**
     * Each type is registered in its own try, so a failure on one does not stop the rest.
     * registered is set before the attempts, so a failed type is not retried until the next
     * unregister.
     */
    private void registerSensors() {
        if (registered)
            return;

        registered = true;
        try {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(snapshot, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            Log.warn("Pdd.SensorDataCollect", "error when register Sensor.TYPE_ACCELEROMETER : %s", e.getMessage());
        }

        try {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            sensorManager.registerListener(snapshot, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            Log.warn("Pdd.SensorDataCollect", "error when register Sensor.TYPE_MAGNETIC_FIELD : %s", e.getMessage());
        }

        try {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            sensorManager.registerListener(snapshot, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            Log.warn("Pdd.SensorDataCollect", "error when register Sensor.TYPE_GRAVITY : %s", e.getMessage());
        }

        try {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            sensorManager.registerListener(snapshot, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            Log.warn("Pdd.SensorDataCollect", "error when register Sensor.TYPE_AMBIENT_TEMPERATURE : %s", e.getMessage());
        }

        try {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            sensorManager.registerListener(snapshot, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            Log.warn("Pdd.SensorDataCollect", "error when register Sensor.TYPE_LIGHT : %s", e.getMessage());
        }

        try {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            sensorManager.registerListener(snapshot, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            Log.warn("Pdd.SensorDataCollect", "error when register Sensor.TYPE_PRESSURE : %s", e.getMessage());
        }
    }

    private void unregisterSensors() {
        if (!registered)
            return;
        registered = false;
        if (sensorManager != null)
            sensorManager.unregisterListener(snapshot);
    }

    public void start(int scene) {
        // 开启低概率采集
        if (!shouldSample(scene)) {
            return;
        }
        Log.debug("Pdd.SensorDataCollect", "start  isStarted = %s, scene = %s", collecting, scene);
        if (collecting)
            return;

        collecting = true;
        // Scenes 0, 1 and unknown scenes collect one round; scenes 2 and 3 collect three, about 60
        // s.
        if (scene == 0 || scene == 1) {
            // 采集1轮
            remainingRounds = 1;
        } else if (scene == 2 || scene == 3) {
            // 采集3轮
            remainingRounds = 3;
        } else {
            remainingRounds = 1;
        }

        registerSensors();
        // restart rather than start, so a tick left over from an earlier run is dropped.
        timer.restart();
    }


    /**
     * Any unsent samples of the current round are discarded.
     */
    public void stop() {
        if (!collecting)
            return;
        collecting = false;
        unregisterSensors();
        timer.cancel();
        samples.clear();
    }

    /**
     * Holds the latest reading of each sensor; -999 means that sensor has not reported yet.
     */
    static class SensorSnapshot implements SensorEventListener {
        private float[] accelerometer = {-999, -999, -999}; // 加速度数组
        private float[] magneticField = {-999, -999, -999}; // 电磁场数组
        private float[] orientation = {-999, -999, -999}; // 角度数组
        private float[] gravity = {-999, -999, -999}; // 重力感应
        private float[] temperature = {-999, -999, -999}; //温度传感器
        private float[] light = {-999, -999, -999};// 光线传感器
        private float[] pressure = {-999, -999, -999}; // 大气压力传感器

        // 用于判断两个变量是否有效
        private boolean hasAccelerometer = false;
        private boolean hasMagnetic = false;
        // 每次传感器更新的时间戳
        protected long lastSensorTime = 0;

        private void updateOrientation() {
            try {
                // Runs if either sensor has reported, so the other input may still be the -999
                // placeholder.
                if (!(hasAccelerometer || hasMagnetic)) {
                    return;
                }
                float[] R = new float[9];
                float[] values = new float[3];
                SensorManager.getRotationMatrix(R, null, accelerometer, magneticField);
                SensorManager.getOrientation(R, values);
                float angle = (float) Math.toDegrees(values[0]);
                // Azimuth arrives in -180..180 and is shifted to 0..360; for example -90 becomes
                // 270.
                angle = angle < 0 ? angle + 360 : angle;
                // 指北方向
                float direction = angle / 5 * 5;
                // 俯仰角
                float pitch = (float) Math.toDegrees(values[1]);
                // 旋转角
                float roll = (float) Math.toDegrees(values[2]);
                this.orientation[0] = direction;
                this.orientation[1] = pitch;
                this.orientation[2] = roll;
            } catch (Exception e) {
            }
        }

        /**
         * Recomputes orientation from the latest readings for every sample. tlp takes only element
         * 0 of temperature, light and pressure.
         */
        public Map<String, String> buildSample() {
            try {
                Map<String, String> info = new HashMap<>();
                // acc数据格式：[x轴加速度，y轴加速度，z轴加速度]，单位 m/s^2
                info.put("acc", String.format("%s,%s,%s", accelerometer[0], accelerometer[1], accelerometer[2]));
                // orient数据格式：[地理指向（北方为0°，东方为90°，南方为180度，西方为270度），
                // 倾斜角度(手机面冲屏幕向下时候为0°，冲屏幕向上时候为180°,这里的数据范围为）-180~0~180,
                // 旋转角度(手机面冲屏幕向上时候为0°，反向旋转180°时候这个数据为180°，反向旋转360°时这个数据为0°)]
                updateOrientation();
                info.put("orient", String.format("%s,%s,%s", orientation[0], orientation[1], orientation[2]));
                // gravity数据格式：[运动加速度x轴分量0.0f，运动加速度y轴分量0.0f，运动加速度重力加速度g分量9.8f]，单位 m/s^2
                info.put("gravity", String.format("%s,%s,%s", gravity[0], gravity[1], gravity[2]));
                //温度、光强、气压
                info.put("tlp", String.format("%s,%s,%s", temperature[0], light[0], pressure[0]));
                // Device wall-clock time, not server time.
                info.put("time", "" + System.currentTimeMillis());
                return info;
            } catch (Exception e) {
                Log.warn("Pdd.SensorDataCollect", "getInfo error : %s", e.getMessage());
            }
            return null;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event == null || event.sensor == null || event.values == null) {
                return;
            }

            // Updated for any non-null event, including types that are not stored.
            lastSensorTime = System.currentTimeMillis();

            // Three-axis types require exactly 3 values. Single-value types accept any length, and
            // an empty array would make buildSample throw, which drops that sample.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && event.values.length == 3) {
                hasAccelerometer = true;
                accelerometer = event.values;
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && event.values.length == 3) {
                hasMagnetic = true;
                magneticField = event.values;
            }

            if (event.sensor.getType() == Sensor.TYPE_GRAVITY && event.values.length == 3) {
                gravity = event.values;
            }

            if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE)
                temperature = event.values;

            if (event.sensor.getType() == Sensor.TYPE_LIGHT)
                light = event.values;

            if (event.sensor.getType() == Sensor.TYPE_PRESSURE)
                pressure = event.values;

        }


        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }
}
