/*
 * Turns battery-changed broadcasts into a percentage rounded to one decimal and a charging flag,
 * and passes both to the listener set through setListener.
 */
package com.melvetor.bg.flutterplugin.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BatteryReceiver extends BroadcastReceiver {

    /**
     * There is at most one listener, and setListener replaces the previous one.
     */
    private BatteryListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        //判断Intent的作用
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            int level = bundle.getInt("level");   //电池剩余电量
            int scale = bundle.getInt("scale");   //电池满电量总和
            int status = bundle.getInt("status");
            // A full status also counts as charging.
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING)
                || (status == BatteryManager.BATTERY_STATUS_FULL);

            //计算电池电量百分比
            double value = (level * 100) / (float) scale;
            // Example: level 2 and scale 3 give 66.666…, rounded half-up to 66.7; level 57 of 100
            // gives 57.0.
            double powerValue = new BigDecimal(value).setScale(1, RoundingMode.HALF_UP).doubleValue();

            // With no listener set, the reading is dropped.
            if (listener != null) {
                listener.onBatteryChanged(powerValue, isCharging);
            }
        }
    }

    public void setListener(BatteryListener listener) {
        this.listener = listener;
    }

    public interface BatteryListener {
        void onBatteryChanged(double powerValue, boolean isCharging);
    }
}
