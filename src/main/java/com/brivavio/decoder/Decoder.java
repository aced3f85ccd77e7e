/*
 * Connects the app to a barcode decoding service in another package over a bound AIDL interface
 * and forwards decoder calls to it. connectService starts the service in the foreground if it is
 * not listed as running, stores the caller's StatusCallback and binds. When the binding arrives,
 * the connection links a death watcher, registers the remote callback and reports success. Every
 * forwarding method returns -1, or an empty string for decodeImage, when no service is bound or
 * the remote call throws. Disconnecting, a lost connection and binder death each clear the service
 * reference and hand the stored callback a single onDisconnect.
 */
package com.brivavio.decoder;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

class Decoder implements IDecoder {
    private static final String TAG = "DecoderManager";

    private static final String SERVICE_PACKAGE_NAME = "com.brivavio.decoder.api";
    private static final String SERVICE_NAME = "com.brivavio.decoder.api.ScanService";
    private static final String SERVICE_ACTION = "com.brivavio.decoder.api.ScanService";

    private static Decoder INSTANCE;
    private final Context mContext;
    private IDecoderService mIDecoderService;

    private StatusCallback mStatusCallback;
    private IBinder mIbinder;

    /**
     * Remote callback registered with the service; only the status is passed on to onDecoderInit,
     * and nothing happens when no StatusCallback is stored.
     */
    private final ICallback mCallback = new ICallback.Stub() {
        @Override
        public void onStatusCallBack(int status, int errCode) {
            Log.d(TAG, "onStatusCallBack:" + status);
            if (mStatusCallback != null) {
                mStatusCallback.onDecoderInit(status);
            }
        }
    };

    private final IBinder.DeathRecipient deathRecipient =
            new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    Log.e(TAG, "Service Binder Died");
                    mIDecoderService = null;
                    final StatusCallback callback;
                    // The callback is read and cleared under the instance lock, so whichever of
                    // binder death, onServiceDisconnected or disconnectService runs first delivers
                    // onDisconnect, and the others find null.
                    synchronized (Decoder.this) {
                        callback = mStatusCallback;
                        mStatusCallback = null;
                    }
                    if (callback != null) {
                        callback.onDisconnect();
                    }

