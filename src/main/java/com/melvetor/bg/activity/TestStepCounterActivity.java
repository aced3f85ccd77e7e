/*
 * Test screen for the step counter. It shows whether a hardware step counter is supported, and
 * after Start it resets the count and logs it every 5 seconds into a growing text view until Stop
 * or onDestroy. The Handler reschedules its own message 0, and removeMessages(0) is what ends that
 * loop.
 */
package com.melvetor.bg.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.melvetor.bg.sensor.stepcounter.StepCounterManager;
import com.melvetor.bg.uicontroller.activity.BaseActivity;

import org.jetbrains.annotations.Nullable;

public class TestStepCounterActivity extends BaseActivity implements View.OnClickListener {

    private TextView stepCountText;
    /**
     * Holds every log line since the activity opened; appendLog shows its whole content each time.
     */
    private StringBuilder logBuilder = new StringBuilder();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_step_counter);

        // init runs before the support check and before any button can reset or read the count.
        StepCounterManager.getInstance().init();

        findViewById(R.id.btnStart).setOnClickListener(this);
        findViewById(R.id.btnStop).setOnClickListener(this);

        TextView tvIsOpportunity = findViewById(R.id.tvIsOpportunity);
        boolean isOpportunity = StepCounterManager.getInstance().isHardwareStepCounterSupported();
        tvIsOpportunity.setText(String.format("是否支持系统硬件计步：%s", isOpportunity));

        stepCountText = findViewById(R.id.tvStepCount);
    }

    /**
     * Polls the current step count every 5 seconds.
     */
    private Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // The next poll is queued before logging, so the 5-second chain keeps going until
            // btnStop or onDestroy removes message 0.
            pollHandler.sendMessageDelayed(Message.obtain(pollHandler, 0), 5 * 1000);
            appendLog("步数 = %s", StepCounterManager.getInstance().getSteps());
        }
    };

    /**
     * Formats one line, adds it to logBuilder, then replaces the text view's text with all lines
     * so far.
     */
    private void appendLog(String format, Object... args) {
        logBuilder.append(String.format(format, args)).append("\n");
        stepCountText.setText(logBuilder.toString());
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnStart) {

            StepCounterManager.getInstance().reset();

            appendLog("开始计步");
            appendLog("步数 = %s", StepCounterManager.getInstance().getSteps());

            // Pressing Start again while polling queues another message 0, so two chains run side
            // by side until removeMessages(0) clears both.
            pollHandler.sendMessageDelayed(Message.obtain(pollHandler, 0), 5 * 1000);

        } else if (id == R.id.btnStop) {
            appendLog("结束计步,总步数 %s", StepCounterManager.getInstance().getSteps());
            pollHandler.removeMessages(0);
        }
    }

    @Override
    protected void onDestroy() {
        pollHandler.removeMessages(0);
        super.onDestroy();
    }
}
