/*
 * Obtains the OAID from Samsung's device id service by binding to it, storing the value in the
 * inherited oaid field and passing it to saveOaid. Binding is asynchronous: init only starts the
 * bind, and the value appears once the connection callback's pool task has run readOaid. After
 * that read the service is unbound, so each init performs one read.
 */
package app.oaid3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import device.identity.DeviceIdService;

import log.Logger;

import oaid.BaseOaidProvider;

import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class SamsungOaidFetcher extends BaseOaidProvider {

    @Override
    public void init(Context context) {
        bindOaidService(context);
    }

    @Override
    public String getOaid() {
        // Returns the field as it stands, so a call made before the asynchronous read finishes
        // gets whatever value the field held earlier.
        return oaid;
    }

    // Binds the Samsung device id service; the OAID is read on a worker thread once connected.
    private void bindOaidService(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.samsung.android.deviceidservice", "com.samsung.android.deviceidservice.DeviceIdService");
        try {
            ServiceConnection serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, final IBinder service) {
                    Logger.i("Identifier", "samsung openid service connected");
                    // The binder call runs on a pool task rather than in the connection callback,
                    // which Android delivers on the main thread; unbinding follows the read
                    // because the id is read once.
                    ThreadPool.getInstance().runTask(ThreadBiz.CS, "sm_oaid", () -> {
                        readOaid(service);
                        context.unbindService(this);
                    });
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Logger.i("Identifier", "samsung openid service disconnected");
                }
            };
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Logger.logException("Identifier", e);
        }
    }

    private void readOaid(IBinder iBinder) {
        try {
            DeviceIdService deviceIdService = DeviceIdService.Stub.asInterface(iBinder);
            oaid = deviceIdService.getDeviceId();
            Logger.formatInfo("Identifier", "oaid is: %s", oaid);
            saveOaid(oaid);
        } catch (Exception e) {
            Logger.logException("Identifier", e);
        }
        // This sits outside the try, so the provider is marked supported even when the service
        // call threw.
        supported = true;
    }
}
