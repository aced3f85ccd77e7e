/*
 * Keeps one process-wide connection to a remote scan service and routes scan subscriptions through
 * it. init stores the listener and control value, takes the application context once, and binds
 * only if no service proxy is held; otherwise it reports the connection at once. The
 * ServiceConnection fills or clears the shared proxy, notifies the listener, and rebinds after a
 * disconnect. subscribe and unsubscribe need a live proxy, send a JSON config built from the key
 * and current control value, and track successful keys in a local list.
 */
package com.sunmi.scanner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫码服务类
 */
public class ScannerManager {

    /**
     * 服务连接监听器
     */
    public interface ConnectionListener {
        void onDisconnected();

        void onConnected();
    }

    /**
     * Null until onServiceConnected runs and again after a disconnect; while null, subscribe and
     * unsubscribe return false.
     */
    private ScanInterface scanService;

    /**
     * Set only by the first init call, so later calls with another context keep the first
     * application context; bindScanService does nothing while this is null.
     */
    private Context appContext;

    /**
     * Written into every config as sdk_control, so a later init call changes it for all following
     * requests.
     */
    private int sdkControl = 1;
    private ConnectionListener listener;

    /**
     * Gains a key only after a successful subscribe, without duplicates, and loses it after a
     * successful unsubscribe; a disconnect does not clear it.
     */
    private final List<String> registeredKeys = new ArrayList<>();

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            scanService = ScanInterface.Stub.asInterface(service);
            if (listener != null) {
                listener.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the proxy first makes requests fail fast until the rebind below reconnects
            // through this same connection object.
            scanService = null;
            // 连接断开
            if (listener != null) {
                listener.onDisconnected();
            }
            // 断开后重新绑定服务
            bindScanService();
        }
    };

    /**
     * 绑定扫码相机服务
     */
    private void bindScanService() {
        if (appContext != null) {
            Intent intent = new Intent("com.sunmi.scanner.IScanInterface");
            intent.setPackage("com.sunmi.scanner");
            appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 单例模式初始化
     */
    private enum SingletonEnum {
        /**
         * The instance is built when the enum class is first used, which happens on the first
         * getInstance call.
         */
        SINGLETON;
        private final ScannerManager instance;

        SingletonEnum() {
            this.instance = new ScannerManager();
        }

        private ScannerManager getInstance() {
            return instance;
        }
    }

    /**
     * 初始化设备连接服务
     */
    public void init(Context context, int sdk_control, ConnectionListener listener) {
        this.listener = listener;
        this.sdkControl = sdk_control;
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        // When already connected no second bind happens, so the new listener is told directly
        // because onServiceConnected will not fire again.
        if (scanService == null) {
            bindScanService();
        } else {
            if (this.listener != null) {
                this.listener.onConnected();
            }
        }
    }

    /**
     * 触发扫码监听
     */
    public boolean subscribe(String key, ScanResultCallback callback) {
        if (scanService == null || TextUtils.isEmpty(key)) {
            return false;
        }
        try {
            scanService.subscribe(buildConfig(key), callback);
            if (!registeredKeys.contains(key)) {
                registeredKeys.add(key);
            }
        } catch (RemoteException e) {
            // Any remote failure returns false and leaves registeredKeys unchanged.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 注销扫码监听
     */
    public boolean unsubscribe(String key) {
        if (scanService == null || TextUtils.isEmpty(key)) {
            return false;
        }
        try {
            scanService.unsubscribe(buildConfig(key));
            registeredKeys.remove(key);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private ScannerManager() {

    }

    public static ScannerManager getInstance() {
        return SingletonEnum.SINGLETON.getInstance();
    }

    private String buildConfig(String key) {
        // With key "pay" and sdkControl 1 this yields {"key":"pay","sdk_control":"1",...}; every
        // value, including the numeric control, is written as a JSON string.
        String config = "{" +
                "\"key\":" + "\"" + key + "\"," +
                "\"sdk_control\":" + "\"" + sdkControl + "\"," +
                "\"sdk_ver_name\":" + "\"" + "1.1.0" + "\"," +
                "\"sdk_ver_code\":" + "\"" + "3" + "\"" +
                "}";
        return config;
    }
}
