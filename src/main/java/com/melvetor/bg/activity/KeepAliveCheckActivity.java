/*
 * Shows a keep-alive checklist screen whose buttons send the user to system settings for power
 * saving, battery optimization, notifications, floating windows and, on some ROMs, auto start and
 * background running. onCreate binds the views, hides or shows rows depending on the ROM, and
 * wires the click handlers. onResume re-reads each device state through DeviceStateUtil, reports
 * it, and sets each button's enabled flag and label. Because the refresh runs in onResume, coming
 * back from a settings screen updates the buttons. Every click and every state read is reported
 * under the same "keep_alive_check_status" event name.
 */
package com.melvetor.bg.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvetor.bg.base.util.DeviceStateUtil;
import com.melvetor.bg.base.util.RomUtil;
import com.melvetor.bg.helper.report.ReportMarmotHelper;
import com.melvetor.bg.uicontroller.activity.BaseActivity;
import com.melvetor.bg.uicontroller.util.StatusBarUtilKt;

import app.permission.dialogs.ImageMessageDialog;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import app.keepalive.CompatUtil;

/**
 * The view fields are assigned in onCreate and later read by onResume and the click handlers, so
 * the findViewById calls must run before anything else touches them.
 */
public class KeepAliveCheckActivity extends BaseActivity {
    ImageView mCloseButton;

    Button mPowerSaveButton;//省电模式设置
    Button mBatteryOptButton;//忽略电池优化设置
    Button mNotificationButton;//通知栏设置
    Button mFloatWindowButton;//悬浮窗设置
    Button mAutoStartButton;//自动启动设置
    Button mBackgroundRunButton;//后台运行设置

    LinearLayout mBackgroundRunLayout;//小米后台运行布局