                    if (mIbinder != null) {
                        mIbinder.unlinkToDeath(deathRecipient, 0);
                        mIbinder = null;
                    }
                }
            };

    private final ServiceConnection mServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(final ComponentName name, final IBinder service) {
                    Log.d(TAG, "onServiceConnected");
                    mIbinder = service;
                    mIDecoderService = IDecoderService.Stub.asInterface(service);
                    try {
                        // Linking before registering means a death of the service process after
                        // this point reaches deathRecipient; a RemoteException from either call is
                        // only printed, and onConnectSuccess is then skipped.
                        mIbinder.linkToDeath(deathRecipient, 0);
                        mIDecoderService.registerCallback(mContext.getPackageName(), mCallback);
                        if (mStatusCallback != null) {
                            mStatusCallback.onConnectSuccess();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onServiceDisconnected(final ComponentName name) {
                    Log.d(TAG, "onServiceDisconnected");
                    mIDecoderService = null;
                    final StatusCallback callback;
                    synchronized (Decoder.this) {
                        callback = mStatusCallback;
                        mStatusCallback = null;
                    }
                    if (callback != null) {
                        callback.onDisconnect();
                    }
                }
            };

    private Decoder(Context context) {
        mContext = context.getApplicationContext();
    }

    private boolean bindService() {
        Log.d(TAG, "bindService");
        try {
            Intent intent = new Intent();
            // The explicit component plus the action point the intent at the decoder service
            // package; the same intent is built in startService and stopService.
            ComponentName component = new ComponentName(SERVICE_PACKAGE_NAME,
                    SERVICE_NAME);
            intent.setAction(SERVICE_ACTION);
            intent.setComponent(component);
            // BIND_AUTO_CREATE creates the service if needed; a false result or a thrown exception
            // both lead to false.
            return mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Decoder getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new Decoder(context);
        }
        return INSTANCE;
    }

    /**
     * Looks through up to 1000 running services and compares only the class name, so the package
     * is not checked; an empty list returns false.
     */
    public static boolean isRunning(Context ctx, String className) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(1000);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    private boolean startService() {
        Log.d(TAG, "startService");
        try {
            Intent intent = new Intent();
            ComponentName component = new ComponentName(SERVICE_PACKAGE_NAME,
                    SERVICE_NAME);
            intent.setAction(SERVICE_ACTION);
            intent.setComponent(component);
            // startForegroundService exists only from API level 26; any exception it throws is
            // printed and reported as false, though connectService ignores the result.
            mContext.startForegroundService(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void stopService() {
        Log.d(TAG, "stopService");
        try {
            Intent intent = new Intent();
            ComponentName component = new ComponentName(SERVICE_PACKAGE_NAME,
                    SERVICE_NAME);
            intent.setAction(SERVICE_ACTION);
            intent.setComponent(component);
            mContext.stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectService(StatusCallback callback) {
        Log.d(TAG, "connectService");
        // When a service is already bound, success is reported at once without storing the new
        // callback, so the stored one stays the one that later receives onDisconnect.
        if (mIDecoderService != null) {
            Log.d(TAG, "service already connect");
            if (callback != null) {
                callback.onConnectSuccess();
            }
            return;
        }

        final boolean start = isRunning(mContext, SERVICE_NAME);
        if (!start) {
            Log.d(TAG, "decoder service is not running");
            startService();
        }

        // The callback is stored before binding so that onServiceConnected, which runs later,
        // finds it and calls onConnectSuccess.
        mStatusCallback = callback;

        // On a failed bind the callback gets onConnectFailed but stays stored.
        if (!bindService()) {
            Log.e(TAG, "bind service failed");
            if (callback != null) {
                callback.onConnectFailed();
            }
        }
    }

    @Override
    public int initDecoder() {
        Log.d(TAG, "initDecoder");
        if (mIDecoderService != null) {
            try {
                return mIDecoderService.initDecoder();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // -1 is returned both when no service is bound and when the remote call throws; getParam,
        // setParam and getLastErrCode follow the same rule.
        return -1;
    }

    @Override
    public int getParam(int type) {
        Log.d(TAG, "getParam key = " + type);
        if (mIDecoderService != null) {
            try {
                return mIDecoderService.getParam(type);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    @Override
    public int setParam(int type, int value) {
        Log.d(TAG, "setParam key = " + type + ",val = " + value);
        if (mIDecoderService != null) {
            try {
                return mIDecoderService.setParam(type, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    @Override
    public String decodeImage(String filePath) {
        Log.d(TAG, "decodeImage");
        if (mIDecoderService != null) {
            try {
                return mIDecoderService.decodeImage(filePath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // An empty string covers both no binding and a failed remote call.
        return "";
    }

    @Override
    public void disconnectService() {
        Log.d(TAG, "disconnectService");
        // The remote callback is unregistered before the reference is dropped; a RemoteException
        // is printed and teardown continues.
        if (mIDecoderService != null) {
            try {
                mIDecoderService.unregisterCallback(mContext.getPackageName(), mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mIDecoderService = null;
        }
        if (mIbinder != null) {
            mIbinder.unlinkToDeath(deathRecipient, 0);
            mIbinder = null;
        }

        // unbindService throws IllegalArgumentException when this connection is not bound, for
        // example on a second disconnectService call, and that exception is logged and ignored.
        try {
            mContext.unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "service not bound", e);
        }
        // onDisconnect is delivered even when nothing was bound, as long as a callback is still
        // stored.
        final StatusCallback callback;
        synchronized (this) {
            callback = mStatusCallback;
            mStatusCallback = null;
        }
        if (callback != null) {
            callback.onDisconnect();
        }
    }

    @Override
    public int getLastErrCode() {
        Log.d(TAG, "getLastErrCode");
        if (mIDecoderService != null) {
            try {
                return mIDecoderService.getLastErrCode();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }
}
