package com.melvetor.bg.uicontroller.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.melvetor.bg.mbasic.logger.Log;

/**
 * Base of the app's native screens: an AppCompat activity that logs its lifecycle under the
 * screen's class name, so a log shows which page the user was on.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.info(TAG, "onCreate %s", getClass().getSimpleName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.info(TAG, "onResume %s", getClass().getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.info(TAG, "onPause %s", getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.info(TAG, "onDestroy %s", getClass().getSimpleName());
    }
}