    LinearLayout mAutoStartLayout;//自动启动布局
    LinearLayout mBatteryOptLayout;//忽略电池优化布局
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keep_alive);
        StatusBarUtilKt.setStatusBarColorRes(KeepAliveCheckActivity.this, R.color.red_df3348, true);

        mCloseButton = findViewById(R.id.close);
        mPowerSaveButton = findViewById(R.id.power_save_set_bt);
        mBatteryOptButton = findViewById(R.id.battery_opt_set_bt);
        mNotificationButton = findViewById(R.id.notification_set_bt);
        mFloatWindowButton = findViewById(R.id.float_window_set_bt);
        mAutoStartButton = findViewById(R.id.auto_start_bt);
        mBackgroundRunButton = findViewById(R.id.background_run_bt);
        mBackgroundRunLayout = findViewById(R.id.background_run_ll);
        mAutoStartLayout = findViewById(R.id.auto_start_ll);
        mBatteryOptLayout = findViewById(R.id.battery_opt_ll);

        // On OPPO ROMs, or on devices that CompatUtil marks as compatible, the auto-start and
        // battery-optimization rows are hidden. Their buttons still get listeners below, but they
        // cannot be tapped while their layout is gone.
        if (RomUtil.isOppoRom() || CompatUtil.isCompatibleDevice()) {
            mAutoStartLayout.setVisibility(View.GONE);
            mBatteryOptLayout.setVisibility(View.GONE);
        }

        // Method references keep each handler private. Every handler receives the clicked View and
        // ignores it.
        mCloseButton.setOnClickListener(this::closeActivity);
        mPowerSaveButton.setOnClickListener(this::powerSaveClick);
        mBatteryOptButton.setOnClickListener(this::batteryOptClick);
        mNotificationButton.setOnClickListener(this::notificationClick);
        mAutoStartButton.setOnClickListener(this::autoStartClick);
        mFloatWindowButton.setOnClickListener(this::floatWindowClick);

        // The background-run row is made visible and given a listener only on Xiaomi, so on other
        // ROMs its button has no click handler.
        if (RomUtil.isXiaomi()) {
            mBackgroundRunLayout.setVisibility(View.VISIBLE);

            mBackgroundRunButton.setOnClickListener(this::backgroundRunClick);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        // These four reports run on every resume, including each return from a settings screen.
        // Each DeviceStateUtil check is then called a second time below to set its button.
        ReportMarmotHelper.newMarmot2("keep_alive_check_status").setMessage("isPowerSaveModeOpen = " + DeviceStateUtil.isPowerSaveModeOn(this)).report();
        ReportMarmotHelper.newMarmot2("keep_alive_check_status").setMessage("isBatteryOptimizationsOpen = " + DeviceStateUtil.isBatteryOptimizationIgnored(this)).report();
        ReportMarmotHelper.newMarmot2("keep_alive_check_status").setMessage("isNotifacationOpen = " + DeviceStateUtil.isNotificationEnabled(this)).report();
        ReportMarmotHelper.newMarmot2("keep_alive_check_status").setMessage("isFloatWindowOpen = " + DeviceStateUtil.isFloatWindowEnabled(this)).report();

        // When power saving is off, the button is disabled and shows the closed label. When it is
        // on, the button is enabled with the opened label, so the user can act only while the mode
        // is on.
        if (!DeviceStateUtil.isPowerSaveModeOn(this)) {
            mPowerSaveButton.setEnabled(false);
            mPowerSaveButton.setText(getString(R.string.closed));
        } else {
            mPowerSaveButton.setEnabled(true);
            mPowerSaveButton.setText(getString(R.string.opened));
        }

        // The button is disabled once the app is exempt from battery optimization, so it stays
        // enabled only while optimization still applies to the app.
        if (DeviceStateUtil.isBatteryOptimizationIgnored(this)) {
            mBatteryOptButton.setEnabled(false);
            mBatteryOptButton.setText(getString(R.string.closed));
        } else {
            mBatteryOptButton.setEnabled(true);
            mBatteryOptButton.setText(getString(R.string.opened));
        }

        // Unlike the power-save block above, here an enabled setting disables the button.
        if (DeviceStateUtil.isNotificationEnabled(this)) {
            mNotificationButton.setEnabled(false);
            mNotificationButton.setText(getString(R.string.closed));
        } else {
            mNotificationButton.setEnabled(true);
            mNotificationButton.setText(getString(R.string.opened));
        }

        // This follows the same pattern as notifications: the button stays enabled only while
        // floating windows are not allowed.
        if (DeviceStateUtil.isFloatWindowEnabled(this)) {
            mFloatWindowButton.setEnabled(false);
            mFloatWindowButton.setText(getString(R.string.closed));
        } else {
            mFloatWindowButton.setEnabled(true);
            mFloatWindowButton.setText(getString(R.string.opened));
        }
    }
    private void closeActivity(View v) {
        finish();
    }

    /**
     * Opens the settings screen first and then reports the click. The report is sent whether or
     * not the user changes anything there.
     */
    private void powerSaveClick(View v) {
        DeviceStateUtil.openPowerSaveSettings(this);
        ReportMarmotHelper.newMarmot2("keep_alive_check_status").setMessage("powerSave Button has clicked").report();
    }

    private void batteryOptClick(View v) {
        DeviceStateUtil.openBatteryOptimizationSettings(this);
        ReportMarmotHelper.newMarmot2("keep_alive_check_status").setMessage("batteryOps Button has clicked").report();
    }

    private void notificationClick(View v) {
        DeviceStateUtil.openNotificationSettings(this);
        ReportMarmotHelper.newMarmot2("keep_alive_check_status").setMessage("Notification Button has clicked").report();
    }

    /**
     * On ROMs other than Huawei, this handler opens no screen. It only reports whether auto start
     * is currently enabled, with the tip marker set to "not show tip".
     */
    private void autoStartClick(View v) {
        Map<String, String> extraMap = new HashMap<>();
        if (!RomUtil.isHuawei()) {
            extraMap.put("autoStartBt", DeviceStateUtil.isAutoStartEnabled(this) ? "success" : "fail");
            extraMap.put("huaweitipstep", "not show tip");
            ReportMarmotHelper.newMarmot2("keep_alive_check_status").setMessage("AutoStart Button has clicked ").setParams(extraMap).report();
        } else {
            // The step-2 dialog is built before step 1 because the step-1 listener takes a
            // reference to it. Both listeners receive the same extraMap instance.
            ImageMessageDialog autoStartStep2Dialog = new ImageMessageDialog(
                    this,
                    R.drawable.auto_start_step2_guide_img,
                    getString(R.string.step2),
                    getString(R.string.goto_open),
                    new AutoStartStep2Listener(this, extraMap), false
            );
            ImageMessageDialog autoStartStep1Dialog = new ImageMessageDialog(
                    this,
                    R.drawable.auto_start_step1_guide_img,
                    getString(R.string.step1),
                    getString(R.string.next_step),
                    new AutoStartStep1Listener(this, autoStartStep2Dialog, extraMap), false
            );
            // Only the step-1 dialog is shown here. The step-2 dialog is handed to the step-1
            // listener rather than being shown directly.
            autoStartStep1Dialog.show();
        }
    }

    private void floatWindowClick(View v) {
        DeviceStateUtil.openFloatWindowSettings(this);
        ReportMarmotHelper.newMarmot2("keep_alive_check_status").setMessage("floatWindow Button has clicked").report();
    }

    /**
     * Only reports whether background running is allowed, as "success" or "fail". No settings
     * screen is opened from this handler.
     */
    private void backgroundRunClick(View v) {
        Map<String, String> extraMap = new HashMap<>();
        extraMap.put("BackGroundRunLimit", DeviceStateUtil.isBackgroundRunAllowed(this) ? "success" : "fail");
        ReportMarmotHelper.newMarmot2("keep_alive_check_status").setMessage("BackGroundRunLimit Button has clicked").setParams(extraMap).report();
    }
}
