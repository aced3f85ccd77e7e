/*
 * Counts steps from accelerometer readings. Each event's three axis values become one magnitude,
 * which onMagnitude feeds to detectPeak to track rising and falling runs and find peaks and
 * valleys. A peak becomes a step when at least minStepInterval ms have passed since the last one
 * and the peak-to-valley difference reaches threshold. The threshold adapts through
 * updateThreshold, which maps the mean of the last four differences to a fixed level. setListener
 * must be called before the first event, since onStep is called without a null check.
 */
package app.stepcount;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class AccelerometerStepDetector implements SensorEventListener {

    float[] lastValues = new float[3];      // 本次测量各方向加速度值

    final int historySize = 4;              // 平均阈值所用到的峰值缓存大小
    float[] magnitudeHistory = new float[historySize];    // 峰值缓存
    int historyCount = 0;                   // 记录有效缓存数量

    boolean aboveThreshold = false;         // 当前是否处于上升阶段
    int aboveCount = 0;                     // 当前连续上升的次数
    int previousAboveCount = 0;             // 上一段连续上升的次数
    boolean wasAbove = false;               // 上一次是否处于上升阶段

    float peakValue = 0;                    // 峰值
    float valleyValue = 0;                  // 谷值
    long lastStepTime = 0;                  // 上一步的时间
    long previousStepTime = 0;              // 前一步的时间
    long currentTime = 0;                   // 当前测量的时间
    float magnitude = 0;                    // 当前测量的合加速度模量
    float previousMagnitude = 0;            // 前一次测量的合加速度模量

    final float PEAK_THRESHOLD = 1.3F;      // 更新阈值所需的最小峰谷差
    float threshold = 2F;                   // 峰谷差大于这个值时则判断是一步
    int minStepInterval = 250;              // 步间隔(ms)

    private StepListener listener;

    public AccelerometerStepDetector() {}

    @Override
    public void onSensorChanged( SensorEvent e ) {
        // 复制本次得到的三个方向的加速度值到lastValues
        System.arraycopy(e.values, 0, lastValues, 0, 3);
        // 计算合模加速度
        magnitude = (float) Math.sqrt(lastValues[0] * lastValues[0] +
                                      lastValues[1] * lastValues[1] +
                                      lastValues[2] * lastValues[2]);

        onMagnitude(magnitude);
    }

    public void onMagnitude( float magnitude ) {
        // 第一次采样存储这个数值
        if (previousMagnitude == 0) {
            previousMagnitude = magnitude;
            return;
        }

        // 检测峰值
        if (detectPeak(magnitude, previousMagnitude)) {
            // 记录前一步的时间
            previousStepTime = lastStepTime;
            // 记录当前的时间
            currentTime = System.currentTimeMillis();

            // 步间隔应该在minStepInterval毫秒以上 并且 峰谷差大于阈值
            if ((currentTime - previousStepTime) >= minStepInterval && (peakValue - valleyValue >= threshold)) {
                // 记录上一步的时间
                lastStepTime = currentTime;
                listener.onStep();      // 记步了
            }

            // 如果检测到步伐，重新更新阈值
            if ((currentTime - previousStepTime) >= minStepInterval && (peakValue - valleyValue) >= PEAK_THRESHOLD) {
                lastStepTime = currentTime;
                threshold = updateThreshold(peakValue - valleyValue);
            }
        }

        previousMagnitude = magnitude;
    }

    /**
     * Equal readings count as rising. A peak is reported on the first fall after at least two
     * consecutive rises, or after any rise reaching 20. For example, 9, 10, 11, 10 gives two
     * rises, then the fall sets peakValue to 11. A valley is stored on the first rise after a
     * fall, but the method returns false for it.
     */
    public boolean detectPeak( float magnitude, float prevMagnitude ) {
        wasAbove = aboveThreshold;
        if (magnitude >= prevMagnitude) {
            aboveThreshold = true;
            aboveCount++;
        }
        else {
            previousAboveCount = aboveCount;
            aboveCount = 0;
            aboveThreshold = false;
        }

        if (!aboveThreshold && wasAbove) {
            // 由上升转为下降，说明检测到峰值
            if (previousAboveCount >= 2 || prevMagnitude >= 20) {
                peakValue = prevMagnitude;
                return true;
            }
        }

        if (!wasAbove && aboveThreshold) {
            valleyValue = prevMagnitude;
        }

        return false;
    }

    /**
     * 阈值的计算
     * 1.通过均值来计算阈值
     */
    public float updateThreshold( float currentThreshold ) {
        // The first four differences only fill the history, and the current threshold is kept.
        // After that, each call averages the four stored values before the new one is added, then
        // drops the oldest and appends the new one.
        float threshold = this.threshold;

        // 更新峰值的记录
        if (historyCount < historySize) {
            magnitudeHistory[ historyCount ] = currentThreshold;
            historyCount++;
        }
        else {
            // 重新计算阈值，并将头节点顶出
            threshold = averageToThreshold(magnitudeHistory, historySize);

            for (int i = 1; i < historySize; i++ ) {
                magnitudeHistory[i - 1] = magnitudeHistory[i];
            }
            magnitudeHistory[historySize - 1] = currentThreshold;
        }

        return threshold;
    }

    public float averageToThreshold( float[] arr, int len ) {
        float masseffect = 0;                  // 峰谷差之和，随后取均值

        for (int i = 0; i < len; i++)
            masseffect += arr[i];
        masseffect = masseffect / historySize;

        // Maps the mean to a level. For example, stored differences 3, 4, 5, 4 average 4 and give
        // 2.3, while a mean of 8 or more gives 4.3.
        if (masseffect >= 8)
            return 4.3F;
        else if (masseffect >= 7 && masseffect < 8)
            return 3.3F;
        else if (masseffect >= 4 && masseffect < 7)
            return 2.3F;
        else if (masseffect >= 3 && masseffect < 4)
            return 2.0F;
        else
            return 1.3F;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing
    }

    public void setListener( StepListener listener ) {
        this.listener = listener;
    }
}
