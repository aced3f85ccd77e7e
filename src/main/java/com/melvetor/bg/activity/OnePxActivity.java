/*
 * Activity that shrinks its window to a single pixel in the top-left corner and stays open only
 * while the keyguard is locked. It finishes as soon as onCreate or onResume finds the keyguard
 * unlocked, or when a "finish_one_px_activity" broadcast arrives; the receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.melvetor.bg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.melvetor.bg.base.util.ScreenUtil;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.uicontroller.activity.BaseActivity;

public class OnePxActivity extends BaseActivity {
    private BroadcastReceiver screenOnReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("OnePixelActivity", "onCreate");
        Window window = getWindow();
        window.setGravity(Gravity.START | Gravity.TOP);
        // Origin 0,0 with START|TOP gravity plus a 1x1 size leaves the window as one pixel in the
        // corner.
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.height = 1;
        params.width = 1;
        window.setAttributes(params);

        screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("OnePixelActivity", "screen on broadcast finish");
                finish();
            }
        };
        // Only this custom action is filtered, whatever the log message inside the receiver says.
        IntentFilter intentFilter = new IntentFilter("finish_one_px_activity");
        registerReceiver(screenOnReceiver, intentFilter);

        // Registration happens before this check, so even an immediate finish leaves a registered
        // receiver for onDestroy to unregister.
        finishIfScreenNotOn();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(screenOnReceiver);
        Log.d("OnePixelActivity", "onDestroy");

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("OnePixelActivity", "onPause");

    }

    @Override
    protected void onResume() {
        super.onResume();
        finishIfScreenNotOn();
        Log.d("OnePixelActivity", "onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("OnePixelActivity", "onStop");

    }

    private void finishIfScreenNotOn() {
        if (!ScreenUtil.isKeyguardLocked(this)) {
            finish();
        }
    }
}
