/*
 * Launch screen that routes startup: in safe mode it goes straight to SafeModeActivity; otherwise
 * it goes fullscreen and requires a permission through PermissionRequester before opening
 * FlutterMainActivity. Permission results pass through permissionCallback: a grant continues, a
 * rationale case shows a blocking dialog, and any other case shows a confirm dialog that sets
 * pendingPermissionCheck so onResume checks again. Before opening the main page, a launcher start
 * into a task this activity does not root finishes it instead.
 */
package com.melvetor.bg.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import app.permission.dialogs.PermissionRequester;
import app.safemode.SafeModeFactory;
import app.trace.LaunchTimeRecorder;
import com.melvetor.bg.app.trace.app_launch_monitor.LaunchEvent;
import com.melvetor.bg.base.util.ScreenUtil;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.permission.PermissionResultCallback;
import com.melvetor.bg.safemode.SafeModeActivity;
import com.melvetor.bg.uicontroller.activity.BaseActivity;

/**
 * 负责进行第一个过渡引导页展示。
 *
 */
public class SplashActivity extends BaseActivity {
    private final String tag = "SplashActivity";

    private PermissionRequester permissionHelper;

    /**
     * Set by the confirm dialog and cleared on each check, so onResume repeats the check at most
     * once per confirmation.
     */
    private boolean pendingPermissionCheck = false;

    PermissionResultCallback permissionCallback = new PermissionResultCallback() {
        @Override
        public void onPermissionResult(int requestCode, boolean isGranted, boolean shouldShowRationale) {
            if (isGranted) {
                checkLauncherIntent();
            } else if (shouldShowRationale) {
                permissionHelper.showBlockingDialog(SplashActivity.this);
            } else {
                permissionHelper.showConfirmDialog(SplashActivity.this, this::markPendingPermissionCheck);
            }
        }

        private void markPendingPermissionCheck() {
            pendingPermissionCheck = true;
        }
    };

    private void checkLauncherIntent() {
        Log.d(tag, "onCreate splash");
        Intent intent = getIntent();
        // 检查当前Activity是否在Task的底部以及是否已经是启动的task
        if (!isTaskRoot() && intent != null) {
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                // 当前Activity不在栈底，且是从桌面启动的，那么销毁自身，避免有多个首页同时存在时被启动
                if (!isFinishing()) {
                    Log.d(tag, "onCreate, finish, 防止有其他页面时被启动，待兼容性");
                    finish();
                }
                return;
            }
        }

        // Reached for any intent that is not a MAIN/LAUNCHER start into a non-root task.
        goToMainPage();
    }

    private void checkPermissionsAndStart() {
        pendingPermissionCheck = false;
        if (permissionHelper.hasPermission(this)) {
            checkLauncherIntent();
        } else {
            // Posting to the main looper defers the blocking dialog until the current call
            // finishes, for example until after onCreate returns.
            new Handler(Looper.getMainLooper()).post(this::openPermissionSettings);
        }
    }

    /**
     * 跳转到主界面
     */
    private void goToMainPage() {
        // Prevents a second navigation once this activity is already closing.
        if (isFinishing()) {
            return;
        }
        ScreenUtil.setForceNotFullscreen(getWindow());
        Log.d(tag, "goToMainPage");
        Intent intent = new Intent();
        intent.setClass(this, FlutterMainActivity.class);
        startActivity(intent);

        // Zero enter and exit animations make the switch to the main page appear instant.
        overridePendingTransition(0, 0);
        finish();
        LaunchTimeRecorder.recordLaunchEvent(LaunchEvent.goToMainPage);
    }

    private void goToSafeMode() {
        if (!isFinishing()) {
            Intent intent = new Intent(this, SafeModeActivity.class);
            startActivity(intent);

            overridePendingTransition(0, 0);
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LaunchTimeRecorder.recordLaunchEvent(LaunchEvent.SplashOnCreateStart);

        // 安全模式
        if (SafeModeFactory.getInstance().isInSafeMode()) {
            goToSafeMode();
            // Returning here leaves permissionHelper null; onResume does not touch it because
            // pendingPermissionCheck is still false.
            return;
        }

        ScreenUtil.setFullscreen(this.getWindow());

        permissionHelper = new PermissionRequester(this, permissionCallback);
        checkPermissionsAndStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingPermissionCheck) {
            checkPermissionsAndStart();
        }
    }

    private void openPermissionSettings() {
        permissionHelper.showBlockingDialog(this);
    }
}
