/*
 * Test-only screen whose handlers each trigger one subsystem with fixed input: an empty push
 * message to the push dispatcher, a gray-value lookup for key "test", a made-up screenshot
 * notification and a Wi-Fi scan. onCreate closes the screen for anyone who is not an app tester.
 */
package com.melvetor.bg.activity;

import android.os.Bundle;
import android.view.View;

import app.debug.DebugHelper;
import app.wifi.WifiScanManager;
import com.melvetor.bg.flutterplugin.FlutterAbConfigPlugin;
import com.melvetor.bg.helper.push.TitanPushDispatcher;
import com.melvetor.bg.uicontroller.activity.BaseActivity;
import screenshot.ScreenShotListenManager;

import xmg.mobilebase.basiccomponent.titan.push.TitanPushMessage;

/**
 * 本文件测试用
 */
public class DebugPluginActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_plugin);
        // finish() does not end onCreate early; the layout is already set, and the activity closes
        // after this method returns.
        if(!app.debug.DebugHelper.isAppTester()) {
            finish();
        }
    }

    public void pushPlugin(View view) {
        xmg.mobilebase.basiccomponent.titan.push.TitanPushMessage tpm = new xmg.mobilebase.basiccomponent.titan.push.TitanPushMessage();
        com.melvetor.bg.helper.push.TitanPushDispatcher.getInstance().notifyHandlers(tpm);
    }

    public void abConfigPlugin(View view) {
        // The callback ignores its result, so this only exercises the lookup path.
        com.melvetor.bg.flutterplugin.FlutterAbConfigPlugin.getInstance().getBizGrayValue("test",new com.melvetor.bg.flutterplugin.FlutterAbConfigPlugin.GrayResultCallback() {
            @Override
            public void onResult(boolean disableDowngrade) {

            }
        });
    }


    public void screenShotPlugin(View view) {
        // Listeners receive a fixed file name, not a real capture.
        screenshot.ScreenShotListenManager.getInstance().notifyListeners("88888888.png");
    }


    public void batteryPlugin(View view) {
    }

    public void wifiReportPlugin(View view) {
        app.wifi.WifiScanManager.getInstance().startScan();
    }
}
